/*
 * Dialog builder preset with the app's text and button colors and with UIConstants.getIonTypeface
 * in both typeface slots, so dialogs built from it share one look; callers chain further builder
 * calls as usual.
 */
package com.lorbefen.chatapp.base;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ui.UIConstants;
import com.guiang.chatapp.indonesia.R;

public class BaseMaterialDialogBuilder extends MaterialDialog.Builder {
    public BaseMaterialDialogBuilder(Context context) {
        super(context);
        contentColorRes(R.color.chatapp_dark_text);
        itemColorRes(R.color.chatapp_dark_text);
        titleColorRes(R.color.chatapp_dark_text);
        positiveColorRes(android.R.color.holo_blue_light);
        negativeColorRes(R.color.chatapp_grey_text);
        typeface(UIConstants.getIonTypeface(context), UIConstants.getIonTypeface(context));
    }
}
