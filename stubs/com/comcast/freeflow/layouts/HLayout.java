// Stands in for FreeFlow's HLayout: one row of fixed-width items, scrolling horizontally.
package com.comcast.freeflow.layouts;

import android.graphics.Rect;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class HLayout implements FreeFlowLayout {
    private LayoutParams params = new LayoutParams(100);

    public void setLayoutParams(LayoutParams params) {
        this.params = params;
    }

    @Override
    public List<FreeFlowItem> prepareLayout(SectionedAdapter adapter, int width, int height) {
        List<FreeFlowItem> items = new ArrayList<FreeFlowItem>();
        // Items fill the view's height; while the height is still open (wrap_content) they are square.
        int itemHeight = height > 0 ? height : params.itemWidth;
        int left = 0;
        for (int s = 0; s < adapter.getNumberOfSections(); s++) {
            Section section = adapter.getSection(s);
            for (int i = 0; i < section.getDataCount(); i++) {
                items.add(new FreeFlowItem(s, i, section.getDataAtIndex(i),
                        new Rect(left, 0, left + params.itemWidth, itemHeight)));
                left += params.itemWidth;
            }
        }
        return items;
    }

    @Override
    public boolean horizontalScrollEnabled() {
        return true;
    }

    public static class LayoutParams {
        public final int itemWidth;

        public LayoutParams(int itemWidth) {
            this.itemWidth = Math.max(1, itemWidth);
        }
    }
}
