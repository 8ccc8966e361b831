/*
 * Shows emoticon keys in the view's current text as inline images. formatEmoticons has to be
 * called again after every setText. It scans the text with EMOTICON, fetches each match's drawable
 * from the map UIConstants returns, and swaps in a spannable copy of the text.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that can show "[smileyNN]" keys as their emoticon images.
 */
public class LorbeFenTextView extends TextView {
    private static final Pattern EMOTICON = Pattern.compile("\\[smiley\\d+\\]");

    public LorbeFenTextView(Context context) {
        super(context);
    }

    public LorbeFenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorbeFenTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void formatEmoticons() {
        CharSequence text = getText();
        if (text == null || text.length() == 0) return;
        Map<String, Drawable> emoticons = UIConstants.getEmoticonsMap(getContext());
        SpannableString spannable = new SpannableString(text);
        Matcher m = EMOTICON.matcher(text);
        boolean found = false;
        // In "hi [smiley3]" the match runs from index 3 to 12, so one ImageSpan covers those nine
        // characters. A key missing from the map stays as plain text.
        while (m.find()) {
            Drawable d = emoticons.get(m.group());
            if (d != null) {
                spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        // The text is replaced only when at least one image was placed.
        if (found) setText(spannable);
    }
}
