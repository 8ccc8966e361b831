/*
 * Base fragment for the moments screens: it inflates the moments layout, then wires a filter
 * dialog, a moment viewer dialog and a FreeFlow container that draws moments with an artbook
 * layout through a MomentsArtbookAdapter. Subclasses supply the data through getMoments, which
 * runs with initialRequest true when a filter is applied and with false when the adapter reports
 * its end was reached. Every view and dialog field is set in onViewCreated, so the other methods
 * rely on it having run. Posting starts in openImageChooser, whose chooser also receives activity
 * results, and a single moment can be fetched by id and shown in the same viewer dialog.
 */
package com.lorbefen.chatapp.moment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.base.OnApply;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.ArtbookLayout;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

/**
 * Contains logic that are common to all moments fragments.
 */
public abstract class BaseMomentsFragment extends NavigationFragment {

    private TextView txtEmpty;
    private FreeFlowContainer momentsContainer;
    private MomentsArtbookAdapter momentsAdapter;
    private ArtbookLayout artbookLayout;
    private View txtEmptyMoments;
    private MomentViewDialog momentViewDialog;
    private ImageChooserDialog imageChooser;
    private MomentsFilterDialog momentsFilter;
    private PostMomentDialog postMomentDialog;
    /**
     * Threshold for the ranking hint in openImageChooser: below this many own moments, the user is
     * told how many more are needed.
     */
    protected final int MIN_MOMENTS_COUNT_FOR_MOMENT_GAME = 4;

    /**
     * Paging gate read by the end-reached listener; no assignment appears here, so while it keeps
     * its default of 0, reaching the end loads nothing more.
     */
    public int addedMomentsCount;

    /**
     * Called with initialRequest true after the filter is applied and false when the list end is
     * reached; both calls pass pageNum 0.
     */
    public abstract void getMoments(boolean initialRequest, int pageNum);
    /**
     * Compared against MIN_MOMENTS_COUNT_FOR_MOMENT_GAME, and subtracted from it to build the hint
     * text.
     */
    public abstract int getMyMomentsCount();

