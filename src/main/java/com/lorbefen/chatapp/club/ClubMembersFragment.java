/*
 * Shows a club's members as a horizontal strip inside a club profile. onViewCreated builds an
 * HLayout whose item size comes from a dimension resource and attaches a ClubMembersAdapter to the
 * container. Tapping a member opens ProfileActivity for that username and sends an analytics
 * event. setClubProfileFragment must be called before items are bound or tapped, because the
 * adapter and the click handler both go through clubProfileFragment.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.HLayout;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.ClubParticipant;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.guiang.chatapp.indonesia.R;

public class ClubMembersFragment extends Fragment {

    private FreeFlowContainer clubMembersContainer;
    private ClubMembersAdapter clubMembersAdapter;
    /**
     * Set through setClubProfileFragment and null until then. The adapter reads the club and its
     * owner through it.
     */
    ClubProfileFragment clubProfileFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_members, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDimension returns pixels as a float, and the value is truncated to an int for the
        // layout's item size.
        int deviceImageSize = (int) getActivity().getResources().getDimension(R.dimen.club_members_image_size);

        HLayout hLayout = new HLayout();
        HLayout.LayoutParams params = new HLayout.LayoutParams(deviceImageSize);
        hLayout.setLayoutParams(params);

        // The container is looked up through the activity, not through the view passed in.
        clubMembersContainer = (FreeFlowContainer) getActivity().findViewById(R.id.clubMembersFreeFlowContainer);
        clubMembersAdapter = new ClubMembersAdapter(getActivity(), this);

        clubMembersContainer.setLayout(hLayout);
        clubMembersContainer.setAdapter(clubMembersAdapter);

        clubMembersContainer.addScrollListener(new FreeFlowContainer.OnScrollListener() {
            @Override
            public void onScroll(FreeFlowContainer container) {
            }
        });

        clubMembersContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {
                // proxy.data holds the ClubParticipant that the adapter placed in its section
                // data.
                ClubParticipant member = (ClubParticipant) proxy.data;

                Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                i.putExtra("username", member.getUser());
                getActivity().startActivity(i);

                // The tracker is obtained from the profile fragment's activity, so this fails if
                // clubProfileFragment was never set.
                EasyTracker tracker = EasyTracker.getInstance(clubProfileFragment.getBaseActivity());
                tracker.send(MapBuilder.createEvent("Clubs", "UserProfile", null, null).build());
            }
        });
    }

    public void setClubProfileFragment(ClubProfileFragment clubProfileFragment) {
        this.clubProfileFragment = clubProfileFragment;
    }

    public ClubProfileFragment getClubProfileFragment() {
        return clubProfileFragment;
    }

    public FreeFlowContainer getClubMembersContainer() {
        return clubMembersContainer;
    }

    public void setClubMembersContainer(FreeFlowContainer clubMembersContainer) {
        this.clubMembersContainer = clubMembersContainer;
    }

    public ClubMembersAdapter getClubMembersAdapter() {
        return clubMembersAdapter;
    }

    public void setClubMembersAdapter(ClubMembersAdapter clubMembersAdapter) {
        this.clubMembersAdapter = clubMembersAdapter;
    }
}
