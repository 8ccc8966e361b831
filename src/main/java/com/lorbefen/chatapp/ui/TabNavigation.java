/*
 * Couples a ViewPager of NavigationFragment pages with a row of TabNavigationItem buttons, one Tab
 * per page, in a list owned by the pager adapter. setActivity must run first because it creates
 * that adapter; addTab then inserts a tab and navigates to it. A button click and a page swipe
 * both end in navigateToIndex, which tells fragments they were left or entered, moves the active
 * highlight and syncs the pager. Swipes also retitle the activity and, when enabled, slide the
 * button row back into view.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.DefaultAnimationListener;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.guiang.chatapp.indonesia.R;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

public class TabNavigation extends RelativeLayout {
	private ViewPager viewPager;
	private ViewGroup navItemsContainer;
	
	private TabNavigationPagerAdapter pagerAdapter;
	private BaseActivity activity;
	
	private boolean autoShownavigationItemsOnNavigate;
	
	/**
	 * Starts at 0, so a call to navigateToIndex(0) before any other index is made does nothing.
	 */
	private int currentIndex;
	/**
	 * True only while onPageSelected is doing its work, so a page-selected callback raised from
	 * inside that work is skipped.
	 */
	private boolean navigating;
	
	public TabNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.tab_navigation, this);
		
		viewPager = (ViewPager)findViewById(R.id.navViewPager);
		navItemsContainer = (ViewGroup)findViewById(R.id.navItemsContainer);
		setAutoShownavigationItemsOnNavigate(true);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				if(!navigating){
					navigating = true;
					TabNavigation.Tab navTab = pagerAdapter.getTabs().get(position);
					navigateToIndex(position);
					TabNavigationItem navItem = navTab.getNavItem();
					// The title is the icon text, a space, then the label: icon "A" with label
					// "Chats" gives "A Chats".
					activity.setTitle(String.format("%s %s", navItem.getIcon(), navItem.getLabel()));
					navigating = false;
					
					if(isAutoShownavigationItemsOnNavigate()){
						showNavItemsContainer();
					}
				}
			}
			
			@Override public void onPageScrollStateChanged(int state) {}
		});
	}
	
	public void showNavItemsContainer() {
		// The slide-in plays only when the container is not already visible, so repeated calls do
		// not restart it.
		if(navItemsContainer.getAnimation() != null) navItemsContainer.getAnimation().cancel();
		if(navItemsContainer.getVisibility() != View.VISIBLE){
			navItemsContainer.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInUp).duration(500).playOn(navItemsContainer);
		}
	}
	
	public void hideNavItemsContainer() {
		if(navItemsContainer.getAnimation() != null) navItemsContainer.getAnimation().cancel();
		if(navItemsContainer.getVisibility() != View.GONE){
			// The container stays on screen while sliding out and becomes GONE only when the
			// animation ends.
			YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new DefaultAnimationListener(){
				@Override
				public void onAnimationEnd(Animator animation) {
					navItemsContainer.setVisibility(View.GONE);
				}
			}).playOn(navItemsContainer);
		}
	}
	
	public class Tab {
		private TabNavigationItem navItem;
		private NavigationFragment fragment;
		
		public Tab(TabNavigationItem navItem, NavigationFragment fragment) {
			this.setNavItem(navItem);
			this.setFragment(fragment);
		}

		public NavigationFragment getFragment() {
			return fragment;
		}

		public void setFragment(NavigationFragment fragment) {
			this.fragment = fragment;
		}

		public TabNavigationItem getNavItem() {
			return navItem;
		}

		public void setNavItem(TabNavigationItem navItem) {
			this.navItem = navItem;
		}
	}
	
	/**
	 * Serves each Tab's stored fragment instance as its page; the tab list is created on first
	 * access and shared through getTabs.
	 */
	private class TabNavigationPagerAdapter extends FragmentStatePagerAdapter {
		
		private List<Tab> tabs;
		
		public TabNavigationPagerAdapter(FragmentManager fm) {super(fm);}
		
		public List<Tab> getTabs(){
			if(tabs == null){
				tabs = new ArrayList<Tab>();
			}
			return tabs;
		}

		@Override
		public Fragment getItem(int position) {
			return tabs.get(position).getFragment();
		}

		@Override
		public int getCount() {
			return getTabs().size();
		}
	}
	
	public List<Tab> getTabs(){
		return pagerAdapter.getTabs();
	}
	
	/**
	 * Does nothing when index equals currentIndex. Otherwise every other tab whose fragment
	 * reports itself active gets onNavigatedFrom, and the old button is turned off before the new
	 * one is turned on.
	 */
	public void navigateToIndex(int index){
		if(this.currentIndex != index){
			// Turn off fragments connected to navigation
			for(int ctr = 0; ctr < pagerAdapter.getTabs().size(); ctr++){
				if(ctr != index){
					if(pagerAdapter.getTabs().get(ctr).getFragment().isActiveFragment()){
						pagerAdapter.getTabs().get(ctr).getFragment().onNavigatedFrom();
					}
				}
			}
			
			if(currentIndex >= 0){
				pagerAdapter.getTabs().get(currentIndex).getNavItem().setActive(false);
			}
			pagerAdapter.getTabs().get(index).getNavItem().setActive(true);
			
			// currentIndex is updated before setCurrentItem, so if the pager reports the change
			// back through onPageSelected, the nested navigateToIndex sees a matching index and
			// returns at once.
			setCurrentIndex(index);
			viewPager.setCurrentItem(index, true);
			
			if(pagerAdapter.getTabs().get(index).getFragment().getBaseActivity() != null){
				pagerAdapter.getTabs().get(index).getFragment().onNavigatedTo();
			}
		}
	}
	
	/**
	 * index must lie between 0 and the current tab count, or List.add throws. Weight 1 gives each
	 * button an equal share of the container's spare space, and a click navigates to the page
	 * index stored on the button.
	 */
	public void addTab(int index, String labelText, String unicodeIcon, NavigationFragment fragment){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT,
			1);
		final TabNavigationItem navItem = new TabNavigationItem(getContext());
		navItem.setLayoutParams(layoutParams);
		navItem.setLabel(labelText);
		navItem.setIcon(unicodeIcon);
		navItem.setPageIndex(index);
		navItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToIndex(navItem.getPageIndex());
			}
		});
		pagerAdapter.getTabs().add(index, new Tab(navItem, fragment));
		navItemsContainer.addView(navItem);
		// The adapter is notified before navigating so that the pager knows the new page count
		// when setCurrentItem runs.
		pagerAdapter.notifyDataSetChanged();
		navigateToIndex(navItem.getPageIndex());
	}
	
	/**
	 * The button fills the container's height and gets its own backgrounds and colors; these show
	 * once navigateToIndex activates it.
	 */
	public void addTab(int index, String labelText, String unicodeIcon, NavigationFragment fragment, 
			Drawable activeBackground, Drawable normalBackground, int activeColor, int normalColor){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT,
			1);
		final TabNavigationItem navItem = new TabNavigationItem(getContext());
		navItem.setLayoutParams(layoutParams);
		navItem.setLabel(labelText);
		navItem.setIcon(unicodeIcon);
		navItem.setPageIndex(index);
		navItem.setActiveBackground(activeBackground);
		navItem.setNormalBackground(normalBackground);
		navItem.setActiveColor(activeColor);
		navItem.setNormalColor(normalColor);
		navItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToIndex(navItem.getPageIndex());
			}
		});
		pagerAdapter.getTabs().add(index, new Tab(navItem, fragment));
		navItemsContainer.addView(navItem);
		pagerAdapter.notifyDataSetChanged();
		navigateToIndex(navItem.getPageIndex());
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public BaseActivity getActivity() {
		return activity;
	}

	/**
	 * Must precede addTab and getTabs: it attaches a fresh adapter, with an empty tab list, built
	 * on the activity's support fragment manager.
	 */
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
		pagerAdapter = new TabNavigationPagerAdapter(activity.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}

	public boolean isAutoShownavigationItemsOnNavigate() {
		return autoShownavigationItemsOnNavigate;
	}

	public void setAutoShownavigationItemsOnNavigate(
			boolean autoShownavigationItemsOnNavigate) {
		this.autoShownavigationItemsOnNavigate = autoShownavigationItemsOnNavigate;
	}
	
}
