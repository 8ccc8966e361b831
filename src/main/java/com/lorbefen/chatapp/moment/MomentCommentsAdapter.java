/*
 * List adapter that shows a moment's comments as rows, each with an avatar, username, optional
 * timestamp and comment text. The owning fragment fills it through setCommentsList, which stores a
 * reversed copy, and getView binds one comment to a recycled row through a ViewHolder. One click
 * listener, built in the constructor, is shared by every avatar and forwards taps to the
 * fragment's onClick, with the commenter's username set as a tag on the tapped view.
 */
package com.lorbefen.chatapp.moment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.model.MomentComment;
import com.lorbefen.chatapp.model.MomentCommentsList;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.Collections;

/**
 * Adapter to serve a list of {@link com.lorbefen.chatapp.model.MomentComment}
 */
public class MomentCommentsAdapter extends BaseAdapter {

    /**
     * Owned copy of the comments in display order; replaced only by setCommentsList.
     */
    private MomentCommentsList comments;
    private BaseMomentsFragment fragment;
    private View.OnClickListener onClickListener;

    public MomentCommentsAdapter(BaseMomentsFragment fragment) {
        this.fragment = fragment;

        comments = new MomentCommentsList();
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClick(v);
            }
        };
    }

    /**
     * Copies the given list and then reverses it, so [a, b, c] is shown as c, b, a; later changes
     * to the argument do not reach the adapter, and observers are not notified here.
     */
    public void setCommentsList(MomentCommentsList commentsList) {
        comments.clear();
        comments.addAll(commentsList);
        Collections.reverse(comments);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across calls to setCommentsList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        MomentComment comment = (MomentComment) getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Rows are inflated with the application context and no parent, then their child views
            // are cached in a ViewHolder stored as the row tag.
            convertView = View.inflate(fragment.getActivity().getApplicationContext(), R.layout.row_moment_comment, null);
            viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            viewHolder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
            viewHolder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
            viewHolder.txtComment = (TextView) convertView.findViewById(R.id.txtComment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Hiding first keeps a recycled row from showing the previous comment's time when
        // formatDate returns null for this one.
        viewHolder.txtTimestamp.setVisibility(View.GONE);
        String timestamp = Utils.formatDate(comment.getDateCreated());
        if (timestamp != null) {
            viewHolder.txtTimestamp.setText(String.format("%s %s", timestamp, fragment.getActivity().getString(R.string.icon_clock)));
            viewHolder.txtTimestamp.setVisibility(View.VISIBLE);
        }
        viewHolder.txtUsername.setText(comment.getUsername());
        viewHolder.txtComment.setText(comment.getComment());
        // The avatar is cleared before any load, so a recycled row never shows the previous user's
        // picture; with a null or empty photo it stays blank.
        viewHolder.imgAvatar.setImageDrawable(null);
        // The username rides on the avatar under the tag_username key, so the shared listener's
        // view carries who was tapped.
        viewHolder.imgAvatar.setTag(R.string.tag_username, comment.getUsername());
        viewHolder.imgAvatar.setOnClickListener(onClickListener);
        if (comment.getPhoto() != null &&  comment.getPhoto().isEmpty() == false) {
            Ion.with(viewHolder.imgAvatar)
                    .load(Service.MediaService.generateImageUrl(comment.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView imgAvatar;
        private TextView txtUsername, txtTimestamp, txtComment;
    }
}
