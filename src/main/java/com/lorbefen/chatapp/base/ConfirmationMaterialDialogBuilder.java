/*
 * Adds positive and negative labels to the shared dialog builder: the one-argument constructor
 * uses the app's yes and no strings, and the other takes both labels from the caller.
 */
package com.lorbefen.chatapp.base;

import android.content.Context;

import com.guiang.chatapp.indonesia.R;

public class ConfirmationMaterialDialogBuilder extends BaseMaterialDialogBuilder {
    public ConfirmationMaterialDialogBuilder(Context context) {
        super(context);
        positiveText(context.getString(R.string.dialog_yes));
        negativeText(context.getString(R.string.dialog_no));
    }

    public ConfirmationMaterialDialogBuilder(Context context, String pText, String nText) {
        super(context);
        positiveText(pText);
        negativeText(nText);
    }
}
