/*
 * Shared base for the app's activities: it keeps a custom title bar and action bar in step with
 * the activity, adds slide transitions to navigation, and passes clicks and activity results on to
 * attached fragments. Between onStart and onStop it observes StatusNotificationManager. Each
 * notification reaches update, which hands the status to setHeader to decorate the title. The
 * helpers look views up by fixed IDs on every call and skip views the current layout lacks, so
 * subclasses may use layouts that contain only some of them. The click and result fan-outs cast
 * fragments to BaseFragment and print, rather than rethrow, a failure for each fragment.
 */
package com.lorbefen.chatapp.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.freeway.StatusNotificationManager;
import com.lorbefen.chatapp.ui.ProgressOverlay;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.syntonic.freewaysdk.android.Session;
import com.syntonic.freewaysdk.android.Status;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so StatusNotificationManager can push session status changes to the activity
 * while it is started.
 */
@SuppressLint("Registered") public abstract class BaseActivity extends ActionBarActivity implements Observer {
    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and deleting in onStop limits status callbacks to the started period
        // and releases the manager's reference to the activity once it stops.
        StatusNotificationManager.getInstance().addObserver(this);
        Log.d("BaseActivity", "activity start: " + getClass().getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatusNotificationManager.getInstance().deleteObserver(this);
        Log.d("BaseActivity", "activity stop: " + getClass().getName());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The window title is still set by super; the layout's txtTitle, when present, gets the
        // same text.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            txtTitle.setText(title);
        }

