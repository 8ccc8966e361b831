// Stands in for FreeFlow's Section: a titled list of item data.
package com.comcast.freeflow.core;

import java.util.ArrayList;

public class Section {
    private String sectionTitle;
    private final ArrayList<Object> data = new ArrayList<Object>();

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public ArrayList<Object> getData() {
        return data;
    }

    public void clearData() {
        data.clear();
    }

    public int getDataCount() {
        return data.size();
    }

    public Object getDataAtIndex(int index) {
        return data.get(index);
    }
}
