// Stands in for FreeFlow's SectionedAdapter: gives a FreeFlowContainer its sections and item views.
package com.comcast.freeflow.core;

import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {
    long getItemId(int section, int position);

    View getItemView(int section, int position, View convertView, ViewGroup parent);

    View getHeaderViewForSection(int section, View convertView, ViewGroup parent);

    int getNumberOfSections();

    Section getSection(int index);

    Class[] getViewTypes();

    Class getViewType(FreeFlowItem proxy);

    boolean shouldDisplaySectionHeaders();
}
