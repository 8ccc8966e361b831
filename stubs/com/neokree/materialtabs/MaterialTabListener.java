// Stands in for MaterialTabs' MaterialTabListener: told when a tab of a MaterialTabHost is tapped.
package com.neokree.materialtabs;

public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
