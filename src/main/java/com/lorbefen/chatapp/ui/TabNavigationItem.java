/*
 * A tab button that shows an icon and a label, plus a notification badge that can be shown and
 * hidden. The active flag picks which background and text color apply. updateState applies them
 * and runs only from setActive or at the end of the XML constructor, so new backgrounds or colors
 * stay hidden until setActive is next called.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;

public class TabNavigationItem extends LinearLayout {

	private boolean active;
	private TextView txtLabel;
	private TextView txtNotification;
	private TextView txtIcon;
	private int pageIndex;
	
	/**
	 * These are ARGB ints; an item built in code keeps them at 0, fully transparent, until
	 * setActiveColor or setNormalColor is called.
	 */
	private int activeColor;
	private int normalColor;
	
	private Drawable activeBackground;
	private Drawable normalBackground;
	
	public TabNavigationItem(Context context) {
		super(context);
		initView();
	}
	
	public TabNavigationItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TabNavigationItem, 0, 0);
        try {
        	pageIndex           = a.getInt(R.styleable.TabNavigationItem_pageIndex, 0);
        	setLabel(a.getString(R.styleable.TabNavigationItem_label));
        	setIcon(a.getString(R.styleable.TabNavigationItem_tabIcon));
        	// setActive paints the state before the drawables and colors below are read, so
        	// updateState runs again once they are set.
        	setActive(a.getBoolean(R.styleable.TabNavigationItem_active, false));
        	activeBackground    = a.getDrawable(R.styleable.TabNavigationItem_activeBackground);
        	normalBackground    = a.getDrawable(R.styleable.TabNavigationItem_normalBackground);
        	// The active color defaults to opaque white and the normal color to opaque black.
        	activeColor         = a.getColor(R.styleable.TabNavigationItem_activeColor, 0xFFFFFFFF);
        	normalColor         = a.getColor(R.styleable.TabNavigationItem_normalColor, 0xFF000000);
        	updateState();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            a.recycle();
        }
	}
	
	private void initView() {
		inflate(getContext(), R.layout.tab_navigation_item, this);
		
		this.txtLabel        = (TextView)findViewById(R.id.txtNavLabel);
		this.txtIcon         = (TextView)findViewById(R.id.txtNavIcon);
		this.txtNotification = (TextView)findViewById(R.id.txtNotification);
	}
	
	public void showNotificationText(String notificationText){
		txtNotification.setText(notificationText);
		txtNotification.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only hides the badge; its text is kept until the next showNotificationText.
	 */
	public void clearNotification(){
		txtNotification.setVisibility(View.GONE);
	}
	
	public void setActiveBackground(Drawable activeBackground) {
		this.activeBackground = activeBackground;
	}

	public void setNormalBackground(Drawable normalBackground) {
		this.normalBackground = normalBackground;
	}

	public void setActiveColor(int activeColor) {
		this.activeColor = activeColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}
	
	private void updateState() {
		setBackgroundDrawable(isActive() ? activeBackground : normalBackground);
		txtIcon.setTextColor(isActive() ? activeColor : normalColor);
		txtLabel.setTextColor(isActive() ? activeColor : normalColor);
	}
	
	public String getLabel() {
		return this.txtLabel.getText().toString();
	}
	
	public void setLabel(String label) {
		this.txtLabel.setText(label);
	}
	
	public String getIcon() {
		return this.txtIcon.getText().toString();
	}
	
	public void setIcon(String unicode) {
		this.txtIcon.setText(unicode);
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		updateState();
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}
	
	public int getPageIndex() {
		return this.pageIndex;
	}
}
