/*
 * Shows one user's moments as a paged list and adapts the screen to whether that user is the
 * signed-in user. setUsername must run first because it builds the feed that getMoments pages
 * through and onClick cancels. Each successful page is appended to the adapter, which then drives
 * the empty-state text, the star button and two one-time reminder dialogs. The two init flags are
 * shared between getMoments and the reminder methods, so that each reminder is considered at most
 * once per view. The right action button opens the image chooser on your own profile and the
 * moment game on anyone else's.
 */
package com.lorbefen.chatapp.moment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.ui.ImageViewerActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class UserMomentsFragment extends BaseMomentsFragment {

    /**
     * Created only in setUsername, with a page size of 50; it is null until then.
     */
    private Feed.UserMomentsFeed userMomentsFeed;
    private String username;
    /**
     * One-shot guard: once true, showMomentsCountReminder returns at once; onViewCreated clears it
     * and getMoments sets it when opening a specific moment.
     */
    public boolean initMomentsCountReminder = false;
    /**
     * One-shot guard for showMomentsGameReminder, cleared and set at the same points as
     * initMomentsCountReminder.
     */
    public boolean initMomentsGameReminder = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_moments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing both flags here lets a recreated view show the reminders again after its first
        // page loads.
        this.initMomentsCountReminder = false;
        this.initMomentsGameReminder = false;
        setActiveFragment(true);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                // Cancel the running page request before leaving, so its callback does not update
                // views that are being torn down.
                this.userMomentsFeed.cancel();
                getBaseActivity().onBackPressed();
                break;
            case R.id.actionBtnRight2:
                // The same button shows a camera icon on your own profile and a star on someone
                // else's, so the username decides which action runs.
                if (getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                    openImageChooser();
                } else {
                    i = new Intent(getBaseActivity(), MomentsGameActivity.class);
                    i.putExtra("username", getUsername());
                    getBaseActivity().startActivity(i, true);
                }
                break;
            case R.id.imgAvatar:
                // The avatar view carries the username in a tag; without it the tap does nothing.
                if (v.getTag(R.string.tag_username) != null) {
                    i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String) v.getTag(R.string.tag_username));
                    getBaseActivity().startActivity(i, true);

                    // Report analytics event
                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder
                                    .createEvent("Moments", "UserProfile", null, null)
                                    .build()
                    );
                }
                break;
            case R.id.imgMoment:
                // The tapped image carries its URL in a tag, which is passed as a string to the
                // viewer.
                if (v.getTag(R.string.tag_image) != null) {
                    i = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                    i.putExtra("imageUrl", v.getTag(R.string.tag_image).toString());
                    getBaseActivity().startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        // Right2 is not set here because setUsername and each loaded page decide whether it shows
        // the camera, the star or nothing.
        getBaseActivity().setActionBarRight1(null);
    }

    @Override
    public void getMoments(final boolean reset, int momentId) {
        // Opening a particular moment suppresses both reminders, so they do not compete with that
        // moment's dialog.
        if (momentId > 0) {
            this.initMomentsCountReminder = true;
            this.initMomentsGameReminder = true;
        }

        if (reset) {
            this.userMomentsFeed.reset();
        }

        // The overlay is shown only for the first page; later pages load without blocking the
        // list.
        if (this.userMomentsFeed.getCurrentPage() == 1) {
            this.showProgressOverlay("Searching Moments...");
        }

        this.userMomentsFeed.getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                if (reset) {
                    // On a reset the adapter is cleared here, once the new data has arrived, so
                    // the old list stays visible while the request is running.
                    getMomentsAdapter().clear();
                }

                // The page's moments sit under data.moments.result in the reply; addedMomentsCount
                // records how many this page added.
                MomentsList momentsList = JsonPath
                        .compile("$.data.moments.result")
                        .read(result, MomentsList.class);
                addedMomentsCount = momentsList.size();
                getMomentsAdapter().append(momentsList);
                getMomentsContainer().dataInvalidated(false);
                if (reset) {
                    getMomentsContainer().notifyDataSetChanged();
                }

                // The empty text is shown only when the reply has no moments and the feed reports
                // page 1. An empty later page leaves the moments already loaded on screen.
                if (momentsList.size() == 0 && userMomentsFeed.getCurrentPage() == 1) {
                    getTxtEmptyMoments().setVisibility(View.VISIBLE);
                } else {
                    getTxtEmptyMoments().setVisibility(View.GONE);
                }

                showMomentsCountReminder();
                showMomentsGameReminder();

                // On another user's profile the star appears only once enough moments are loaded
                // to play the game. It is re-evaluated on every page, because the count grows with
                // each append.
                if (!getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                    getBaseActivity().setActionBarRight2(getMomentsAdapter().getMomentsList().size() >= MIN_MOMENTS_COUNT_FOR_MOMENT_GAME ? getString(R.string.icon_star) : null);
                }

                // The moment dialog opens after the list is filled, so the moment it refers to has
                // been loaded.
                if (momentId > 0) {
                    showMomentDialog(momentId);
                }
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    public String getUsername() {
        return username;
    }

    /**
     * Needs an attached activity, because both the feed and the action bar use getBaseActivity.
     * Calling it again replaces the feed and starts paging from scratch.
     */
    public void setUsername(String username) {
        this.username = username;
        this.userMomentsFeed = new Feed.UserMomentsFeed(getBaseActivity(), 50, username);

        if (username.equals(ChatApp.getApp().getCurrentUser().getUsername())) {
            getBaseActivity().setActionBarRight2(getString(R.string.icon_camera));
        } else {
            getBaseActivity().setActionBarRight2(null);
        }
    }

    MaterialDialog momentsCountReminderDialog;
    /**
     * Only runs on your own profile. The preference is stored as the text "true" or "false";
     * Boolean.valueOf turns a missing or other value into false. Reaching the minimum re-arms the
     * flag, and staying below it shows the dialog while the flag is true. For example, with a
     * minimum of 10 and 7 loaded moments, the dialog asks for 3 more.
     */
    public void showMomentsCountReminder() {
        if (initMomentsCountReminder) {
            return;
        }

        this.initMomentsCountReminder = true;

        if (getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
            final SettingsPreferences settingsPreferences = new SettingsPreferences(getBaseActivity().getApplicationContext());
            boolean bFlag = Boolean.valueOf(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER));

            if (getMyMomentsCount() >= MIN_MOMENTS_COUNT_FOR_MOMENT_GAME) {
                if (!bFlag) {
                    settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER, "true");
                    settingsPreferences.save();
                }
            } else {
                if (bFlag) {
                    // Dismiss any earlier instance first, so that repeated calls never stack two
                    // dialogs.
                    if (momentsCountReminderDialog != null && momentsCountReminderDialog.isShowing()) {
                        momentsCountReminderDialog.dismiss();
                    }

                    momentsCountReminderDialog = new BaseMaterialDialogBuilder(getBaseActivity())
                        .positiveText("Ok")
                        .negativeText("Do not Remind")
                        .content(String.format("Upload %d more moments and start to get your moments ranked by other users.", MIN_MOMENTS_COUNT_FOR_MOMENT_GAME - getMyMomentsCount()))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Only "Do not Remind" turns the reminder off; "Ok" just closes
                                // the dialog and leaves the flag true.
                                settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER, "false");
                                settingsPreferences.save();
                            }
                        })
                        .build();
                    momentsCountReminderDialog.show();
                }
            }
        }
    }

    MaterialDialog momentsGameConfermDialog;
    /**
     * Offered only on another user's profile that has at least the minimum number of loaded
     * moments. "Yes" opens the game for that user, and "Not Now" only closes the dialog.
     */
    public void showMomentsGameReminder() {
        if (initMomentsGameReminder) {
            return;
        }
        this.initMomentsGameReminder = true;

        if (getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
            return;
        }
        if (getMomentsAdapter().getMomentsList().size() < MIN_MOMENTS_COUNT_FOR_MOMENT_GAME) {
            return;
        }

        if (momentsGameConfermDialog != null && momentsGameConfermDialog.isShowing()) {
            this.momentsGameConfermDialog.dismiss();
        }
        momentsGameConfermDialog = new ConfirmationMaterialDialogBuilder(getBaseActivity(), "Yes", "Not Now")
            .title("Moment Game")
            .content(String.format("Would you like to rank %s\u2019s moments?", getUsername()))
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    Intent i = new Intent(getBaseActivity(), MomentsGameActivity.class);
                    i.putExtra("username", getUsername());
                    getBaseActivity().startActivity(i, true);
                }
            })
            .build();

        momentsGameConfermDialog.show();
    }

    @Override
    public int getMyMomentsCount() {
        return getMomentsAdapter().getMomentsList().size();
    }
}
