/*
 * Static caches of UI resources, each built on the first call with that caller's context and
 * returned unchanged afterwards: two icon typefaces loaded from assets, and the emoticon drawables
 * used to render smiley codes in HTML text. The Html.ImageGetter resolves an image source such as
 * "[smiley01]" through the emoticon map, so both hand out the same Drawable objects.
 */
package com.lorbefen.chatapp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.guiang.chatapp.indonesia.R;

import java.util.HashMap;
import java.util.Map;

public class UIConstants {
	private static Typeface ionTypeface ;
	public static Typeface getIonTypeface(Context context) {
		if(ionTypeface == null){ 
			ionTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
		}
		return ionTypeface;
	}
	
	private static Typeface ionTypeface1;
	public static Typeface getIonTypeface1(Context context) {
		if(ionTypeface1 == null){ 
			ionTypeface1 = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons1.ttf");
		}
		return ionTypeface1;
	}

	private static Html.ImageGetter emoticonGetter;
	public static Html.ImageGetter getEmoticonGetter(final Context context){
		if(emoticonGetter == null){
			emoticonGetter = new Html.ImageGetter() {
				// The size is 26 density-independent pixels rounded to whole pixels: at density
				// 2.0, 26 × 2.0 + 0.5 = 52.5, truncated to 52; at density 1.5 it is 39.5,
				// truncated to 39.
				final float scale = context.getResources().getDisplayMetrics().density;
				int pixels = (int) (26 * scale + 0.5f);
				@Override
				public Drawable getDrawable(String source) {
					// Every occurrence of a code gets the same shared Drawable, sized again here
					// to the square computed above.
					Drawable d =  UIConstants.getEmoticonsMap(context).get(source);
					// unknown sources have no emoticon
					if(d != null) {
						d.setBounds(0, 0,pixels,pixels);
					}
					return d;
				}
			};
		}
		return emoticonGetter;
	}
	
	private static Map<String, Drawable> emoticonsMap;
	public static Map<String, Drawable> getEmoticonsMap(Context context) {
		// Keys are matched against the image source strings given to the getter; resources come
		// from the first caller's context only.
		if(emoticonsMap == null) {
			emoticonsMap = new HashMap<String, Drawable>();
			emoticonsMap.put("[smiley01]", context.getResources().getDrawable(R.drawable.smiley01));
			emoticonsMap.put("[smiley02]", context.getResources().getDrawable(R.drawable.smiley02));
			emoticonsMap.put("[smiley03]", context.getResources().getDrawable(R.drawable.smiley03));
			emoticonsMap.put("[smiley04]", context.getResources().getDrawable(R.drawable.smiley04));
			emoticonsMap.put("[smiley05]", context.getResources().getDrawable(R.drawable.smiley05));
			emoticonsMap.put("[smiley06]", context.getResources().getDrawable(R.drawable.smiley06));
			emoticonsMap.put("[smiley07]", context.getResources().getDrawable(R.drawable.smiley07));
			emoticonsMap.put("[smiley08]", context.getResources().getDrawable(R.drawable.smiley08));
			emoticonsMap.put("[smiley09]", context.getResources().getDrawable(R.drawable.smiley09));
			emoticonsMap.put("[smiley10]", context.getResources().getDrawable(R.drawable.smiley10));
			emoticonsMap.put("[smiley11]", context.getResources().getDrawable(R.drawable.smiley11));
			emoticonsMap.put("[smiley12]", context.getResources().getDrawable(R.drawable.smiley12));
			emoticonsMap.put("[smiley13]", context.getResources().getDrawable(R.drawable.smiley13));
			emoticonsMap.put("[smiley14]", context.getResources().getDrawable(R.drawable.smiley15));
			emoticonsMap.put("[smiley15]", context.getResources().getDrawable(R.drawable.smiley16));
			emoticonsMap.put("[smiley16]", context.getResources().getDrawable(R.drawable.smiley17));
			emoticonsMap.put("[smiley17]", context.getResources().getDrawable(R.drawable.smiley18));
			
			final float scale = context.getResources().getDisplayMetrics().density;
			int pixels = (int) (26 * scale + 0.5f);
			// Bounds are set here so that drawables taken straight from the map already have the
			// 26dp square size.
			for(Drawable d : emoticonsMap.values()) {
				d.setBounds(0,0, pixels, pixels);
			}
		}
		return emoticonsMap;
	}
}
