/*
 * Shows each participant as a contact row built on ContactsAdapter's section data, colour array
 * and end-reached listeners. getItemView reuses a ViewHolder when it can, tints the row by
 * position, and fills the title and subtitle with the username. It loads the profile photo with
 * Ion when one is set. Binding the last item fires the inherited listeners with the data size.
 */
package com.lorbefen.chatapp.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.contacts.ContactsAdapter;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.service.Service.MediaService;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

public class ParticipantsAdapter extends ContactsAdapter {

	public ParticipantsAdapter(BaseActivity context) {
		super(context);
	}
	
	@Override
	public View getItemView(int sectionIndex, final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.box_contact, parent, false);
            holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);
            convertView.setTag(holder);
        } 
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Colours cycle by position; with 3 colours, position 4 uses index 1.
        int idx = position % colors.length;
        convertView.setBackgroundColor(colors[idx]);
        
        // Recycled rows are reset so an old photo or subtitle does not carry over.
        holder.imgPic.setImageDrawable(null);
        holder.txtSubtitle.setVisibility(View.GONE);
        
        // With an empty section, only the reset above applies and the row's title text is left as
        // it was.
        if (getSection().getData().size() > 0) {
	        User user = (User) getSection().getData().get(position);
	        holder.txtTitle.setText(user.getUsername());
	        holder.txtSubtitle.setText(user.getUsername());
	        holder.txtSubtitle.setVisibility(View.VISIBLE);
	        
	        if (user.getProfPhoto() != null) {
	        		String imageUrl = MediaService.generateImageUrl(user.getProfPhoto(), MediaService.IMAGE_SIZE_PROFILE);
	        		Ion.with(holder.imgPic).load(imageUrl);
	        }
	        // Reaching the last item notifies each listener with the item count, for example 25
	        // for 25 participants.
	        if (position == getSection().getData().size() - 1) {
            	for (OnEndReachedListener onEndReachedListener : getOnScrollEndListenerList()) {
            		onEndReachedListener.fire(getSection().getData().size());
            	}
            }
        }
        
        return convertView;
	}
	
	private class ViewHolder {
    		ImageView imgPic;
    		TextView txtTitle, txtSubtitle;
    }
	
}
