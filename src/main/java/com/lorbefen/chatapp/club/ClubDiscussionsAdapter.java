/*
 * Adapter that supplies one row per club discussion chat to a list view. Each row shows the topic,
 * the last message's text, an unread badge, a sending, failed or timestamp label, and the avatar
 * of the last message's sender. A click on an avatar is forwarded to the owning fragment's
 * onClick, with the sender's username stored as a tag. Drawing the last row fires every registered
 * OnEndReachedListener with the current list size; that is how the owner learns to load more.
 */
package com.lorbefen.chatapp.club;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatsList;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ClubDiscussionsAdapter extends BaseAdapter {
    private BaseFragment context;
    private ChatsList chatsList;
    private View.OnClickListener onClickListener;
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;

    public ClubDiscussionsAdapter(final BaseFragment context) {
        this.context = context;
        this.chatsList = new ChatsList();
        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onClick(v);
            }
        };
        this.onScrollEndListenerList = new ArrayList<>();
    }

    public void addOnEndReachedListener(OnEndReachedListener onEndReachedListener) {
        onScrollEndListenerList.add(onEndReachedListener);
    }

    public ChatsList getChatsList() {
        return chatsList;
    }

    /**
     * The list form adds at the end, while the single-chat form below inserts at the front.
     */
    public void append(ChatsList _chatsList) {
        chatsList.addAll(_chatsList);
    }

    public void append(Chat chat) {
        chatsList.add(0, chat);
    }

    public void setChatsList(ChatsList chatsList) {
        this.chatsList = chatsList;
    }

    /**
     * A new list is assigned instead of emptying the old one, so a list obtained earlier from
     * getChatsList keeps its contents.
     */
    public void clear() {
        this.chatsList = new ChatsList();
    }

    @Override
    public int getCount() {
        return chatsList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows are inserted at the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row reuses the view references stored in its tag; only new rows inflate and
        // look them up.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context.getActivity().getApplicationContext()).inflate(R.layout.row_club_discussion, parent, false);
            holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            holder.txtDiscussionTopic = (TextView) convertView.findViewById(R.id.txtDiscussionTopic);
            holder.txtLastMessage = (TextView) convertView.findViewById(R.id.txtLastMessage);
            holder.txtUnread = (TextView) convertView.findViewById(R.id.txtUnread);
            holder.progressSending = convertView.findViewById(R.id.progressSending);
            holder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Chat chat = (Chat) getItem(position);
        User user = ChatApp.getApp().getCurrentUser();

        // The badge is hidden first because a recycled row may still show the previous chat's
        // count.
        holder.txtUnread.setVisibility(View.INVISIBLE);
        int unread = Utils.getUnread(chat, user);
        if (unread > 0) {
            // The count is capped for display: 5 shows "5", 99 shows "99" and 100 or more shows
            // "99+".
            holder.txtUnread.setText(unread < 100 ? Integer.toString(unread) : "99+");
            holder.txtUnread.setVisibility(View.VISIBLE);
        }

        holder.txtDiscussionTopic.setText(chat.getSubject());
        holder.txtLastMessage.setText(chat.getLastMessage().getMessage());

        // status 1: sending, status 2: failed
        if (chat.getLastMessage().getStatus() == 1) {
            holder.txtTimestamp.setText("Adding...");
            holder.progressSending.setVisibility(View.VISIBLE);
        } else if (chat.getLastMessage().getStatus() == 2) {
            holder.txtTimestamp.setText("FAILED");
            holder.progressSending.setVisibility(View.GONE);
        } else {
            // Any status other than 1 or 2 shows the formatted creation date followed by the clock
            // icon string.
            holder.txtTimestamp.setText(String.format("%s %s", Utils.formatDate(chat.getLastMessage().getDateCreated()), context.getString(R.string.icon_clock)));
            holder.progressSending.setVisibility(View.GONE);
        }

        // The sender is looked up by username among the chat's users; when none matches, the
        // current user's avatar and username are used.
        User u = Utils.getUserFromChat(chat.getLastMessage().getFromUsername(), chat);
        if (u == null)
            u = user;

        // The image is cleared first so a recycled row never keeps the previous chat's avatar,
        // even when this user has no photo.
        holder.imgAvatar.setImageDrawable(null);
        holder.imgAvatar.setOnClickListener(onClickListener);
        // The fragment's onClick reads this tag to decide which profile to open.
        holder.imgAvatar.setTag(R.string.tag_username, u.getUsername());
        if (u.getProfPhoto() != null) {
            String imageUrl = Service.MediaService.generateImageUrl(u.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
            System.out.print(imageUrl);
            Ion.with(holder.imgAvatar).load(imageUrl);
        }

        // With 20 chats, drawing position 19 fires each listener with 20; drawing any other
        // position fires nothing.
        if (position == getCount() - 1) {
            for (OnEndReachedListener onScrollEndListener : onScrollEndListenerList)
                onScrollEndListener.fire(getChatsList().size());
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imgAvatar;
        TextView txtDiscussionTopic;
        TextView txtLastMessage;
        TextView txtUnread;
        View progressSending;
        TextView txtTimestamp;
    }
}
