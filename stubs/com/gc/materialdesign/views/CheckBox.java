// Stands in for MaterialDesign's (com.gc.materialdesign) CheckBox view: a check box that reports taps to an OnCheckListener.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private OnCheckListener onCheckListener;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    // A tap toggles and tells the listener; setChecked from code does not.
    @Override
    public void toggle() {
        super.toggle();
        if (onCheckListener != null) onCheckListener.onCheck(isChecked());
    }
}
