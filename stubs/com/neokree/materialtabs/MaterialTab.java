// Stands in for MaterialTabs' MaterialTab: one text tab of a MaterialTabHost.
package com.neokree.materialtabs;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class MaterialTab {
    final TextView view;
    MaterialTabListener listener;
    int position;

    MaterialTab(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setAllCaps(true);
    }

    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }
}
