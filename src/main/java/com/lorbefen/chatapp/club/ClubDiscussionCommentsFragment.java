/*
 * Shows, pages through and adds to the messages of one club discussion. setChat must run before
 * getMessages, because it creates the MessagesFeed that getMessages uses and fills the adapter
 * with any messages the chat already carries. getMessages(true) resets the feed and replaces the
 * list. getMessages(false) runs when the adapter reports its end was reached and appends the next
 * page, but only if the previous page returned at least one message. Each successful load writes
 * the chat into the "club_chats.json" cache and sends a read notice. sendMessage shows the message
 * at once, then reloads from the start when the server accepts it.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.DefaultFutureCallBack;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.chat.MessagesAdapter;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.model.MessagesList;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

import java.util.Collections;

public class ClubDiscussionCommentsFragment extends BaseFragment {
    private Chat chat;
    private TextView txtDiscussionTopic;
    private ListView lstMessages;
    private MessagesAdapter messagesAdapter;
    private ClubChatInput clubChatInput;

    private ChatsCache chatsCache;

    private Feed.MessagesFeed messagesFeed;
    /**
     * Size of the most recently fetched page. It starts at 0, so paging stays off until a load
     * returns messages, and it stops again once a page comes back empty.
     */
    private int addedMessagesCount;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_discussion_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtDiscussionTopic = (TextView) getView().findViewById(R.id.txtLastMessage);
        lstMessages = (ListView) getView().findViewById(R.id.lstMessages);
        messagesAdapter = new MessagesAdapter(this);
        lstMessages.setAdapter(messagesAdapter);
        // Built with 50, the same number setChat passes to the MessagesFeed.
        messagesAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                if (addedMessagesCount > 0)
                    getMessages(false);
            }
        });

        chatsCache = new ChatsCache(getActivity().getApplicationContext(), "club_chats.json");

        clubChatInput = (ClubChatInput) getView().findViewById(R.id.viewClubChatInput);
        clubChatInput.setOnClubChatInputListener(ClubDiscussionCommentsFragment.this, new ClubChatInput.OnClubChatInputListener() {
            @Override
            public void onSendMessage(String message) {
                // The text is read from the input field, not from the callback argument. An empty
                // field sends nothing and records no analytics event.
                String _message = clubChatInput.getText();
                if (!_message.isEmpty()) {
                    sendMessage(_message);

                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Clubs", "AddComment", null, null).build());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume: left button 1 goes back and left button 2 refreshes, both
        // handled in onClick; the right buttons are cleared.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);
        getBaseActivity().setTitle("Club Discussion Comments");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;
            case R.id.actionBtnLeft2:
                // The feed's current request is stopped before reloading from the first page with
                // the overlay shown.
                messagesFeed.cancel();
                showProgressOverlay("Retrieving Messages...");
                getMessages(true);
                break;

            case R.id.imgAvatar:
                // Rows without a username tag open nothing and record no event.
                Object usernameObj = v.getTag(R.string.tag_username);
                if (usernameObj != null) {
                    Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String) usernameObj);
                    getBaseActivity().startActivity(i, true);
                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Clubs", "UserProfile", null, null).build());
                }
                break;
        }
    }

    /**
     * reset=true restarts the feed and, once the response arrives, replaces the list and the
     * chat's messages. reset=false adds the next page to both.
     */
    public void getMessages(final boolean reset) {
        if (reset) {
            messagesFeed.reset();
        }

        // A chat id of 0 means the chat does not exist on the server yet (sendMessage fills the id
        // in), so nothing is requested.
        if (getChat().getChatId() > 0) {
            // The overlay appears only for an empty list, so loading a further page does not cover
            // messages already shown.
            if (messagesAdapter.getMessagesList().size() == 0)
                showProgressOverlay("Retrieving Messages...");

            messagesFeed.setChatId(getChat().getChatId());
            messagesFeed.getFeed(new CustomFutureCallBack() {
                @Override
                public void onSuccess(String result) {


                    MessagesList messagesList = JsonPath.compile("$..messages.result").read(result, MessagesList.class);
                    addedMessagesCount = messagesList.size();

                    // Clearing happens only once the response arrives, so the old messages stay
                    // visible while the request is pending and survive a failed reload.
                    if (reset) {
                        getChat().clearMessages();
                        messagesAdapter.clear();
                    }
                    messagesAdapter.append(messagesList);
                    messagesAdapter.notifyDataSetChanged();

                    // Only a reset jumps to the last row; a paged load leaves the scroll position
                    // alone.
                    if (reset)
                        lstMessages.setSelection(lstMessages.getCount() - 1);

                    // The chat gets the same page, so cacheMessages stores everything loaded so
                    // far.
                    getChat().addMessages(messagesList);

                    cacheMessages();


                    // Every successful load, including each paged one, sends a read notice for
                    // this chat.
                    if (chat.getChatId() > 0) {
                        Service.ReadChatService readChatService = new Service.ReadChatService(getBaseActivity(), chat.getChatId());
                        readChatService.execute(new DefaultFutureCallBack());
                    }

                }

                @Override
                public void onFail(String message) {
                    Toast.makeText(ClubDiscussionCommentsFragment.this.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPostExecute() {
                    // Runs after success and after failure, so the overlay is removed either way.
                    hideProgressOverlay();
                }
            });
        }
    }

    private void showKeyboard() {
        getBaseActivity().showKeyboard(getClubChatInput().getTxtMessage());
    }

    private void hideKeyboard() {
        getBaseActivity().hideKeyboard(getClubChatInput().getTxtMessage().getWindowToken());
    }

    public void sendMessage(final String message) {
        hideKeyboard();

        // A local placeholder is shown straight away with the sending status, before the server
        // has answered.
        final Message toSend = new Message();
        toSend.setUser(ChatApp.getApp().getCurrentUser());
        toSend.setMine(true);
        // status 1: sending
        toSend.setStatus(1);
        toSend.setMessage(message);
        messagesAdapter.append(toSend);
        messagesAdapter.notifyDataSetChanged();
        lstMessages.setSelection(lstMessages.getCount() - 1);

        CustomFutureCallBack customFutureCallBack = new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                Message responseMessage = JsonPath.compile("$.data.message").read(result, Message.class);
                getChat().setLastMessage(responseMessage);
                // For a chat not yet on the server, the id returned with the message is adopted
                // and the chat is added to the cache. Without this, the getMessages call below
                // would skip the request, since it needs an id above 0.
                if (getChat().getChatId() == 0) {
                    getChat().setChatId(responseMessage.getChatId());
                    chatsCache.addChat(getChat());
                }
                // The input is cleared only on success, so the text of a failed send stays in the
                // field.
                clubChatInput.clearText();
                // The reset reload replaces the local placeholder with the server's list.
                getMessages(true);
            }

            @Override
            public void onFail(String message) {
                // status 2: failed
                toSend.setStatus(2);
                messagesAdapter.notifyDataSetChanged();
                Toast.makeText(ClubDiscussionCommentsFragment.this.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
            }
        };

        Service.SendMessageService sendMessageService = new Service.SendMessageService(getBaseActivity(), toSend.getMessage(), null, getChat().getChatId());
        sendMessageService.execute(customFutureCallBack);
    }

    /**
     * Replaces the first cached chat whose id matches and saves. If none matches, nothing is
     * written, so a chat enters the cache only through addChat.
     */
    private void cacheMessages() {
        for (int i = 0; i < chatsCache.getCacheChats().size(); i++) {
            if (chatsCache.getCacheChats().get(i).getChatId() == getChat().getChatId()) {
                chatsCache.getCacheChats().set(i, getChat());
                chatsCache.save();
                break;
            }
        }
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;

        // A new feed is made on every setChat using the chat's current id; getMessages sets the id
        // again before each request.
        messagesFeed = new Feed.MessagesFeed(getBaseActivity(), 50, getChat().getChatId());

        if (chat.getMessages() != null) {
            // Reversal happens in place on the chat's own list, so the chat object's message order
            // changes as well.
            Collections.reverse(chat.getMessages());
            messagesAdapter.setMessagesList(chat.getMessages());
            messagesAdapter.notifyDataSetChanged();

            lstMessages.setSelection(lstMessages.getCount() - 1);
        }

        // The topic is set even when the chat carries no messages.
        txtDiscussionTopic.setText(chat.getSubject());
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public ClubChatInput getClubChatInput() {
        return clubChatInput;
    }

    public void setClubChatInput(ClubChatInput clubChatInput) {
        this.clubChatInput = clubChatInput;
    }
}
