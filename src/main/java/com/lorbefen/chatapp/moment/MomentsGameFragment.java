/*
 * Runs a ranking game over another user's moments: taps on moments in a FreeFlow artbook grid rank
 * them, and once every loaded moment is ranked the user can submit. Submitting fetches that user's
 * profile, looks up a chat for the current user and that user, and opens the chat screen with a
 * preset message and the adapter's image file path. setUserName must be called before getMoments
 * or the back button, because it builds the paged feed both use. The adapter holds all rank state;
 * this fragment only refreshes the container and shows or hides the reset and submit buttons from
 * it.
 */
package com.lorbefen.chatapp.moment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.home.ChatsFragment;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.ArtbookLayout;
import com.lorbefen.chatapp.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

import java.util.Arrays;

public class MomentsGameFragment extends BaseFragment {

    private ArtbookLayout artbookLayout;
    private FreeFlowContainer momentsGameContainer;
    private MomentsGameArtbookAdapter momentsGameAdapter;
    /**
     * Size of the last page appended by getMoments; the end-reached listener stops asking for more
     * pages once a page adds nothing.
     */
    public int addedMomentsCount;
    /**
     * Null until setUserName runs; getMoments and the back button both dereference it.
     */
    private Feed.UserMomentsFeed momentsFeed;
    private String username;
    private Button btnResetRanking;
    private Button btnSubmitRanking;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_moments_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnResetRanking = (Button) getView().findViewById(R.id.btnResetRanking);
        btnSubmitRanking = (Button) getView().findViewById(R.id.btnSubmitRanking);

        // Both buttons start hidden; only the item click handler ever shows them.
        btnResetRanking.setVisibility(View.GONE);
        btnSubmitRanking.setVisibility(View.GONE);

        btnResetRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing the ranks the container is redrawn, and both buttons are hidden
                // until the next ranked tap shows them again.
                momentsGameAdapter.resetRanking();
                getMomentsContainer().dataInvalidated(false);
                getMomentsContainer().notifyDataSetChanged();

                btnResetRanking.setVisibility(View.GONE);
                btnSubmitRanking.setVisibility(View.GONE);
            }
        });

        btnSubmitRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String imageFilepath = momentsGameAdapter.getBitmapFilePath();
                // An empty path from the adapter means there is no image to attach, so the tap
                // does nothing and no profile request or analytics event happens.
                if (imageFilepath.isEmpty()) return;

                showProgressOverlay("Get User Info...");
                Service.ProfileService profileService = new Service.ProfileService(getBaseActivity(), getUsername());
                profileService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // Only the first user under data.users is used; when none is read nothing
                        // opens, and onPostExecute still hides the overlay.
                        User user = JsonPath.compile("$.data.users[0]").read(result, User.class);
                        if (user != null) {
                            UsersList participants = new UsersList();
                            participants.addAll(Arrays.asList(ChatApp.getApp().getCurrentUser(), user));
                            Chat c = Utils.findChat(getActivity().getApplicationContext(), participants, "chats.json");

                            Intent i = new Intent(getActivity().getApplicationContext(), ChatDetailsActivity.class);
                            i.putExtra("chat", new Gson().toJson(c));
                            i.putExtra("message", String.format("%s has ranked your moments.", ChatApp.getApp().getCurrentUser().getUsername()));
                            i.putExtra("imageFilePath", imageFilepath);

                            getBaseActivity().startActivityForResult(i, ChatsFragment.REQUEST_CHAT_DETAILS, true);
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

                // This event is sent as soon as the request is started, so it counts every submit
                // with a file path whether or not the chat screen opens.
                EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                tracker.send(MapBuilder.createEvent("Moments", "Game", null, null).build());
            }
        });

        momentsGameContainer = (FreeFlowContainer) getView().findViewById(R.id.momentsGameFreeFlowContainer);
        momentsGameContainer.setChoiceMode(0);
        momentsGameContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {

                // Each item's data is a Moment, handed straight to the adapter to change its rank.
                Moment m = (Moment) proxy.data;
                momentsGameAdapter.onClickMoment(m);

                getMomentsContainer().dataInvalidated(false);
                getMomentsContainer().notifyDataSetChanged();

                // Both buttons are hidden first and then recomputed from the rank list, so every
                // tap leaves them in step with the adapter.
                btnResetRanking.setVisibility(View.GONE);
                btnSubmitRanking.setVisibility(View.GONE);

                int rankedMomentsCount = momentsGameAdapter.getRankList().size();

                // Reset appears once at least one moment is ranked, and submit only when all
                // loaded moments are. For example, 3 of 5 ranked shows reset only, while 5 of 5
                // shows both. If a later page grows the moment list, submit hides again on the
                // next tap.
                if (rankedMomentsCount > 0) {
                    btnResetRanking.setVisibility(View.VISIBLE);
                    if (rankedMomentsCount == momentsGameAdapter.getMomentsList().size()) {
                        btnSubmitRanking.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        artbookLayout = new ArtbookLayout();

        momentsGameAdapter = new MomentsGameArtbookAdapter(this);

        momentsGameContainer.setLayout(artbookLayout);
        momentsGameContainer.setAdapter(momentsGameAdapter);
        // A further page is requested only while the previous one added moments, so an empty page
        // ends paging.
        momentsGameAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                if (addedMomentsCount > 0) {
                    getMoments(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                // Cancelling and resetting the feed before leaving stops a pending page from
                // appending to this fragment after the user goes back.
                momentsFeed.cancel();
                momentsFeed.reset();
                getBaseActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);
    }

    /**
     * With reset true the feed restarts from its first page, and on success the adapter is cleared
     * before the new moments are appended. A failed reset therefore leaves the old list in place.
     * The progress overlay is shown only for the first page, so later pages load without blocking.
     * Only a reset calls notifyDataSetChanged; an append just invalidates the data.
     */
    public void getMoments(final boolean reset) {
        if (reset) momentsFeed.reset();

        if (momentsFeed.getCurrentPage() == 1) {
            showProgressOverlay("Searching Moments...");
        }
        momentsFeed.getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                if (reset) getMomentsGameAdapter().clear();
                MomentsList momentsList = JsonPath.compile("$.data.moments.result").read(result, MomentsList.class);
                addedMomentsCount = momentsList.size();
                getMomentsGameAdapter().append(momentsList);
                getMomentsContainer().dataInvalidated(false);
                if (reset) getMomentsContainer().notifyDataSetChanged();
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

    public void setUserName(String username) {
        this.username = username;
        // A new username always gets a new feed, so paging state from any previous user is
        // dropped.
        this.momentsFeed = new Feed.UserMomentsFeed(getBaseActivity(), 50, username);
    }

    public FreeFlowContainer getMomentsContainer() {
        return momentsGameContainer;
    }

    public void setMomentsContainer(FreeFlowContainer momentsGameContainer) {
        this.momentsGameContainer = momentsGameContainer;
    }

    public MomentsGameArtbookAdapter getMomentsGameAdapter() {
        return momentsGameAdapter;
    }

    public void setMomentsGameAdapter(MomentsGameArtbookAdapter momentsGameAdapter) {
        this.momentsGameAdapter = momentsGameAdapter;
    }

    public ArtbookLayout getArtbookLayout() {
        return artbookLayout;
    }

    public void setArtbookLayout(ArtbookLayout artbookLayout) {
        this.artbookLayout = artbookLayout;
    }
}
