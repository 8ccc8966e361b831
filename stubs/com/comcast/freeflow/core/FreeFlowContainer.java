// Stands in for FreeFlow's FreeFlowContainer: shows adapter views in the frames its layout gives, scrolls and reports taps.
package com.comcast.freeflow.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.comcast.freeflow.layouts.FreeFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FreeFlowContainer extends AbsLayoutContainer {

    public interface OnScrollListener {
        void onScroll(FreeFlowContainer container);
    }

    public interface LayoutAnimator {
        void cancel();
    }

    private FreeFlowLayout layout;
    private SectionedAdapter adapter;
    private List<FreeFlowItem> items = new ArrayList<FreeFlowItem>();
    private final Map<FreeFlowItem, View> shown = new HashMap<FreeFlowItem, View>();
    private final Map<Class, List<View>> recycled = new HashMap<Class, List<View>>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    private boolean dirty = true;
    private int contentWidth, contentHeight;

    private final OverScroller scroller;
    private final int touchSlop, maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    // Changes are not animated here, so cancelling applies the pending layout at once.
    private final LayoutAnimator layoutAnimator = new LayoutAnimator() {
        @Override
        public void cancel() {
            if (dirty && getWidth() > 0) layoutItems();
        }
    };

    public FreeFlowContainer(Context context) {
        this(context, null);
    }

    public FreeFlowContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeFlowContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setLayout(FreeFlowLayout layout) {
        this.layout = layout;
        dataInvalidated(true);
    }

    public void setAdapter(SectionedAdapter adapter) {
        recycleAll();
        recycled.clear();
        this.adapter = adapter;
        dataInvalidated(false);
    }

    public SectionedAdapter getAdapter() {
        return adapter;
    }

    public LayoutAnimator getLayoutAnimator() {
        return layoutAnimator;
    }

    public void addScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void notifyDataSetChanged() {
        dataInvalidated(false);
    }

    /** Lays the items out again from the adapter; with true the view also goes back to the start. */
    public void dataInvalidated(boolean shouldRecalculateScrollPositions) {
        dirty = true;
        if (shouldRecalculateScrollPositions) {
            scroller.forceFinished(true);
            scrollTo(0, 0);
        }
        requestLayout();
        invalidate();
    }

    /** How far down the content is scrolled, from 0 to 1. */
    public float getScrollPercentY() {
        int range = contentHeight - getHeight();
        return range > 0 ? (float) getScrollY() / range : 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY && layout != null && adapter != null) {
            // wrap_content: as tall as the content, within the room given
            int bottom = 0;
            for (FreeFlowItem item : layout.prepareLayout(adapter, width, 0)) bottom = Math.max(bottom, item.frame.bottom);
            height = mode == MeasureSpec.AT_MOST ? Math.min(height, bottom) : bottom;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dirty || changed) layoutItems();
        else showVisible();
    }

    private void layoutItems() {
        dirty = false;
        recycleAll();
        items = layout == null || adapter == null ? new ArrayList<FreeFlowItem>()
                : layout.prepareLayout(adapter, getWidth(), getHeight());
        contentWidth = contentHeight = 0;
        for (FreeFlowItem item : items) {
            contentWidth = Math.max(contentWidth, item.frame.right);
            contentHeight = Math.max(contentHeight, item.frame.bottom);
        }
        scrollTo(getScrollX(), getScrollY());
        showVisible();
    }

    // Binds views for the items inside the viewport and recycles the ones that left it.
    private void showVisible() {
        Rect viewport = new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        Iterator<Map.Entry<FreeFlowItem, View>> it = shown.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FreeFlowItem, View> e = it.next();
            if (!Rect.intersects(viewport, e.getKey().frame)) {
                recycle(e.getKey(), e.getValue());
                it.remove();
            }
        }
        for (FreeFlowItem item : items) {
            if (!Rect.intersects(viewport, item.frame)) continue;
            View v = shown.get(item);
            if (v == null) {
                v = bind(item);
                shown.put(item, v);
            }
            v.measure(MeasureSpec.makeMeasureSpec(item.frame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(item.frame.height(), MeasureSpec.EXACTLY));
            v.layout(item.frame.left, item.frame.top, item.frame.right, item.frame.bottom);
        }
        invalidate();
    }

    private View bind(final FreeFlowItem item) {
        List<View> pool = recycled.get(adapter.getViewType(item));
        View convertView = pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1);
        View v = adapter.getItemView(item.itemSection, item.itemIndex, convertView, this);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performItemClick(item);
            }
        });
        addViewInLayout(v, -1, v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams(), true);
        return v;
    }

    private void recycle(FreeFlowItem item, View v) {
        removeViewInLayout(v);
        Class type = adapter.getViewType(item);
        if (!recycled.containsKey(type)) recycled.put(type, new ArrayList<View>());
        recycled.get(type).add(v);
    }

    private void recycleAll() {
        for (Map.Entry<FreeFlowItem, View> e : shown.entrySet()) recycle(e.getKey(), e.getValue());
        shown.clear();
    }

    private boolean horizontal() {
        return layout != null && layout.horizontalScrollEnabled();
    }

    @Override
    public void scrollTo(int x, int y) {
        x = horizontal() ? Math.max(0, Math.min(x, contentWidth - getWidth())) : 0;
        y = horizontal() ? 0 : Math.max(0, Math.min(y, contentHeight - getHeight()));
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!dirty) showVisible();
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) listener.onScroll(this);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            downX = lastX = ev.getX();
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(horizontal() ? ev.getX() - downX : ev.getY() - downY) > touchSlop) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    // Taps go to the item views (their click reports the item); a drag is taken over for scrolling.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) scrollTo(getScrollX() + (int) (lastX - ev.getX()), getScrollY() + (int) (lastY - ev.getY()));
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    scroller.fling(getScrollX(), getScrollY(), (int) -velocityTracker.getXVelocity(), (int) -velocityTracker.getYVelocity(),
                            0, Math.max(0, contentWidth - getWidth()), 0, Math.max(0, contentHeight - getHeight()));
                    postInvalidateOnAnimation();
                } else {
                    performNothingSelected();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
