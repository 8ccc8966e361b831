// Stands in for FreeFlow's VGridLayout: fixed-size cells in rows, scrolling vertically.
package com.comcast.freeflow.layouts;

import android.graphics.Rect;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class VGridLayout implements FreeFlowLayout {
    private LayoutParams params = new LayoutParams(100, 100);

    public void setLayoutParams(LayoutParams params) {
        this.params = params;
    }

    @Override
    public List<FreeFlowItem> prepareLayout(SectionedAdapter adapter, int width, int height) {
        List<FreeFlowItem> items = new ArrayList<FreeFlowItem>();
        int cols = Math.max(1, width / params.itemWidth);
        int top = 0;
        for (int s = 0; s < adapter.getNumberOfSections(); s++) {
            Section section = adapter.getSection(s);
            int count = section.getDataCount();
            for (int i = 0; i < count; i++) {
                int x = (i % cols) * params.itemWidth;
                int y = top + (i / cols) * params.itemHeight;
                items.add(new FreeFlowItem(s, i, section.getDataAtIndex(i),
                        new Rect(x, y, x + params.itemWidth, y + params.itemHeight)));
            }
            top += (count + cols - 1) / cols * params.itemHeight;
        }
        return items;
    }

    @Override
    public boolean horizontalScrollEnabled() {
        return false;
    }

    public static class LayoutParams {
        public final int itemWidth;
        public final int itemHeight;

        public LayoutParams(int itemWidth, int itemHeight) {
            this.itemWidth = Math.max(1, itemWidth);
            this.itemHeight = Math.max(1, itemHeight);
        }
    }
}
