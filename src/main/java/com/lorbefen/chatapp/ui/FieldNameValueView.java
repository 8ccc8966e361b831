/*
 * A labelled row that shows a field name, its value, an edit button and a divider line, all
 * inflated from one layout. Values come from XML attributes when the view is inflated with them,
 * or from the setters later; the edit button is hidden unless editable is set.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;

public class FieldNameValueView extends LinearLayout {

    private TextView txtFieldName;
    private TextView txtFieldValue;
    private TextView btnEditValue;
    private View horizontalLine;

    public FieldNameValueView(Context context) {
        super(context);
        initView();
    }

    /**
     * Only this constructor reads XML attributes; the one-argument constructor leaves whatever the
     * inflated layout provides.
     */
    public FieldNameValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FieldNameValueView, 0, 0);
        // A failure while applying an attribute is printed and the remaining attributes are
        // skipped, while recycle in finally still releases the TypedArray.
        try {
            setFieldName(a.getString(R.styleable.FieldNameValueView_name));
            setFieldValue(a.getString(R.styleable.FieldNameValueView_value));
            // Missing attributes default to not editable and to the fixed colour constant for the
            // line.
            setEditable(a.getBoolean(R.styleable.FieldNameValueView_editable, false));
            horizontalLine.setBackgroundColor(a.getColor(R.styleable.FieldNameValueView_lineColor, 0xff33b5e5));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    public void initView(){
        View.inflate(getContext(), R.layout.view_field_name_value, FieldNameValueView.this);
        txtFieldName = (TextView)findViewById(R.id.txtFieldName);
        txtFieldValue = (TextView)findViewById(R.id.txtFieldValue);
        btnEditValue = (TextView)findViewById(R.id.btnEditValue);
        horizontalLine = findViewById(R.id.horizontalLine);
    }

    public void setBtnEditValueOnClickListener(OnClickListener onClickListener){
        btnEditValue.setOnClickListener(onClickListener);
    }

    public void setFieldName(String fieldName){
        txtFieldName.setText(fieldName);
    }

    public void setFieldValue(String fieldValue){
        txtFieldValue.setText(fieldValue);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden edit button takes no space in the row.
     */
    public void setEditable(boolean editable){
        btnEditValue.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public TextView getEditButton(){
        return btnEditValue;
    }
}
