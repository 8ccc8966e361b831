/*
 * Opens the comment thread of one club discussion from a chat that arrives as JSON in the "chat"
 * intent extra, and hands it to the fragment declared in the layout. If the decoded chat has no
 * subject, the full chat is first fetched from the server by its id, and only then set on the
 * fragment and its messages loaded. Otherwise the decoded chat is used directly. A static field
 * holds whichever instance sits between onResume and onPause, so other code can reach the visible
 * comments screen or see that none is showing.
 */
package com.lorbefen.chatapp.club;

import android.os.Bundle;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.service.Service;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class ClubDiscussionCommentsActivity extends BaseActivity {
    /**
     * Set in onResume and cleared in onPause, so it is null whenever no instance of this screen is
     * resumed.
     */
    private static ClubDiscussionCommentsActivity foregroundClubDiscussionComments;
    private ClubDiscussionCommentsFragment clubDiscussionCommentsFragment;

    public static ClubDiscussionCommentsActivity getForegroundClubDiscussionComments() {
        return foregroundClubDiscussionComments;
    }

    public static void setForegroundClubDiscussionComments(ClubDiscussionCommentsActivity foregroundClubDiscussionComments) {
        ClubDiscussionCommentsActivity.foregroundClubDiscussionComments = foregroundClubDiscussionComments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_discussion_comments);


        // The open time is recorded here only when the intent carries gcm=true and HomeActivity
        // reports no instance; any other launch leaves it alone.
        boolean gcm = getIntent().getBooleanExtra("gcm", false);
        if (gcm && HomeActivity.getHomeActivity() == null) {
            ChatApp.getApp().storeAppOpenTime();
        }

        // The fragment comes from the inflated layout, so this lookup must run after
        // setContentView or it returns null.
        clubDiscussionCommentsFragment = (ClubDiscussionCommentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentClubDiscussionComments);

        if (getIntent().hasExtra("chat")) {
            String chatJsonStr = getIntent().getStringExtra("chat");
            Chat chat = new Gson().fromJson(chatJsonStr, Chat.class);

            // A null or empty subject marks the passed chat as partial. For example, {"chatId":7}
            // with no subject triggers a GetChatService request for chat 7 before anything is
            // shown.
            if (chat.getSubject() == null || chat.getSubject().isEmpty()) {

                Service.GetChatService getChatService = new Service.GetChatService(this, chat.getChatId());
                getChatService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // The server's $.data.chat replaces the partial one, so the fragment never
                        // sees the decoded copy.
                        Chat chat = JsonPath.compile("$.data.chat").read(result, Chat.class);
                        clubDiscussionCommentsFragment.setChat(chat);
                        clubDiscussionCommentsFragment.getMessages(true);
                    }

                    @Override
                    public void onFail(String message) {
                        // On failure no chat reaches the fragment, so no messages are loaded and
                        // only the toast appears.
                        Toast.makeText(ClubDiscussionCommentsActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                    }
                });
            } else {
                clubDiscussionCommentsFragment.setChat(chat);
                clubDiscussionCommentsFragment.getMessages(true);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setForegroundClubDiscussionComments(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the screen stops being reported as foreground as soon as
        // it starts pausing.
        setForegroundClubDiscussionComments(null);
        super.onPause();
    }

    public ClubDiscussionCommentsFragment getClubDiscussionCommentsFragment() {
        return clubDiscussionCommentsFragment;
    }

    public void setClubDiscussionCommentsFragment(ClubDiscussionCommentsFragment clubDiscussionCommentsFragment) {
        this.clubDiscussionCommentsFragment = clubDiscussionCommentsFragment;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
