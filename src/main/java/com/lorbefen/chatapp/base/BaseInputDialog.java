/*
 * Wraps a MaterialDialog that edits one value. Subclasses set the layout, property and value and
 * supply isValid, and a positive press hands the value to the OnApply listener only when isValid()
 * returns true. The dialog is built by createDialog, either directly or lazily through getDialog,
 * and neither button closes it on its own. show, hide and dismiss read the field directly, so one
 * of those two builders must have run first.
 */
package com.lorbefen.chatapp.base;

import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;

public abstract class BaseInputDialog {
    private MaterialDialog dialog;
    private BaseFragment fragment;
    private int layoutId;
    private String property;
    private Object value;
    private BaseInputDialog.OnApply onApply;

    public BaseInputDialog(BaseFragment fragment) {
        setFragment(fragment);
    }

    /**
     * A layout ID and a fragment attached to an activity must be set before this runs, since both
     * are read while building; calling it again replaces the previous dialog.
     */
    public void createDialog() {
        dialog =
                new MaterialDialog.Builder(fragment.getActivity())
                        .customView(getLayoutId(), false)
                        .titleColorRes(R.color.chatapp_dark_text)
                        .positiveText("apply")
                        .positiveColorRes(android.R.color.holo_blue_light)
                        .negativeText("cancel")
                        .negativeColor(0xffaaaaaa)
                        .autoDismiss(false)
                        .callback(
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // With automatic dismissal off, a failed isValid keeps the
                                        // dialog open for correction, and a valid apply leaves
                                        // closing to the listener or the caller.
                                        if (isValid()) {
                                            getOnApply().onApply(getValue());
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        // Cancel has to dismiss by hand because automatic
                                        // dismissal is turned off.
                                        getDialog().dismiss();
                                    }
                                }
                        )
                        .build();
    }

    public abstract boolean isValid();

    /**
     * hide keeps the dialog for reuse, while dismiss removes it.
     */
    public void hide() {
        dialog.hide();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * The first call builds the dialog; later calls return the same instance until setDialog or
     * createDialog replaces it.
     */
    public MaterialDialog getDialog() {
        if (dialog == null) {
            createDialog();
        }
        return dialog;
    }

    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public OnApply getOnApply() {
        return onApply;
    }

    public void setOnApply(OnApply onApply) {
        this.onApply = onApply;
    }

    /**
     * Receives whatever was last passed to setValue.
     */
    public interface OnApply {
        void onApply(Object value);
    }
}
