/*
 * Shows nearby moments in a FreeFlow container and hides or shows the home tab navigation as the
 * user scrolls. onViewCreated builds the moments feed, the current user's own feed and the cache.
 * onNavigatedTo first shows the cached first page, then calls getMoments(true, 0). A successful
 * reset fetch replaces both the cache and the adapter contents, then calls getMyMoments, whose
 * result drives showMomentsCountReminder. initMomentsCountReminder lets that reminder logic run
 * only once per navigation; getMoments(false, ...) appends the next page without touching the
 * cache.
 */
package com.lorbefen.chatapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.moment.BaseMomentsFragment;
import com.lorbefen.chatapp.preferences.MomentPreferences;
import com.lorbefen.chatapp.preferences.MomentsCache;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.ui.ImageViewerActivity;
import com.lorbefen.chatapp.ui.OnScrollUpDownListener;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class MomentsFragment extends BaseMomentsFragment
{
    private Feed.MomentsFeed momentsFeed;
    private Feed.UserMomentsFeed userMomentsFeed;
    private MomentsCache momentsCache;
    /**
     * Cleared on each onNavigatedTo and set by the first showMomentsCountReminder call, so later
     * own-moment fetches in the same visit skip the reminder check.
     */
    private boolean initMomentsCountReminder = false;
    /**
     * Kept so that a reminder still on screen can be dismissed before a new one is built.
     */
    MaterialDialog momentsCountReminderDialog;
    /**
     * The user's own moments from the last successful getMyMoments; null until then, which
     * getMyMomentsCount reports as 0.
     */
    private MomentsList myMomentsList;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_moments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Show navigation when the container scrolls up, hide it when it scrolls down
        OnScrollUpDownListener onScrollUpDownListener = new OnScrollUpDownListener()
        {
            @Override
            public void onScrollUp()
            {
                HomeActivity.getHomeActivity().getHomeTabNavigation().showNavItemsContainer();
            }

            @Override
            public void onScrollDown()
            {
                HomeActivity.getHomeActivity().getHomeTabNavigation().hideNavItemsContainer();
            }
        };
        // The direction comes from comparing the vertical scroll percent with the value from the
        // previous callback. For example, 0.20 then 0.35 hides the navigation, and 0.35 then 0.30
        // shows it. An unchanged percent falls to the else branch and shows it.
        getMomentsContainer().addScrollListener(new FreeFlowContainer.OnScrollListener()
        {
            float currentScrollY = 0f;

            @Override
            public void onScroll(FreeFlowContainer container)
            {
                if (container.getScrollPercentY() > currentScrollY)
                {
                    onScrollUpDownListener.onScrollDown();
                } else
                {
                    onScrollUpDownListener.onScrollUp();
                }

                currentScrollY = container.getScrollPercentY();
            }
        });

        // The feed starts from the filter's current preferences; getMoments pushes them again on
        // every reset, so a filter change takes effect at the next reset fetch.
        momentsFeed = new Feed.MomentsFeed(getBaseActivity(), 50, (MomentPreferences)getMomentsFilter().getPreferences());
        momentsCache = new MomentsCache(getActivity().getApplicationContext());

        // The own-moments feed is bound to the username of the user signed in when the view was
        // created.
        userMomentsFeed = new Feed.UserMomentsFeed(getBaseActivity(), 50, ChatApp.getApp().getCurrentUser().getUsername());
    }

    @Override
    public void onClick(View v)
    {
        // Action bar buttons are shared, so only clicks on buttons tagged with this fragment are
        // handled here. Refresh calls cancel on both feeds before starting a reset fetch.
        if(v.getTag(R.string.tag_fragment) == this)
        {
            switch (v.getId())
            {
                case R.id.actionBtnLeft1:
                    momentsFeed.cancel();
                    userMomentsFeed.cancel();
                    getMoments(true, 0);
                    break;

                case R.id.actionBtnRight1:
                    getMomentsFilter().show();
                    break;

                case R.id.actionBtnRight2:
                    openImageChooser();
                    break;

            }
        }

        // This switch runs for every click whatever the tag, serving the avatar and image views
        // inside moment items. A view without the needed tag does nothing.
        switch (v.getId())
        {
            case R.id.imgAvatar:
                if(v.getTag(R.string.tag_username) != null)
                {
                    Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String) v.getTag(R.string.tag_username));
                    getBaseActivity().startActivity(i, true);

                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Moments", "UserProfile", null, null).build());
                }
                break;

            case R.id.imgMoment:
                if(v.getTag(R.string.tag_image) != null)
                {
                    Intent i = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                    i.putExtra("imageUrl", v.getTag(R.string.tag_image).toString());
                    getBaseActivity().startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onNavigatedTo()
    {
        super.onNavigatedTo();

        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", getClass().getName());
        tracker.send(MapBuilder.createAppView().build());

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(getString(R.string.icon_filter));
        getBaseActivity().setActionBarRight2(getString(R.string.icon_camera));

        // The cached list is shown at once, so the screen is filled before the network fetch below
        // returns.
        MomentsList cachedList = momentsCache.getCacheMoments();
        getMomentsAdapter().setMomentsList(cachedList);
        getMomentsContainer().dataInvalidated(false);

        // Re-armed here so the reset fetch below can show the count reminder again on this visit.
        initMomentsCountReminder = false;
        getMoments(true, 0);
    }

    @Override
    public void onNavigatedFrom()
    {
        super.onNavigatedFrom();

        // Leaving the screen empties the adapter; onNavigatedTo refills it from the cache on
        // return.
        if(getMomentsAdapter() != null)
        {
            getMomentsAdapter().clear();
            getMomentsContainer().dataInvalidated(true);
        }
    }

    @Override
    public void getMoments(final boolean reset, final int momentId)
    {
        SettingsPreferences settingsPreferences = new SettingsPreferences(getActivity().getApplicationContext());
        boolean isBruteLocationEnabled = Boolean.parseBoolean(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION));

        if(!isBruteLocationEnabled)
        {
            LatLng latLng = LocationUtils.getLastKnownLatLng();
            if(latLng == null)
            {
                showEmpty("Please enable location services\nto get moments.");
                return;
            }
            else if(latLng.latitude == 0 && latLng.longitude == 0)
            {
                showEmpty("Current location isn't captured yet.\nPlease try again a little later");
                return;
            }
        }

        hideEmpty();

        if(reset)
        {
            momentsFeed.setPreferences((MomentPreferences)getMomentsFilter().getPreferences());
            momentsFeed.reset();
            showProgressOverlay("Searching Moments...");
        }

        momentsFeed.getFeed(new CustomFutureCallBack()
        {
            @Override
            public void onSuccess(String result)
            {
                // addedMomentsCount records the size of this page. The container is invalidated
                // once now and, after a reset, again 250 ms later without the reset flag.
                MomentsList momentsList = JsonPath.compile("$.data.moments.result").read(result, MomentsList.class);
                // A reset caches the first page just received before the list is cleared.
                if(reset)
                {
                    momentsCache.setCacheMoments(momentsList);
                    momentsCache.save();
                    getMomentsAdapter().clear();
                }

                addedMomentsCount = momentsList.size();
                getMomentsAdapter().append(momentsList);
                getMomentsContainer().dataInvalidated(reset);
                if(reset)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getMomentsContainer().dataInvalidated(false);
                        }
                    }, 250L);
                }

                // The empty text is shown only when the response holds no moments and the feed
                // reports page 1; an empty later page leaves the loaded list visible.
                if(momentsList.size() == 0 && momentsFeed.getCurrentPage() == 1)
                {
                    getTxtEmptyMoments().setVisibility(View.VISIBLE);
                }
                else
                {
                    getTxtEmptyMoments().setVisibility(View.GONE);
                }

                // Own moments are fetched again only on a reset, so paging does not repeat that
                // request.
                if(reset)
                {
                    getMyMoments();
                }

                // A positive momentId opens that moment's dialog once the page has loaded; 0 opens
                // nothing.
                if(momentId > 0)
                {
                    showMomentDialog(momentId);
                }
            }

            @Override
            public void onFail(String message)
            {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute()
            {
                hideProgressOverlay();
            }
        });
    }

    @Override
    public int getMyMomentsCount()
    {
        // Returns 0 before the first own-moments response.
        return myMomentsList == null ? 0 : myMomentsList.size();
    }

    /**
     * Resets the user feed every time, so myMomentsList holds only the first page of the user's
     * own moments. The reminder is checked after every success; onPostExecute is empty because
     * this fetch shows no overlay.
     */
    public void getMyMoments()
    {
        userMomentsFeed.reset();

        userMomentsFeed.getFeed(new CustomFutureCallBack()
        {
            @Override
            public void onSuccess(String result)
            {
                myMomentsList = JsonPath.compile("$.data.moments.result").read(result, MomentsList.class);
                showMomentsCountReminder();
            }

            @Override
            public void onFail(String message)
            {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute()
            {
            }
        });
    }

    /**
     * Uses 4 own moments as the threshold. A missing setting reads as false through
     * Boolean.valueOf, so no dialog appears until the user has reached 4 once. Reaching 4 stores
     * "true", and from then on, whenever the count is below 4, the dialog asks for the difference.
     * With 1 moment it says "Upload 3 more moments". "Do not Remind" stores "false" and stops the
     * dialog until the count reaches 4 again; "Ok" changes nothing.
     */
    public void showMomentsCountReminder()
    {
        if(!initMomentsCountReminder)
        {
            initMomentsCountReminder = true;
            final SettingsPreferences settingsPreferences = new SettingsPreferences(getBaseActivity().getApplicationContext());
            boolean bFlag = Boolean.valueOf(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER));
            if(getMyMomentsCount() >= 4)
            {
                if(!bFlag)
                {
                    settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER, "true");
                    settingsPreferences.save();
                }
            } else
            {
                if(bFlag)
                {
                    if (momentsCountReminderDialog != null && momentsCountReminderDialog.isShowing())
                    {
                        momentsCountReminderDialog.dismiss();
                    }

                    momentsCountReminderDialog = new BaseMaterialDialogBuilder(getBaseActivity())
                            .positiveText("Ok")
                            .negativeText("Do not Remind")
                            .content(String.format("Upload %d more moments and start to get your moments ranked by other users.",
                                    (4 - getMyMomentsCount())))
                            .callback(new MaterialDialog.ButtonCallback()
                            {
                                @Override
                                public void onNegative(MaterialDialog dialog)
                                {
                                    settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_MOMENTS_COUNT_REMINDER, "false");
                                    settingsPreferences.save();
                                }
                            }).build();

                    momentsCountReminderDialog.show();
                }
            }
        }
    }
}
