/*
 * Fragment that a navigation host switches to and from: onNavigatedTo and onNavigatedFrom flip the
 * activeFragment flag, which BaseActivity.onActivityResult checks before forwarding results, and
 * the fragment also carries a name and an icon string.
 */
package com.lorbefen.chatapp.base;

import com.guiang.chatapp.indonesia.R;

public abstract class NavigationFragment extends BaseFragment {
    private String navName;
    private String navIcon;
    private boolean activeFragment;

    public void onNavigatedTo() {
        try {
            setActiveFragment(true);
            // Tags each of the four shared bar buttons with this fragment under the tag_fragment
            // key. If a button is missing, the call throws and the empty catch swallows it, so the
            // buttons after it stay untagged while the active flag is already set.
            getLeftActionBtn1().setTag(R.string.tag_fragment, this);
            getLeftActionBtn2().setTag(R.string.tag_fragment, this);
            getRightActionBtn1().setTag(R.string.tag_fragment, this);
            getRightActionBtn2().setTag(R.string.tag_fragment, this);
        } catch (Exception ex) {
        }
    }

    public void onNavigatedFrom() {
        setActiveFragment(false);
    }

    public String getNavName() {
        return navName;
    }

    public void setNavName(String navName) {
        this.navName = navName;
    }

    public String getNavIcon() {
        return navIcon;
    }

    public void setNavIcon(String navIcon) {
        this.navIcon = navIcon;
    }

    public boolean isActiveFragment() {
        return activeFragment;
    }

    public void setActiveFragment(boolean activeFragment) {
        this.activeFragment = activeFragment;
    }
}
