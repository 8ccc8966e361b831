/*
 * A row that pairs a key label and left icon with a material-design CheckBox, configured from the
 * KeyValueCheckbox styled attributes when inflated from XML. Tapping anywhere on the row flips the
 * box and then reports the new state to the stored OnCheckListener; the same listener is also
 * handed to the inner CheckBox.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.CheckBox;
import com.gc.materialdesign.views.CheckBox.OnCheckListener;
import com.guiang.chatapp.indonesia.R;

public class KeyValueCheckbox extends RelativeLayout {

	private TextView  txtKey;
	private TextView  txtIconLeft;
	private CheckBox chkValue;
	
	/**
	 * Kept so the row click handler can notify it; while it is null, row clicks toggle the box
	 * without any callback.
	 */
	private OnCheckListener onCheckListener;
	
	public KeyValueCheckbox(Context context) {
		super(context);
		initView();
	}
	
	public KeyValueCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KeyValueCheckbox, 0, 0);
        try {
        	setKey(a.getString(R.styleable.KeyValueCheckbox_key));
        	setIconLeft(a.getString(R.styleable.KeyValueCheckbox_iconLeft));
        	// The checked attribute defaults to false when absent.
        	setChecked(a.getBoolean(R.styleable.KeyValueCheckbox_checked, false));
        	setBackgroundDrawable(a.getDrawable(R.styleable.KeyValueCheckbox_rowBackground));
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            a.recycle();
        }
        
        // Only the XML constructor installs this handler, so rows built with the plain constructor
        // do not toggle on a row click.
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state is flipped before notifying, so the callback gets the new value: an
				// unchecked row becomes checked and the listener receives true.
				setChecked(!isChecked());
				if(getOnCheckListener() != null){
					getOnCheckListener().onCheck(isChecked());
				}
			}
		});
	}
	
	public void initView() {
		inflate(getContext(), R.layout.view_key_value_checkbox, this);
		this.txtKey       = (TextView)findViewById(R.id.txtKey);
		this.txtIconLeft  = (TextView)findViewById(R.id.txtIconLeft);
		this.chkValue     = (CheckBox)findViewById(R.id.chkValue);
	}
	
	public void setOnCheckListener(OnCheckListener onCheckListener){
		this.onCheckListener = onCheckListener;
		// The inner CheckBox gets the same listener that the row click handler reads back through
		// getOnCheckListener.
		this.chkValue.setOncheckListener(onCheckListener);
	}
	
	public OnCheckListener getOnCheckListener(){
		return this.onCheckListener;
	}
	
	public void setChecked(boolean checked) {
		chkValue.setChecked(checked);
	}
	
	public boolean isChecked() {
		return chkValue.isChecked();
	}
	
	public void setKey(String key) {
		this.txtKey.setText(key);
	}
	
	public void setIconLeft(String icon) {
		this.txtIconLeft.setText(icon);
	}
	
	public String getKey() {
		return txtKey.getText().toString();
	}
	
	public String getIconLeft() {
		return txtIconLeft.getText().toString();
	}
}
