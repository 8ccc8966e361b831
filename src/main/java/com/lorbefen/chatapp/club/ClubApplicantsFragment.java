/*
 * Hosts the club applicants strip inside the club profile screen. Once the view exists, it builds
 * a horizontal FreeFlow layout with fixed-size cells and attaches a ClubApplicantsAdapter that
 * reaches back to this fragment. Tapping an applicant opens that user's profile and logs an
 * analytics event. clubProfileFragment must be set through setClubProfileFragment before cells are
 * drawn or clicked, because both the adapter's owner check and the click handler go through it.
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

public class ClubApplicantsFragment extends Fragment{

    /**
     * Set by the owner through the setter; used by the adapter for the club, the progress overlay
     * and refreshes, and here for the analytics tracker.
     */
    ClubProfileFragment clubProfileFragment;
    private FreeFlowContainer clubApplicantsContainer;
    private ClubApplicantsAdapter clubApplicantsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_applicants, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get applicant image size
        int size=(int)getActivity().getResources().getDimension(R.dimen.club_applicants_image_size);
        // Create an HLayout whose children have a fixed cell size
        HLayout hLayout=new HLayout();
        // The fixed cell size comes from a dimension resource; getDimension returns a float, and
        // the int cast drops any fraction.
        HLayout.LayoutParams params=new HLayout.LayoutParams(size);
        hLayout.setLayoutParams(params);

        // Looked up through the activity's view hierarchy rather than the inflated fragment view,
        // so the container id must be present in the activity once this view is attached.
        clubApplicantsContainer=(FreeFlowContainer)getActivity().findViewById(R.id.clubApplicantsFreeFlowContainer);
        // The adapter starts empty; applicants are supplied later through
        // getClubApplicantsAdapter().
        clubApplicantsAdapter=new ClubApplicantsAdapter(getActivity(),this);

        // Assign the HLayout and applicants adapter to the FreeFlowView
        clubApplicantsContainer.setLayout(hLayout);
        clubApplicantsContainer.setAdapter(clubApplicantsAdapter);

        // Applicant item click listener
        clubApplicantsContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {

                // User profile clicked
                ClubParticipant member=(ClubParticipant)proxy.data;
                // proxy.data is the ClubParticipant placed in the adapter's section; its user
                // value becomes the "username" extra read by the profile screen.
                Intent i=new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                i.putExtra("username",member.getUser());
                getActivity().startActivity(i);

                // Records a "Clubs"/"UserProfile" event with no label or value.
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

    public FreeFlowContainer getClubApplicantsContainer() {
        return clubApplicantsContainer;
    }

    public void setClubApplicantsContainer(FreeFlowContainer clubApplicantsContainer) {
        this.clubApplicantsContainer = clubApplicantsContainer;
    }

    public ClubApplicantsAdapter getClubApplicantsAdapter() {
        return clubApplicantsAdapter;
    }

    public void setClubApplicantsAdapter(ClubApplicantsAdapter clubApplicantsAdapter) {
        this.clubApplicantsAdapter = clubApplicantsAdapter;
    }
}
