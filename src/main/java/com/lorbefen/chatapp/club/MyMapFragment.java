/*
 * Wraps the map view in a FrameLayout that sees each touch before the map does. While a finger is
 * down on the map, it tells the enclosing ScrollView not to intercept, so map drags pan the map
 * instead of scrolling the page.
 */
package com.lorbefen.chatapp.club;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.MapFragment;

/**
 * A map inside a ScrollView: while a finger is on the map, the ScrollView may not take the drag.
 */
public class MyMapFragment extends MapFragment {

    private ScrollView scrollView;

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // With no ScrollView set, touches pass straight through.
                if (scrollView != null) {
                    int action = ev.getActionMasked();
                    // True for down and move events; false once the finger lifts or the gesture is
                    // cancelled, so the ScrollView can take drags again.
                    scrollView.requestDisallowInterceptTouchEvent(
                            action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        wrapper.addView(mapView);
        return wrapper;
    }
}
