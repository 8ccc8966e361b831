// Stands in for FreeFlow's FreeFlowLayout: places every item of an adapter for a FreeFlowContainer.
package com.comcast.freeflow.layouts;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.SectionedAdapter;

import java.util.List;

public interface FreeFlowLayout {
    /** Items of all the adapter's sections, with frames in content coordinates for a view of this size. */
    List<FreeFlowItem> prepareLayout(SectionedAdapter adapter, int width, int height);

    /** True when the content scrolls sideways, false when it scrolls vertically. */
    boolean horizontalScrollEnabled();
}
