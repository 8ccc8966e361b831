/*
 * List adapter that shows the users who liked a moment, each row with an avatar and username. The
 * fragment replaces the contents through setLikesList, which copies the given list and keeps its
 * order, unlike the comments adapter, which reverses it. getView recycles rows through a
 * ViewHolder, and a single listener shared by all avatars forwards taps to the fragment's onClick,
 * with the username set as a tag on the tapped view.
 */
package com.lorbefen.chatapp.moment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.model.MomentLike;
import com.lorbefen.chatapp.model.MomentLikesList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

public class MomentLikesAdapter extends BaseAdapter {

    private MomentLikesList likes;
    private BaseMomentsFragment fragment;
    private View.OnClickListener onClickListener;

    public MomentLikesAdapter(BaseMomentsFragment fragment) {
        this.fragment = fragment;

        likes = new MomentLikesList();
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClick(v);
            }
        };
    }

    /**
     * Clears and copies the given likes in their given order; the adapter does not notify
     * observers itself.
     */
    public void setLikesList(MomentLikesList likesList) {
        this.likes.clear();
        this.likes.addAll(likesList);
    }

    @Override
    public int getCount() {
        return likes.size();
    }

    @Override
    public Object getItem(int position) {
        return likes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        MomentLike like = (MomentLike) getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // A new row is inflated only when no recycled view is offered, and its views are
            // cached in the row's tag.
            convertView = View.inflate(fragment.getActivity().getApplicationContext(), R.layout.row_moment_like, null);
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            viewHolder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.txtUsername.setText(like.getUsername());
        // Clearing first stops a recycled row from showing an earlier user's avatar; with no photo
        // the avatar stays empty.
        viewHolder.imgAvatar.setImageDrawable(null);
        // Tagging the avatar with the username lets the fragment's onClick get the liker from the
        // clicked view.
        viewHolder.imgAvatar.setTag(R.string.tag_username, like.getUsername());
        viewHolder.imgAvatar.setOnClickListener(onClickListener);
        if (like.getPhoto() != null && like.getPhoto().isEmpty() == false) {
            Ion.with(viewHolder.imgAvatar)
                    .load(Service.MediaService.generateImageUrl(like.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView imgAvatar;
        private TextView txtUsername;
    }
}
