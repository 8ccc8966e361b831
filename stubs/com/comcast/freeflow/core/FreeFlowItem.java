// Stands in for FreeFlow's FreeFlowItem: one laid-out item (its data, position and frame).
package com.comcast.freeflow.core;

import android.graphics.Rect;

public class FreeFlowItem {
    public int itemSection;
    public int itemIndex;
    public Object data;
    public Rect frame;

    public FreeFlowItem(int itemSection, int itemIndex, Object data, Rect frame) {
        this.itemSection = itemSection;
        this.itemIndex = itemIndex;
        this.data = data;
        this.frame = frame;
    }
}