        // When freewayUse is on, the current Session status is applied straight away, so a new
        // title gets the same suffix that setHeader adds on a status change.
        if (ChatApp.getApp().freewayUse) {
            setHeader(Session.getStatus());
        }
    }

    /**
     * Only SPONSORED changes anything. It rebuilds the text from getTitle() plus a space and a
     * fixed character, so repeated calls do not stack the suffix. Null and other statuses leave
     * txtTitle as it is, so after a change away from SPONSORED the suffix stays until setTitle
     * runs again.
     */
    private void setHeader(Status status) {
        if (status != null) {
            switch (status) {
                case SPONSORED: {
                    CharSequence strTitle = getTitle();
                    String title = strTitle + " \uf2df";
                    TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
                    if (txtTitle != null) {
                        txtTitle.setText(title);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // The cast expects the observable to pass a Status or null; any other argument type throws
        // ClassCastException in the caller of notifyObservers.
        Status status = (Status) data;
        setHeader(status);
    }

    /**
     * The pending transition has to be set right after the start call, which is why
     * overridePendingTransition follows super.startActivity here and in the two methods below.
     */
    public void startActivity(Intent intent, boolean animate) {
        super.startActivity(intent);
        if (animate) {
            overridePendingTransition(R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode, boolean animate) {
        super.startActivityForResult(intent, requestCode);
        if (animate) {
            overridePendingTransition(R.anim.anim_slide_from_right, R.anim.anim_slide_to_left);
        }
    }

    /**
     * Plays the reverse slide, in from the left and out to the right, so it mirrors the forward
     * slide used when starting an activity.
     */
    public void finish(boolean animate) {
        super.finish();
        if (animate) {
            overridePendingTransition(R.anim.anim_slide_from_left, R.anim.anim_slide_to_right);
        }
    }

    /**
     * Cancels every in-flight request on the app's default Ion instance, not only this screen's,
     * then closes with the reverse slide instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        Ion.getDefault(getApplicationContext()).cancelAll();
        finish(true);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one, normally the UI thread; delay is in milliseconds.
     */
    public void hideActionBarDelay(int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideActionBar();
            }
        }, delay);
    }

    /**
     * Plays a 1000 ms slide-up on chatappActionBar; when the layout has no such view, nothing
     * happens.
     */
    public void hideActionBar() {
        final View actionBar = findViewById(R.id.chatappActionBar);
        if (actionBar != null) {
            YoYo.with(Techniques.SlideOutUp).duration(1000).withListener(new DefaultAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    actionBar.setVisibility(View.VISIBLE);
                }
            }).playOn(actionBar);
        }
    }

    /**
     * Sets the bar visible before animating so the slide-down can be drawn; it uses the same 1000
     * ms as hideActionBar.
     */
    public void showActionBar() {
        View actionBar = findViewById(R.id.chatappActionBar);
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInDown).duration(1000).playOn(actionBar);
        }
    }

    /**
     * A null text clears the label and disables the button, so callers pass null to switch a slot
     * off; the three setters below follow the same rule.
     */
    public void setActionBarLeft1(String text) {
        Button actionBtn = (Button) findViewById(R.id.actionBtnLeft1);
        if (actionBtn != null) {
            actionBtn.setText(text);
            actionBtn.setEnabled(text != null);
        }
    }

    public void setActionBarLeft2(String text) {
        Button actionBtn = (Button) findViewById(R.id.actionBtnLeft2);
        if (actionBtn != null) {
            actionBtn.setText(text);
            actionBtn.setEnabled(text != null);
        }
    }

    public void setActionBarRight1(String text) {
        Button actionBtn = (Button) findViewById(R.id.actionBtnRight1);
        if (actionBtn != null) {
            actionBtn.setText(text);
            actionBtn.setEnabled(text != null);
        }
    }

    public void setActionBarRight2(String text) {
        Button actionBtn = (Button) findViewById(R.id.actionBtnRight2);
        if (actionBtn != null) {
            actionBtn.setText(text);
            actionBtn.setEnabled(text != null);
        }
    }

    /**
     * The search-bar methods below use this result without a null check, so any layout that uses
     * them must include txtActionBarSearch.
     */
    public MaterialEditText getSearchBar() {
        return (MaterialEditText) findViewById(R.id.txtActionBarSearch);
    }

    /**
     * Swaps the search bar back out for the action buttons. It acts only while the buttons
     * container is GONE, so a second call does nothing. Both slides last 250 ms. The search
     * container is hidden, its text cleared and the keyboard dismissed only when its slide-out
     * ends, so the bar stays in view while it animates.
     */
    public void openActionBarActionButtons() {
        final View actionView = findViewById(R.id.containerActionButtons);
        final View searchView = findViewById(R.id.containerSearchBar);
        if (actionView.getVisibility() == View.GONE) {
            if (actionView != null) {
                actionView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(250).playOn(actionView);
            }
            if (searchView != null) {
                YoYo.with(Techniques.SlideOutRight).duration(250).withListener(new DefaultAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideKeyboard(getSearchBar().getApplicationWindowToken());
                        getSearchBar().setText("");
                        searchView.setVisibility(View.GONE);
                    }
                }).playOn(searchView);
            }
        }
    }

    /**
     * Reverse of openActionBarActionButtons, guarded on the search container being GONE. The
     * buttons container is set GONE only when its slide-out ends, while the keyboard is requested
     * for the search field at once.
     */
    public void openActionBarSearchBar() {
        final View actionView = findViewById(R.id.containerActionButtons);
        final View searchView = findViewById(R.id.containerSearchBar);
        if (searchView.getVisibility() == View.GONE) {
            if (actionView != null) {
                YoYo.with(Techniques.SlideOutLeft).duration(250).withListener(new DefaultAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionView.setVisibility(View.GONE);
                    }
                }).playOn(actionView);
            }
            if (searchView != null) {
                searchView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInRight).duration(250).playOn(searchView);
                showKeyboard(getSearchBar());
            }
        }
    }

    /**
     * Returns null when the layout has no progressOverlay; each show or hide helper below checks
     * for that.
     */
    public ProgressOverlay getOverlayProgress() {
        return (ProgressOverlay) findViewById(R.id.progressOverlay);
    }

    /**
     * Leaves the overlay's message as it was last set.
     */
    public void showProgressOverlay() {
        ProgressOverlay progressOverlay = getOverlayProgress();
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.VISIBLE);
        }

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
     * Focus is requested first because showSoftInput acts on the view that has focus.
     */
    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Takes a window token rather than a view, so a caller only needs something attached to the
     * right window.
     */
    public void hideKeyboard(IBinder token) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Click target for views in the layout. The close-search button first restores the action
     * buttons, then every click, including that one, goes to each fragment the support manager
     * holds. A fragment that is not a BaseFragment fails the cast, and a null entry fails on the
     * call. Those errors and any exception from a fragment's handler are printed, and the loop
     * moves on.
     */
    @SuppressWarnings("unused")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBtnCloseSearch:
                openActionBarActionButtons();
                break;
        }
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                try {
                    BaseFragment fragment = (BaseFragment) f;
                    fragment.onClick(v);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Shows messages[messageIndex] and chains to the next one from the positive button, so the
     * series runs one dialog at a time. With three messages, indexes 0 and 1 get a Next button
     * that opens index+1, and index 2 gets Ok, which opens nothing. messageIndex must be inside
     * the array; an empty array throws on the content lookup.
     */
    public void showSeriesMessages(final String title, final String[] messages, final int messageIndex) {
        new BaseMaterialDialogBuilder(this)
                .title(title)
                .positiveText(messageIndex < messages.length - 1 ? String.format("Next %s", getString(R.string.icon_chevron_right)) : String.format("%s Ok", getString(R.string.icon_check)))
                .content(messages[messageIndex])
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                if (messageIndex < messages.length - 1) {
                                    showSeriesMessages(title, messages, messageIndex + 1);
                                }
                            }
                        }
                )

                .build()
                .show();
    }

    /**
     * A NavigationFragment gets the result only while isActiveFragment() is true, so inactive
     * navigation pages ignore it. Any other fragment is cast to BaseFragment and always gets it.
     * Failures for each fragment are printed and skipped, as in onClick.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getFragments() is null until a fragment is added, as checked in onClick.
        if (getSupportFragmentManager().getFragments() == null) return;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            try {
                if (f instanceof NavigationFragment) {
                    NavigationFragment navFrag = (NavigationFragment) f;
                    Log.d("BaseActivity.onActivityResult", navFrag.getNavName() + (navFrag.isActiveFragment() ? " is active" : " is not active"));
                    if (navFrag.isActiveFragment()) {
                        navFrag.onActivityResult(requestCode, resultCode, data);
                    }
                } else {
                    BaseFragment fragment = (BaseFragment) f;
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
