// Stands in for FreeFlow's AbsLayoutContainer: item click/selection listeners and choice mode of a container.
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class AbsLayoutContainer extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AbsLayoutContainer parent, FreeFlowItem proxy);

        void onNothingSelected(AbsLayoutContainer parent);
    }

    // 0: taps only click; otherwise a tapped item is also reported as selected.
    private int choiceMode = 1;
    private OnItemClickListener onItemClickListener;
    private OnItemSelectedListener onItemSelectedListener;

    public AbsLayoutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    protected void performItemClick(FreeFlowItem item) {
        if (onItemClickListener != null) onItemClickListener.onItemClick(this, item);
        if (choiceMode != 0 && onItemSelectedListener != null) onItemSelectedListener.onItemSelected(this, item);
    }

    protected void performNothingSelected() {
        if (choiceMode != 0 && onItemSelectedListener != null) onItemSelectedListener.onNothingSelected(this);
    }
}
