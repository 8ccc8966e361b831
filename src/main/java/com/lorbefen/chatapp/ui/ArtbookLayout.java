package com.lorbefen.chatapp.ui;

import android.graphics.Rect;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.comcast.freeflow.layouts.FreeFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Moments grid: rows of five items, the first a large square half the width wide and the other four
 * quarter-width squares filling the other half. The large item alternates sides from row to row.
 */
public class ArtbookLayout implements FreeFlowLayout {

    /**
     * Kept for getItemRect, which is only meaningful after prepareLayout has set it.
     */
    private int width;

    @Override
    public List<FreeFlowItem> prepareLayout(SectionedAdapter adapter, int width, int height) {
        this.width = width;
        List<FreeFlowItem> items = new ArrayList<FreeFlowItem>();
        // Only the first section is laid out; an adapter with no sections gives no items.
        if (adapter.getNumberOfSections() > 0) {
            Section section = adapter.getSection(0);
            for (int i = 0; i < section.getDataCount(); i++) {
                items.add(new FreeFlowItem(0, i, section.getDataAtIndex(i), getItemRect(i)));
            }
        }
        return items;
    }

    @Override
    public boolean horizontalScrollEnabled() {
        return false;
    }

    public int getLargeItemSide() {
        // Integer division: width 1080 gives 540, and an odd width loses one pixel.
        return width / 2;
    }

    /** Frame of the item at this index, as laid out for the last width. */
    public Rect getItemRect(int index) {
        int large = getLargeItemSide();
        int small = large / 2;
        // Example with width 1080 (large 540, small 270): index 7 is row 1, inRow 2. The small
        // item is at left 270, top 540, size 270.
        int row = index / 5;
        int inRow = index % 5;
        // Each row is as tall as the large item, since two rows of small squares fill the same
        // height.
        int top = row * large;
        // Even rows have the large item on the left, odd rows on the right.
        int largeLeft = row % 2 == 0 ? 0 : large;
        if (inRow == 0) {
            return new Rect(largeLeft, top, largeLeft + large, top + large);
        }
        int left = (row % 2 == 0 ? large : 0) + ((inRow - 1) % 2) * small;
        top += ((inRow - 1) / 2) * small;
        return new Rect(left, top, left + small, top + small);
    }
}