    public BaseMomentsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_moments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);

        // On apply, the filter choices are saved first and only then is a fresh initial load
        // requested.
        momentsFilter = new MomentsFilterDialog(this, new OnApply() {
            @Override
            public void onApply() {
                momentsFilter.savePreferences();
                getMoments(true, 0);
            }
        });
        txtEmptyMoments = getView().findViewById(R.id.txtEmptyMoments);

        // set up MomentViewDialog
        momentViewDialog = new MomentViewDialog(this);

        // set up FreeFlowContainer
        momentsContainer = (FreeFlowContainer) getView().findViewById(R.id.momentsFreeFlowContainer);
        momentsContainer.setChoiceMode(0);
        momentsContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {
                // A tap while the viewer is already open is ignored, so the moment on screen is
                // not swapped out under the user.
                if (momentViewDialog.getDialog().isShowing() == false) {
                    Moment m = (Moment) proxy.data;
                    momentViewDialog.setMoment(m);
                    momentViewDialog.show();
                }
            }
        });

        // add artbook layout to container
        artbookLayout = new ArtbookLayout();
        momentsAdapter = new MomentsArtbookAdapter(this);

        momentsContainer.setLayout(artbookLayout);
        momentsContainer.setAdapter(momentsAdapter);
        // Each time the adapter reports its end, another page is requested, but only when the last
        // load added moments (addedMomentsCount > 0); this stops endless requests once results run
        // out.
        momentsAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                if (addedMomentsCount > 0) {
                    getMoments(false, 0);
                }
            }
        });
    }

    /* ---------------------------------------------------------------------------------
     * Empty Ux
     * ---------------------------------------------------------------------------------
     */
    public void showEmpty(String message) {
        // txtEmpty is null-checked, but momentsContainer is not, so this must run only after
        // onViewCreated has set it.
        if (txtEmpty != null) {
            txtEmpty.setText(message);
            txtEmpty.setVisibility(View.VISIBLE);
        }
        momentsContainer.setVisibility(View.GONE);
    }

    public void hideEmpty() {
        if (txtEmpty != null) {
            txtEmpty.setVisibility(View.GONE);
        }
        momentsContainer.setVisibility(View.VISIBLE);
    }

    public void openImageChooser() {
        // A new chooser is made on every call, and it replaces the field, so onActivityResult
        // always forwards to the most recent one.
        imageChooser = new ImageChooserDialog(getBaseActivity(), false);
        imageChooser.setOnImageSelected(new ImageChooserDialog.OnImageSelected() {
            @Override
            public void OnImageSelected(ImageFileWrapper imageWrapper) {
                // The selected image goes straight into a new PostMomentDialog, replacing any
                // earlier one held in postMomentDialog.
                postMomentDialog = new PostMomentDialog(getThisFragment(), imageWrapper);
                postMomentDialog.show();
            }
        });
        imageChooser.openImageChooser();
        // The hint is shown after the chooser is opened. Example: with 1 own moment and a
        // threshold of 4, the second message reads "Add a total of 3 moments…".
        if (getMyMomentsCount() < MIN_MOMENTS_COUNT_FOR_MOMENT_GAME) {
            String msg[] = {
                    "Get your moments ranked by other users.",
                    String.format("Add a total of %d moments and other users can rank your moments.", MIN_MOMENTS_COUNT_FOR_MOMENT_GAME - getMyMomentsCount())
            };
            getBaseActivity().showSeriesMessages(null, msg, 0);
        }
    }

    public void showMomentDialog(int momentId) {
        Service.GetMomentService getMomentService = new Service.GetMomentService(
                getBaseActivity(), momentId
        );
        getMomentService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The moment is read from the data.moment path of the JSON reply; it is shown
                // through the getter, so a dialog set with setMomentViewDialog is used.
                Moment moment = JsonPath.compile("$.data.moment").read(result, Moment.class);
                getMomentViewDialog().setMoment(moment);
                getMomentViewDialog().show();
            }

            @Override
            public void onFail(String errorMsg) {
                // On failure, only the service's error text is shown as a short toast; no dialog
                // opens.
                Toast.makeText(getBaseActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the chooser only once openImageChooser has created one; before that, they
        // are dropped.
        if (imageChooser != null) {
            imageChooser.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* ---------------------------------------------------------------------------------
     * Getters and Setters
	 * ---------------------------------------------------------------------------------
	 */
    public FreeFlowContainer getMomentsContainer() {
        return momentsContainer;
    }

    public void setMomentsContainer(FreeFlowContainer momentsContainer) {
        this.momentsContainer = momentsContainer;
    }

    public MomentsArtbookAdapter getMomentsAdapter() {
        return momentsAdapter;
    }

    /**
     * Only the field changes; the container keeps the adapter and listener attached in
     * onViewCreated, and the same holds for the other view setters.
     */
    public void setMomentsAdapter(MomentsArtbookAdapter momentsAdapter) {
        this.momentsAdapter = momentsAdapter;
    }

    public ArtbookLayout getArtbookLayout() {
        return artbookLayout;
    }

    public void setArtbookLayout(ArtbookLayout artbookLayout) {
        this.artbookLayout = artbookLayout;
    }

    public View getTxtEmptyMoments() {
        return txtEmptyMoments;
    }

    public void setTxtEmptyMoments(View txtEmptyMoments) {
        this.txtEmptyMoments = txtEmptyMoments;
    }

    public MomentViewDialog getMomentViewDialog() {
        return momentViewDialog;
    }

    public void setMomentViewDialog(MomentViewDialog momentViewDialog) {
        this.momentViewDialog = momentViewDialog;
    }

    public MomentsFilterDialog getMomentsFilter() {
        return momentsFilter;
    }

    public void setMomentsFilter(MomentsFilterDialog momentsFilter) {
        this.momentsFilter = momentsFilter;
    }

    public PostMomentDialog getPostMomentDialog() {
        return postMomentDialog;
    }

    public void setPostMomentDialog(PostMomentDialog postMomentDialog) {
        this.postMomentDialog = postMomentDialog;
    }
}
