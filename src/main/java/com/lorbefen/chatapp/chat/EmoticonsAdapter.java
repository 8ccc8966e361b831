/*
 * Shows a sorted set of emoticon buttons followed by one backspace button, all wired to a
 * ChatInput. At construction the keys of the UIConstants emoticon map are copied and sorted
 * alphabetically. Positions below the key count show that key's drawable, and the position just
 * past the last key is the backspace button. An emoticon click appends its key to the chat input
 * and sends a "Chats"/"SendEmoticon" analytics event. A backspace click calls backspace on the
 * chat input.
 */
package com.lorbefen.chatapp.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.lorbefen.chatapp.ui.ChatInput;
import com.lorbefen.chatapp.ui.UIConstants;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.guiang.chatapp.indonesia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmoticonsAdapter extends BaseAdapter {
	private ChatInput chatInput;
	private List<String> emoticonsKeys = null;
	
	public EmoticonsAdapter(ChatInput chatInput) {
		// The chat input must be set first, because the next line reads its context to load the
		// emoticon map.
		setChatInput(chatInput);
		emoticonsKeys = new ArrayList<String>(UIConstants.getEmoticonsMap(getChatInput().getContext()).keySet());
        // Sorting fixes the order of the grid; without it the order would follow the map's key-set
        // iteration.
        Collections.sort(emoticonsKeys);
	}
	
	public List<String> getEmoticonKeys() {
		return emoticonsKeys;
	}
	
	@Override
    public int getItemViewType(int position) {
		// For example, with 3 keys, positions 0 to 2 are emoticons and position 3 is backspace.
		return position < emoticonsKeys.size() ? TYPE_EMOTICON : TYPE_BACKSPACE;
    }
    private static final int TYPE_EMOTICON = 0;
    private static final int TYPE_BACKSPACE  = 1;
    private static final int TYPE_MAX_COUNT = 2;
    public static int getTypeMaxCount() {
    		return TYPE_MAX_COUNT;
    }

	@Override
	public int getCount() {
		// With 3 keys this returns 4, and the last index is the backspace slot.
		return emoticonsKeys.size() + 1; // extra is for backspace button
	}

	@Override
	public Object getItem(int position) {
		return emoticonsKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, and convertView is not used.
		View v = LayoutInflater.from(getChatInput().getContext()).inflate(R.layout.view_emoticon, null);
		ImageButton btn = (ImageButton) v.findViewById(R.id.btnEmoticon);
		
		if (getItemViewType(position) == TYPE_EMOTICON) {
			btn.setImageDrawable(UIConstants.getEmoticonsMap(getChatInput().getContext()).get(emoticonsKeys.get(position)));
			// The tag holds the emoticon key; the backspace button's tag is cleared to null.
			btn.setTag(emoticonsKeys.get(position));
	        btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            		// The final position captured here selects the key when the button is
	            		// clicked.
	            		getChatInput().appendEmoticon(emoticonsKeys.get(position));
	            		
	        			EasyTracker easyTracker = EasyTracker.getInstance(getChatInput().getFragment().getBaseActivity());
	                    easyTracker.send(MapBuilder.createEvent("Chats", "SendEmoticon", null, null).build());
	            }
	        });
		}
		else {
			btn.setImageResource(android.R.drawable.ic_input_delete);
			btn.setTag(null);
	        btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            		getChatInput().backspace();
	            }
	        });
		}
		return v;
	}

	public ChatInput getChatInput() {
		return chatInput;
	}

	public void setChatInput(ChatInput chatInput) {
		this.chatInput = chatInput;
	}

}
