/*
 * Base for the app's fragments: it reaches into the host activity for the shared action-bar
 * buttons and into its own view for a progress overlay. The host is expected to be a BaseActivity,
 * which forwards clicks to the abstract onClick and results to the onActivityResult hook defined
 * here.
 */
package com.lorbefen.chatapp.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.lorbefen.chatapp.ui.ProgressOverlay;
import com.guiang.chatapp.indonesia.R;

public abstract class BaseFragment extends Fragment {
    private BaseFragment thisFragment = this;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Throws ClassCastException when the host is not a BaseActivity, and returns null while the
     * fragment is detached.
     */
    public BaseActivity getBaseActivity() {
        return ((BaseActivity) getActivity());
    }

    /**
     * The slide is applied through the host activity because overridePendingTransition is an
     * Activity method.
     */
    public void startActivityForResult(Intent intent, int requestCode, boolean animate) {
        super.startActivityForResult(intent, requestCode);
        if (animate) {
            getActivity().overridePendingTransition(R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
        }

    }

    /**
     * These four getters search the host activity's layout, not this fragment's view, so they
     * return the shared bar buttons, or null where the layout lacks one; calling them while
     * detached fails because getActivity() is null.
     */
    public Button getLeftActionBtn1() {
        View btn = getActivity().findViewById(R.id.actionBtnLeft1);
        return (btn == null) ? null : (Button) btn;

    }

    public Button getLeftActionBtn2() {
        View btn = getActivity().findViewById(R.id.actionBtnLeft2);
        return (btn == null) ? null : (Button) btn;
    }

    public Button getRightActionBtn1() {
        View btn = getActivity().findViewById(R.id.actionBtnRight1);
        return (btn == null) ? null : (Button) btn;

    }

    public Button getRightActionBtn2() {
        View btn = getActivity().findViewById(R.id.actionBtnRight2);
        return (btn == null) ? null : (Button) btn;

    }

    /**
     * Unlike the activity's helper, this searches only the fragment's own view, so it returns null
     * before the view exists or after it is destroyed.
     */
    private ProgressOverlay getOverlayProgress() {
        ProgressOverlay overlay = null;
        if (getView() != null) {
            View view = getView().findViewById(R.id.progressOverlay);
            overlay = (view == null) ? null : (ProgressOverlay) view;
        }
        return overlay;
    }

    public void showProgressOverlay(String progressMessage) {
        ProgressOverlay progressOverlay = getOverlayProgress();
        if (progressOverlay != null) {
            progressOverlay.setProgressMessage(progressMessage);
            progressOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressOverlay() {
        ProgressOverlay progressOverlay = getOverlayProgress();
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Empty by default; BaseActivity.onActivityResult calls it, so subclasses override it to
     * receive results.
     */
    @SuppressWarnings("unused")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void onClick(View v);

    public BaseFragment getThisFragment() {
        return thisFragment;
    }

    public void setThisFragment(BaseFragment thisFragment) {
        this.thisFragment = thisFragment;
    }
}
