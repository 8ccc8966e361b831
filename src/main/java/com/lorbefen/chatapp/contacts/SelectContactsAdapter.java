/*
 * Draws each contact as a grid tile with its username, profile image and a check overlay that
 * appears while the user is in a selection list. The owner replaces that list through
 * setSelectedContacts, so several adapters can share one selection. Views are recycled through a
 * ViewHolder kept in the view tag. Binding the last item notifies the end-reached listeners with
 * the item count, which is how the next page of contacts gets requested.
 */
package com.lorbefen.chatapp.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

public class SelectContactsAdapter extends ContactsAdapter {

    private UsersList selectedContacts;

    public SelectContactsAdapter(BaseActivity context){
        super(context);

        // Starts with its own empty list so hasUser works before an owner supplies a shared one.
        setSelectedContacts(new UsersList());
    }

    @Override
    public View getItemView(int sectionIndex, int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflates and looks up the child views only for a new view; recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.box_freeflow_with_check, parent, false);
            holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtSubtitleCenter = (TextView) convertView.findViewById(R.id.txtSubtitleCenter);
            holder.txtSubtitleRight = (TextView) convertView.findViewById(R.id.txtSubtitleRight);
            holder.txtSubtitleLeft = (TextView) convertView.findViewById(R.id.txtSubtitleLeft);
            holder.chkOverlay = (TextView) convertView.findViewById(R.id.chkOverlay);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Background colors repeat by position; with 13 colors, positions 0, 13 and 26 share one.
        int idx = position % (colors.length);
        convertView.setBackgroundColor(colors[idx]);

        // A recycled tile may still show the previous user's photo, subtitles or check, so all of
        // them are reset first. A user without a photo keeps an empty image.
        holder.imgPic.setImageDrawable(null);
        holder.txtSubtitleRight.setVisibility(View.GONE);
        holder.txtSubtitleLeft.setVisibility(View.GONE);
        holder.chkOverlay.setVisibility(View.GONE);

        // With an empty section the tile stays blank apart from its background colour.
        if (getSection().getData().size() > 0){
            User user = (User)(getSection().getData().get(position));

            holder.txtTitle.setText(user.getUsername());
            holder.txtSubtitleCenter.setText(user.getUsername());

            // The overlay is decided only at bind time, so a change to the selection appears only
            // after the tile is bound again.
            if (selectedContacts.hasUser(user))
                holder.chkOverlay.setVisibility(View.VISIBLE);

            if (user.getProfPhoto() != null) {
                String imageUrl = Service.MediaService.generateImageUrl(user.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
                Ion.with(holder.imgPic).load(imageUrl);
            }

            // With 50 users loaded, binding position 49 passes 50 to every listener. This happens
            // each time the last tile is bound, not just the first time.
            if (position == (getSection().getData().size() - 1)){
                for (OnEndReachedListener listener : getOnScrollEndListenerList())
                    listener.fire(getSection().getData().size());
            }
        }

        return convertView;
    }

    /**
     * Caches the child views of one tile; chkOverlay is a TextView used as the check mark.
     */
    private class ViewHolder {
        ImageView imgPic;

        TextView txtTitle;
        TextView txtSubtitleCenter;
        TextView txtSubtitleRight;
        TextView txtSubtitleLeft;

        TextView chkOverlay;
    }


    public UsersList getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(UsersList selectedContacts) {
        this.selectedContacts = selectedContacts;
    }
}
