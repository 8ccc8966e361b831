// Stands in for MaterialTabs' MaterialTabHost: a bar of equal-width text tabs with an indicator under the selected one.
package com.neokree.materialtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<MaterialTab>();
    private final Paint indicatorPaint = new Paint();
    private int textColor = Color.WHITE;
    private int selected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        indicatorPaint.setColor(textColor);
    }

    public void setPrimaryColor(int color) {
        setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        textColor = color;
        indicatorPaint.setColor(color);
        for (MaterialTab tab : tabs) tab.view.setTextColor(color);
        invalidate();
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(final MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        tab.view.setTextColor(textColor);
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(tab);
            }
        });
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        updateTabs();
    }

    private void onTabClick(MaterialTab tab) {
        if (tab.position == selected) {
            if (tab.listener != null) tab.listener.onTabReselected(tab);
            return;
        }
        MaterialTab old = selected >= 0 ? tabs.get(selected) : null;
        setSelectedNavigationItem(tab.position);
        if (old != null && old.listener != null) old.listener.onTabUnselected(old);
        if (tab.listener != null) tab.listener.onTabSelected(tab);
    }

    /** Marks the tab at this position as selected, without calling its listener. */
    public void setSelectedNavigationItem(int position) {
        selected = position;
        updateTabs();
    }

    public int getSelectedNavigationPosition() {
        return selected;
    }

    private void updateTabs() {
        for (MaterialTab tab : tabs) tab.view.setAlpha(tab.position == selected ? 1f : 0.6f);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected >= 0 && selected < tabs.size()) {
            View v = tabs.get(selected).view;
            float h = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(v.getLeft(), getHeight() - h, v.getRight(), getHeight(), indicatorPaint);
        }
    }
}
