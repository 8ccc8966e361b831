/*
 * Binds a list of Chat objects to list rows. Each row shows an unread badge, a participant-count
 * icon with names, a preview of the last message, a formatted timestamp and an avatar of a user
 * from the chat. Avatar taps go to the owning fragment's onClick, with the avatar user's username
 * stored under tag_username. When the last row is bound, every registered OnEndReachedListener
 * receives the current chat count so the caller can load more and append. The data methods swap or
 * extend the list without notifying the view; callers refresh it themselves.
 */
package com.lorbefen.chatapp.chat;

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
import com.lorbefen.chatapp.ui.LorbeFenTextView;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class ChatsAdapter extends BaseAdapter {
    /**
     * Owning fragment, used for string resources, for the activity that inflation needs and as the
     * target of avatar clicks.
     */
    private BaseFragment context;
    private ChatsList chatsList;
    private ArrayList<OnEndReachedListener> onScrollEndListenerList;
    private View.OnClickListener onClickListener;

    public ChatsAdapter(final BaseFragment context) {
        this.context = context;
        this.chatsList = new ChatsList();

        // One listener is shared by every avatar; the fragment tells rows apart by the username
        // tag set in getView.
        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onClick(v);
            }
        };

        this.onScrollEndListenerList = new ArrayList<OnEndReachedListener>();
    }

    public void addOnEndReachedListener(OnEndReachedListener listener) {
        this.onScrollEndListenerList.add(listener);
    }

    public ChatsList getChatsList() {
        return chatsList;
    }

    /**
     * Adds the given chats to the end of the current list in place, while setChatsList replaces
     * the list reference and clear starts a new empty list.
     */
    public void append(ChatsList chatsList) {
        getChatsList().addAll(chatsList);
    }

    public void setChatsList(ChatsList chatsList) {
        this.chatsList = chatsList;
    }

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
        // Row ids are just positions, so they do not follow a chat when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The first inflation caches the child views in the row's tag, and recycled rows reuse
        // them. Every field is reset below because a recycled row still shows the previous chat.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context.getActivity().getApplicationContext()).inflate(R.layout.row_chat, parent, false);
            holder.imgAvatar = (ImageView)convertView.findViewById(R.id.imgAvatar);
            holder.txtLastMessage = (TextView)convertView.findViewById(R.id.txtLastMessage);
            holder.txtUsernames = (TextView)convertView.findViewById(R.id.txtUsernames);
            holder.txtUnread = (TextView)convertView.findViewById(R.id.txtUnread);
            holder.txtTimestamp = (TextView)convertView.findViewById(R.id.txtTimestamp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Chat chat = (Chat)getItem(position);
        User user = ChatApp.getApp().getCurrentUser();

        // The badge is hidden first so a recycled row does not keep an old count. Counts from 1 to
        // 99 show as the number, and 100 or more show as "99+"; for example, 42 gives "42" and 150
        // gives "99+".
        holder.txtUnread.setVisibility(View.INVISIBLE);
        int unread = Utils.getUnread(chat, user);
        if (unread > 0) {
            holder.txtUnread.setText(unread < 100 ? Integer.toString(unread) : "99+");
            holder.txtUnread.setVisibility(View.VISIBLE);
        }

        holder.txtUsernames.setText("");
        // Two participants choose the one-contact icon, three choose the two-contacts icon, and
        // any other count keeps the group icon.
        String participantsIcon = context.getString(R.string.icon_group);
        if (chat.getParticipants().size() == 2) {
            participantsIcon = context.getString(R.string.icon_one_contact);
        }
        if (chat.getParticipants().size() == 3) {
            participantsIcon = context.getString(R.string.icon_two_contacts);
        }
        holder.txtUsernames.setText(String.format("%s %s", participantsIcon, Utils.getUsernamesFromChat(user, chat)));

        // Media is checked as image, then audio, then video. Only plain text gets emoticon
        // formatting, which relies on the row layout using a LorbeFenTextView.
        if (chat.getLastMessage().hasImage()) {
            holder.txtLastMessage.setText("[image]");
        } else if (chat.getLastMessage().hasAudio()) {
            holder.txtLastMessage.setText("[audio]");
        } else if (chat.getLastMessage().hasVideo()) {
            holder.txtLastMessage.setText("[video]");
        } else {
            holder.txtLastMessage.setText(chat.getLastMessage().getMessage());
            ((LorbeFenTextView)holder.txtLastMessage).formatEmoticons();
        }
        holder.txtTimestamp.setText(String.format("%s %s", Utils.formatDate(chat.getLastMessage().getDateCreated()), context.getString(R.string.icon_clock)));

        // When no other user is found in the chat, the row falls back to the current user and
        // replaces the names line with "You".
        User u = Utils.getUserFromChat(user, chat);
        if (u == null) {
            u = user;
            holder.txtUsernames.setText(String.format("%s %s", context.getString(R.string.icon_one_contact), "You"));
        }

        // The old avatar is cleared before Ion loads, so a recycled row never shows the previous
        // chat's picture. A user without a profile photo leaves the avatar empty.
        holder.imgAvatar.setImageDrawable(null);
        holder.imgAvatar.setOnClickListener(onClickListener);
        holder.imgAvatar.setTag(R.string.tag_username, u.getUsername());
        if (u.getProfPhoto() != null) {
            String imageUrl = Service.MediaService.generateImageUrl(u.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
            System.out.print(imageUrl);
            Ion.with(holder.imgAvatar).load(imageUrl);
        }

        // Fires each time the last position is bound, so rebinding that row notifies the listeners
        // again with the same count.
        if (position == getCount() - 1) {
            for (OnEndReachedListener listener : this.onScrollEndListenerList){
                listener.fire(getChatsList().size());
            }
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imgAvatar;
        TextView txtLastMessage;
        TextView txtUsernames;
        TextView txtUnread;
        TextView txtTimestamp;

        public ViewHolder() {
        }
    }
}
