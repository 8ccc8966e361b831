/*
 * A row view that inflates its own layout and shows four text fields: a key, a value, a left icon
 * and a right icon, each set and read as a plain string. The XML constructor fills them, and the
 * row background, from the KeyValueButton styled attributes.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;

public class KeyValueButton extends RelativeLayout {

	private TextView  txtKey;
	private TextView  txtValue;
	private TextView  txtIconLeft;
	private TextView  txtIconRight;
	
	public KeyValueButton(Context context) {
		super(context);
		initView();
	}
	
	public KeyValueButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeyValueButton, 0, 0);
        // A failure here is printed and swallowed, which leaves the remaining attributes
        // unapplied; the array is recycled in every case.
        try {
        	setKey(a.getString(R.styleable.KeyValueButton_key));
        	setValue(a.getString(R.styleable.KeyValueButton_value));
        	setIconLeft(a.getString(R.styleable.KeyValueButton_iconLeft));
        	setIconRight(a.getString(R.styleable.KeyValueButton_iconRight));
        	setBackgroundDrawable(a.getDrawable(R.styleable.KeyValueButton_rowBackground));
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            a.recycle();
        }
	}
	
	/**
	 * Inflates the layout into this view and caches the four text views; every setter and getter
	 * dereferences these fields, so this must run first in each constructor.
	 */
	public void initView() {
		inflate(getContext(), R.layout.view_key_value_button, this);
		this.txtKey       = (TextView)findViewById(R.id.txtKey);
		this.txtValue     = (TextView)findViewById(R.id.txtValue);
		this.txtIconLeft  = (TextView)findViewById(R.id.txtIconLeft);
		this.txtIconRight = (TextView)findViewById(R.id.txtIconRight);
	}
	
	public void setKey(String key) {
		this.txtKey.setText(key);
	}
	
	public void setValue(String value) {
		this.txtValue.setText(value);
	}
	
	public void setIconLeft(String icon) {
		this.txtIconLeft.setText(icon);
	}
	
	public void setIconRight(String icon) {
		this.txtIconRight.setText(icon);
	}
	
	/**
	 * The getters return the text currently shown, as a String, so they reflect whatever the last
	 * setter or the attributes put there.
	 */
	public String getKey() {
		return txtKey.getText().toString();
	}
	
	public String getValue() {
		return txtValue.getText().toString();
	}
	
	public String getIconLeft() {
		return txtIconLeft.getText().toString();
	}
	
	public String getIconRight() {
		return txtIconRight.getText().toString();
	}
}
