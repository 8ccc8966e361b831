/*
 * Robolectric tests of the club profile's membership screens against the shared test server. One
 * test has a visitor request to join, and then the owner approves one applicant, rejects another
 * and removes a member. Each change is checked first on the server's club lists and then on the
 * member and applicant tile strips. The other test recreates the profile, as a rotation would, and
 * checks that each list is shown once. Helpers read tile usernames in strip order, and confirm
 * checks a dialog's exact question before accepting it.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.club.ClubProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ClubMembershipTest {
    private ChatServer server;
    /**
     * Keeps one token per username so logging in again as the same user doesn't create a second
     * account.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void joinRequestIsApprovedOrRejectedAndMembersRemoved() {
        String bob = logIn("bob");
        server.call(bob, "add_club", "name", "Hiking", "description", "Walks", "latitude", "10.0", "longitude", "10.0");
        ChatServer.Club club = server.clubs().get(0);
        String carol = server.createUser("carol", "secret1");
        // carol applies through the server before alice does, so applicants are kept as [carol,
        // alice].
        server.call(carol, "club_invitation", "username", "carol", "clubId", "" + club.id);

        logIn("alice");
        ClubProfileActivity profile = open(club.id);
        assertEquals("Hiking", ((TextView) profile.findViewById(R.id.txtClubName)).getText().toString());
        // To a user who is not in the club, the members section stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.llMembers).getVisibility());
        profile.findViewById(R.id.btnJoin).performClick();
        TestServer.waitFor(() -> profile.findViewById(R.id.btnPending).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("carol", "alice"), new ArrayList<>(club.applicants));

        logIn("bob");
        ClubProfileActivity owner = open(club.id);
        assertEquals(View.VISIBLE, owner.findViewById(R.id.btnDiscussion).getVisibility());
        assertEquals(Collections.singletonList("bob"), names(owner, R.id.clubMembersFreeFlowContainer));
        // Approving goes through without a dialog, so the test waits on the server's list;
        // rejecting and removing both ask for confirmation first.
        tile(owner, R.id.clubApplicantsFreeFlowContainer, "alice").findViewById(R.id.txtApprove).performClick();
        TestServer.waitFor(() -> club.members.contains("alice"));
        tile(owner, R.id.clubApplicantsFreeFlowContainer, "carol").findViewById(R.id.txtReject).performClick();
        confirm("Reject carol applicant?");
        TestServer.waitFor(club.applicants::isEmpty);
        assertEquals(Arrays.asList("bob", "alice"), new ArrayList<>(club.members));
        // Once no applicants remain, the applicants section is hidden and the member strip shows
        // bob and alice.
        TestServer.waitFor(() -> names(owner, R.id.clubMembersFreeFlowContainer).size() == 2
                && owner.findViewById(R.id.llApplicants).getVisibility() == View.GONE);
        // The owner's own tile offers no Remove action.
        assertEquals(View.GONE, tile(owner, R.id.clubMembersFreeFlowContainer, "bob").findViewById(R.id.txtRemove).getVisibility());

        tile(owner, R.id.clubMembersFreeFlowContainer, "alice").findViewById(R.id.txtRemove).performClick();
        confirm("Remove alice member?");
        TestServer.waitFor(() -> !club.members.contains("alice"));
        TestServer.waitFor(() -> names(owner, R.id.clubMembersFreeFlowContainer).size() == 1);
    }

    @Test
    public void recreatedProfileShowsItsListsOnce() {
        String bob = logIn("bob");
        server.call(bob, "add_club", "name", "Hiking", "description", "Walks", "latitude", "10.0", "longitude", "10.0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubProfileActivity.class).putExtra("clubId", server.clubs().get(0).id);
        ActivityController<ClubProfileActivity> screen = Robolectric.buildActivity(ClubProfileActivity.class, intent).setup();
        // recreate tears the screen down and builds it again; the assertions below check that the
        // reload after that doesn't add a second copy of each list.
        screen.recreate(); // rotated
        ClubProfileActivity profile = screen.get();
        TestServer.waitFor(() -> ((TextView) profile.findViewById(R.id.txtClubName)).length() > 0);

        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.linearLayoutClubMembers)).getChildCount());
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.linearLayoutClubApplicants)).getChildCount());
        assertEquals(Collections.singletonList("bob"), names(profile, R.id.clubMembersFreeFlowContainer));
    }

    private String logIn(String username) {
        String token = tokens.computeIfAbsent(username, u -> server.createUser(u, "secret1"));
        TestServer.logIn(username, token);
        return token;
    }

    private static ClubProfileActivity open(int clubId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubProfileActivity.class).putExtra("clubId", clubId);
        ClubProfileActivity profile = Robolectric.buildActivity(ClubProfileActivity.class, intent).setup().get();
        // The club name is filled only when the profile's data arrives, so waiting on it means the
        // screen has loaded.
        TestServer.waitFor(() -> ((TextView) profile.findViewById(R.id.txtClubName)).length() > 0);
        return profile;
    }

    /** The usernames on the tiles the strip shows. */
    private static List<String> names(ClubProfileActivity profile, int container) {
        // Idling first lets pending tile updates run, so the names match what the strip shows now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ViewGroup strip = (ViewGroup) profile.findViewById(container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            names.add(((TextView) strip.getChildAt(i).findViewById(R.id.txtSubtitle)).getText().toString());
        }
        return names;
    }

    private static View tile(ClubProfileActivity profile, int container, String username) {
        ViewGroup strip = (ViewGroup) profile.findViewById(container);
        // A username that isn't shown gives index -1, and getChildAt then returns null.
        return strip.getChildAt(names(profile, container).indexOf(username));
    }

    private static void confirm(String question) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checking the exact question makes sure the confirmation being accepted is the one for
        // this action and this user.
        assertEquals(question, dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }
}
