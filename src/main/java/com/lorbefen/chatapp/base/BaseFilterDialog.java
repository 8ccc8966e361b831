/*
 * Base for filter dialogs built from a custom layout with apply and cancel buttons: pressing apply
 * calls the OnApply callback passed in, and each show first calls the subclass's loadPreferences
 * so the controls reflect the stored Preferences. The fragment and preferences are kept for
 * subclasses to read back through the getters.
 */
package com.lorbefen.chatapp.base;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.preferences.Preferences;
import com.guiang.chatapp.indonesia.R;

public abstract class BaseFilterDialog extends MaterialDialog {
    private BaseFragment fragment;
    private Preferences preferences;

    /**
     * The builder reads fragment.getActivity(), so the fragment must be attached when the dialog
     * is built; the false passed with the layout means it is not wrapped in a scroll view.
     */
    public BaseFilterDialog(BaseFragment fragment, Preferences preferences, int layoutId, final OnApply onApply) {
        super(new MaterialDialog.Builder(fragment.getActivity())
                .customView(layoutId, false)
                .titleColorRes(R.color.chatapp_dark_text)
                .positiveText("apply")
                .positiveColorRes(android.R.color.holo_blue_light)
                .negativeText("cancel")
                .negativeColor(0xffaaaaaa)
                .callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                onApply.onApply();
                            }
                        }
                )
        );
        setFragment(fragment);
        setPreferences(preferences);
    }

    /**
     * loadPreferences runs before super.show on every show, so reopening picks up values saved
     * since the dialog was last shown.
     */
    public void show() {
        loadPreferences();
        super.show();
    }

    public abstract void loadPreferences();
    public abstract void savePreferences();

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
