/*
 * Runs one chat conversation screen: a ListView backed by MessagesAdapter shows the messages, a
 * ChatInput collects text, images, audio and typing events, and service calls upload, send and
 * fetch. Outgoing text shows at once with status 1, while a file first gets a placeholder row, is
 * uploaded, and the upload result is passed to sendMessage as the file name. Each successful send
 * refreshes the whole list through getMessages(true), which also writes the chat into ChatsCache
 * and reports it read. A chat id of 0 marks a chat not yet on the server: sends then go through
 * NewChatService and the returned id is adopted. setChat needs onViewCreated to have run first,
 * since it uses the adapter and list.
 */
package com.lorbefen.chatapp.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.DefaultFutureCallBack;
import com.lorbefen.chatapp.base.DefaultMediaContainer;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.model.MessagesList;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.preferences.ContactsCache;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.ChatInput;
import com.lorbefen.chatapp.ui.ImageViewerActivity;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.lorbefen.chatapp.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class ChatDetailsFragment extends BaseFragment {

    /**
     * Request codes compared in onActivityResult; REQUEST_CHAT_PARTICIPANTS is also passed when
     * opening ChatParticipantsActivity.
     */
    public static final int REQUEST_CHAT_PARTICIPANTS = 400;
    public static final int REQUEST_CHAT_DRAW = 401;
    public static final int REQUEST_SHARE_LOCATION = 402;
    public static final int REQUEST_VIDEO_CAPTURE = 403;

    private ListView lstMessages;
    private MessagesAdapter messagesAdapter;
    private Chat chat;
    /**
     * Built in setChat from the chat's id; getMessages can reset it and sets its chat id again
     * before each fetch, so a chat that gets its id after creation still loads.
     */
    private Feed.MessagesFeed messagesFeed;
    /**
     * Size of the last fetched batch; once a fetch returns 0 messages, reaching the list end no
     * longer requests more.
     */
    private int addedMessagesCount;
    private ChatInput chatInput;
    private ChatsCache chatsCache;
    /**
     * Holds the clip being played; the completion listener sets it back to null, and onPause stops
     * it.
     */
    private DefaultMediaContainer audioContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lstMessages = (ListView) getView().findViewById(R.id.lstMessages);
        messagesAdapter = new MessagesAdapter(this);
        lstMessages.setAdapter(messagesAdapter);

        // Loads the next batch without reset when the adapter reports the end, but only while the
        // previous fetch added at least one message.
        messagesAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                if (addedMessagesCount > 0) {
                    getMessages(false);
                }
            }
        });

        // The same "chats.json" cache receives a newly created chat in sendMessage and updated
        // messages in cacheMessages.
        chatsCache = new ChatsCache(getActivity().getApplicationContext(), "chats.json");

        chatInput = (ChatInput) getView().findViewById(R.id.viewChatInput);

        chatInput.setOnChatInputListener(this, new ChatInput.OnChatInputListener() {

            @Override
            public void onSendMessage(String message) {
                // The text is read from the input itself rather than from the callback argument,
                // and empty text sends nothing.
                String text = chatInput.getText();
                if (!text.isEmpty()) {
                    sendMessage(text, null, null);
                }
            }

            @Override
            public void onImageSelected(ImageFileWrapper imageWrapper) {
                // The more panel is closed before sending so the list with the new placeholder row
                // is visible.
                chatInput.closeMore();
                sendImageMessage(imageWrapper);

                EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                tracker.send(MapBuilder.createEvent("Chats", "SendImage", null, null).build());
            }

            @Override
            public void onAudioRecordCompleted(File audioFile) {
                sendAudioMessage(audioFile);
            }

            @Override
            public void sendStartTyping() {
                // Typing notices need a server chat id, so a chat not created yet (id 0) sends
                // none; a failure only shows a toast.
                if (getChat().getChatId() != 0) {
                    Service.SendStartTypingService sendStartTypingService = new Service.SendStartTypingService(getBaseActivity(), getChat().getChatId());
                    sendStartTypingService.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPostExecute() {
                        }
                    });
                }
            }

            @Override
            public void sendStopTyping() {
                // Same rule as sendStartTyping: nothing is sent for chat id 0.
                if (getChat().getChatId() != 0) {
                    Service.SendStopTypingService sendStopTypingService = new Service.SendStopTypingService(getBaseActivity(), getChat().getChatId());
                    sendStopTypingService.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPostExecute() {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back icon on the left and group icon on the right; onClick maps actionBtnLeft1 and
        // actionBtnRight2 to them.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(getString(R.string.icon_group));
        // The title is built from the chat's participants, so setChat must have run before this
        // fragment resumes.
        getBaseActivity().setTitle(Utils.getUsernamesFromChat(ChatApp.getApp().getCurrentUser(), chat));

        // Without a microphone the audio recording control is disabled.
        if (!Utils.systemHasFeature(getActivity(), PackageManager.FEATURE_MICROPHONE)) {
            chatInput.disableAudio();
        }
    }

    @Override
    public void onPause() {
        // Playback and the input's own work are stopped whenever the screen leaves the foreground.
        if (audioContainer != null) {
            audioContainer.stop();
        }
        chatInput.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Row views carry their data in tags: avatars hold tag_username, and content views hold
        // tag_audio or tag_image.
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;

            case R.id.actionBtnRight2:
                Intent i = new Intent(getActivity().getApplicationContext(), ChatParticipantsActivity.class);
                i.putExtra("chat", new Gson().toJson(getChat()));
                // The participants screen may return an updated chat as JSON, which
                // onActivityResult passes to setChat.
                getBaseActivity().startActivityForResult(i, REQUEST_CHAT_PARTICIPANTS, true);
                break;

            case R.id.imgAvatar:
                Object usernameObj = v.getTag(R.string.tag_username);
                if (usernameObj != null) {
                    i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String) usernameObj);
                    getBaseActivity().startActivity(i, true);

                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Chats", "UserProfile", null, null).build());
                }
                break;

            case R.id.viewContent:
                // tag_audio is checked first, so a content view carrying both tags plays audio
                // instead of opening the image.
                if (v.getTag(R.string.tag_audio) != null) {
                    playFromContentView(v);
                } else if (v.getTag(R.string.tag_image) != null) {
                    i = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
                    i.putExtra("imageUrl", v.getTag(R.string.tag_image).toString());
                    getBaseActivity().startActivity(i);
                }
                break;
        }
    }

    /**
     * Acts as a toggle: while any clip plays, a tap on any row stops it and clears the highlight
     * (-1) without starting the tapped clip; otherwise it highlights the row in tag_position and
     * plays the source in tag_audio. Example: tap row 3, row 3 plays; tap row 5 during playback,
     * it stops and no row is marked; tap row 5 again, row 5 plays.
     */
    public void playFromContentView(View v) {
        int row = (int) v.getTag(R.string.tag_position);

        if (audioContainer != null && audioContainer.isPlaying()) {
            audioContainer.stop();
            messagesAdapter.setRowPlaying(-1);
        } else {
            messagesAdapter.setRowPlaying(row);
            // A new container is made for every play, using the audio tag's value as its source.
            audioContainer = new DefaultMediaContainer(getActivity().getApplicationContext(), v.getTag(R.string.tag_audio).toString());
            audioContainer.play(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the field lets the next tap start a clip instead of being taken as
                    // a stop.
                    audioContainer = null;
                    messagesAdapter.setRowPlaying(-1);
                }
            });
        }
    }

    /**
     * With reset the feed starts over and, on success, the results replace the adapter rows and
     * the chat's message list and the list scrolls to the last row; without reset the batch is
     * appended and the scroll position stays. Nothing is fetched while the chat id is 0.
     */
    public void getMessages(boolean reset) {
        if (reset) {
            messagesFeed.reset();
        }

        if (getChat().getChatId() != 0) {
            // The blocking overlay appears only when the list is empty; paging loads happen
            // silently.
            if (messagesAdapter.getMessagesList().size() == 0) {
                showProgressOverlay("Retrieving Messages...");
            }
            messagesFeed.setChatId(getChat().getChatId());
            messagesFeed.getFeed(new CustomFutureCallBack() {
                @Override
                public void onSuccess(String result) {
                    // Pulls the message array out of the JSON response; its size decides in the
                    // end-reached listener whether paging goes on.
                    MessagesList messagesList = JsonPath.compile("$..messages.result").read(result, MessagesList.class);
                    addedMessagesCount = messagesList.size();

                    // Rows are cleared only after a successful fetch, so a failed refresh keeps
                    // the old rows on screen; clearing also drops the optimistic rows that the
                    // send methods added.
                    if (reset) {
                        getChat().clearMessages();
                        messagesAdapter.clear();
                    }
                    messagesAdapter.append(messagesList);
                    messagesAdapter.notifyDataSetChanged();
                    if (reset) {
                        lstMessages.setSelection(lstMessages.getCount() - 1);
                    }
                    // The chat keeps its own copy of the messages, and cacheMessages writes that
                    // chat into chats.json.
                    getChat().addMessages(messagesList);
                    cacheMessages();

                    // Each successful fetch reports the chat as read, for positive ids only.
                    if (ChatDetailsFragment.this.chat.getChatId() > 0) {
                        Service.ReadChatService readChatService = new Service.ReadChatService(getBaseActivity(), ChatDetailsFragment.this.chat.getChatId());
                        readChatService.execute(new DefaultFutureCallBack());
                    }
                }

                @Override
                public void onFail(String message) {
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPostExecute() {
                    // Runs after both success and failure, so the overlay never stays up.
                    hideProgressOverlay();
                }
            });
        }
    }

    private void showKeyboard() {
        getBaseActivity().showKeyboard(getChatInput().getTxtMessage());
    }

    private void hideKeyboard() {
        getBaseActivity().hideKeyboard(getChatInput().getTxtMessage().getWindowToken());
    }

    /**
     * Shows a placeholder row with status 1 at once; status 2 marks a failed upload or send. The local
     * file is deleted after the upload ends either way.
     */
    public void sendAudioMessage(File audioFile) {
        hideKeyboard();

        final Message toSend = new Message();
        toSend.setMine(true);
        toSend.setFiles(Arrays.asList(audioFile.getAbsolutePath()));
        toSend.setMessage("Sending");
        toSend.setStatus(1);
        messagesAdapter.append(toSend);
        messagesAdapter.notifyDataSetChanged();
        // Scrolls to the placeholder row just appended at the end.
        lstMessages.setSelection(lstMessages.getCount() - 1);

        Service.UploadFileService uploadFileService = new Service.UploadFileService(getBaseActivity(), audioFile);
        uploadFileService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The upload result is used as the file name, and the placeholder is passed on so
                // a failed send marks this same row.
                sendMessage(null, result, toSend);

                EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                tracker.send(MapBuilder.createEvent("Chats", "SendAudio", null, null).build());
            }

            @Override
            public void onFail(String message) {
                toSend.setStatus(2);
                messagesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                audioFile.delete();
            }
        });
    }

    /**
     * Same flow as sendAudioMessage: a status 1 "Sending" placeholder holding the local path, an
     * upload, then sendMessage with the upload result; the row gets status 2 if the upload fails,
     * and the video file is deleted once the upload ends either way.
     */
    public void sendVideoMessage(File videoFile) {
        hideKeyboard();

        final Message toSend = new Message();
        toSend.setMine(true);
        toSend.setFiles(Arrays.asList(videoFile.getAbsolutePath()));
        toSend.setMessage("Sending");
        toSend.setStatus(1);
        messagesAdapter.append(toSend);
        messagesAdapter.notifyDataSetChanged();
        lstMessages.setSelection(lstMessages.getCount() - 1);

        Service.UploadFileService uploadFileService = new Service.UploadFileService(getBaseActivity(), videoFile);
        uploadFileService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                sendMessage(null, result, toSend);

                EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                tracker.send(MapBuilder.createEvent("Chats", "SendVideo", null, null).build());
            }

            @Override
            public void onFail(String message) {
                toSend.setStatus(2);
                messagesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                videoFile.delete();
            }
        });
    }

    public void sendImageMessage(final ImageFileWrapper imageWrapper) {
        hideKeyboard();
        // Makes a resized temp copy with rotation corrected; both the placeholder row and the
        // upload use that temp file, which is deleted once the upload ends.
        imageWrapper.createResizedTempWithRotationFix();

        final Message toSend = new Message();
        toSend.setMine(true);
        toSend.setFiles(Arrays.asList(imageWrapper.getResizedTempFile().getAbsolutePath()));
        toSend.setMessage("Sending");
        toSend.setStatus(1);
        messagesAdapter.append(toSend);
        messagesAdapter.notifyDataSetChanged();
        lstMessages.setSelection(lstMessages.getCount() - 1);

        Service.UploadFileService uploadFileService = new Service.UploadFileService(getBaseActivity(), imageWrapper.getResizedTempFile());
        uploadFileService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // Unlike audio and video, no analytics event is sent here; onImageSelected and the
                // draw and location results send their own.
                sendMessage(null, result, toSend);
            }

            @Override
            public void onFail(String message) {
                toSend.setStatus(2);
                messagesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                imageWrapper.deleteResizedTemp();
            }
        });
    }

    /**
     * Pass either text with a null filename and placeholder, or an uploaded file name from an upload
     * result with the placeholder row that upload added. File sends add no row here, and a failed
     * file send marks that placeholder.
     */
    public void sendMessage(String message, String filename, Message placeholder) {
        hideKeyboard();

        final Message toSend = new Message();
        // The current user is set only on this object; for a file send it is never shown, since
        // only the upload's placeholder is in the list.
        toSend.setUser(ChatApp.getApp().getCurrentUser());
        toSend.setMine(true);
        toSend.setStatus(1);

        // For a file the text stays null, so the service call below gets a null message together
        // with the file name.
        if (filename != null) {
            toSend.setFiles(Arrays.asList(filename));
        } else {
            toSend.setMessage(message);
            // A text row is shown before the request, so the user sees it even while the send is
            // pending.
            messagesAdapter.append(toSend);
            messagesAdapter.notifyDataSetChanged();
            lstMessages.setSelection(lstMessages.getCount() - 1);
        }

        CustomFutureCallBack customFutureCallBack = new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The server echoes the stored message under data.message, including the chat id
                // it belongs to.
                final Message responseMessage = JsonPath.compile("$.data.message").read(result, Message.class);
                getChat().setLastMessage(responseMessage);
                // First message of a new chat: the server id is adopted and the chat is added to
                // chats.json, so later cacheMessages calls find it by id.
                if (getChat().getChatId() == 0) {
                    getChat().setChatId(responseMessage.getChatId());
                    chatsCache.addChat(getChat());
                }
                // Only a text send clears the input; a draft typed while a file was sent stays.
                if (filename == null) {
                    chatInput.clearText();
                }
                // A full reload replaces the optimistic rows with the server's copies.
                getMessages(true);

                ContactsCache contactsCache = new ContactsCache(getActivity().getApplicationContext(), "contacts.json");
                contactsCache.load();
                // Each participant other than the current user who is missing from the contacts
                // cache in "contacts.json" is added as a contact.
                for (User u : getChat().getParticipants()) {
                    if (!u.getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                        if (!contactsCache.getCacheContacts().hasUser(u.getUsername())) {
                            addUser(u.getUsername());
                        }
                    }
                }
            }

            @Override
            public void onFail(String message) {
                (placeholder != null ? placeholder : toSend).setStatus(2);
                messagesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
            }
        };

        // An existing chat gets the message by id; a new one is created on the server from the
        // participant list together with the first message.
        if (getChat().getChatId() != 0) {
            Service.SendMessageService sendMessageService = new Service.SendMessageService(
                getBaseActivity(),
                toSend.getMessage(),
                filename,
                getChat().getChatId()
            );
            sendMessageService.execute(customFutureCallBack);
        } else {
            Service.NewChatService newChatService = new Service.NewChatService(
                    getBaseActivity(),
                    toSend.getMessage(),
                    filename,
                    getChat().getParticipants()
            );
            newChatService.execute(customFutureCallBack);
        }
    }

    /**
     * Replaces only an existing entry with the same chat id and saves once; a chat missing from
     * the cache is not added here.
     */
    private void cacheMessages() {
        for (int i=0; i < chatsCache.getCacheChats().size(); i++) {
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

    /**
     * Adds the contact on the server; the result is handed to a DefaultFutureCallBack.
     */
    private void addUser(String username) {
        Service.AddContactService addContactService = new Service.AddContactService(getBaseActivity(), username);
        addContactService.execute(new DefaultFutureCallBack());
    }

    /**
     * Replaces the feed with one for the new chat's id and shows the messages the chat already
     * carries, scrolled to the end. The chat's own list is reversed in place before the adapter
     * gets it, so the Chat object's order changes too. The adapter and list must already exist,
     * which means onViewCreated must have run.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
        messagesFeed = new Feed.MessagesFeed(getBaseActivity(), 50, getChat().getChatId());

        if (chat.getMessages() != null) {
            Collections.reverse(chat.getMessages());
            messagesAdapter.setMessagesList(chat.getMessages());
            messagesAdapter.notifyDataSetChanged();
            lstMessages.setSelection(lstMessages.getCount() - 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the image chooser dialog first, whatever its request code.
        if (chatInput.getImageChooserDialog() != null) {
            chatInput.getImageChooserDialog().onActivityResult(requestCode, resultCode, data);
        }

        // Drawing and location sharing both return an image path and are sent the same way; only
        // the analytics event differs.
        if (requestCode == REQUEST_CHAT_DRAW || requestCode == REQUEST_SHARE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("imageFilePath")) {
                    String filePath = data.getStringExtra("imageFilePath");
                    try {
                        ImageFileWrapper wrapper = new ImageFileWrapper(getActivity().getApplicationContext(), filePath);
                        sendImageMessage(wrapper);

                        if (requestCode == REQUEST_CHAT_DRAW) {
                            EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                            tracker.send(MapBuilder.createEvent("Chats", "SendDraw", null, null).build());
                        } else {
                            EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                            tracker.send(MapBuilder.createEvent("Chats", "SendLocation", null, null).build());
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The video is sent from the path the capture screen returns and is deleted once
                // the upload ends.
                String videoFilepath = data.getStringExtra("videoFilepath");
                sendVideoMessage(new File(videoFilepath));
            }
        } else if (requestCode == REQUEST_CHAT_PARTICIPANTS) {
            // A canceled participants screen may return no data, so the chat is replaced only when
            // a "chat" extra comes back.
            if (data != null && data.hasExtra("chat")) {
                Chat c = new Gson().fromJson(data.getStringExtra("chat"), Chat.class);
                setChat(c);
            }
        }
    }

    /**
     * A new message from a user ends that user's typing indicator and reloads the list from the
     * start.
     */
    public void receiveMessage(String fromUsername) {
        chatInput.receiveStopTyping(fromUsername);
        getMessages(true);
    }

    public void receiveStartTyping(String fromUsername) {
        chatInput.receiveStartTyping(fromUsername);
    }

    public void receiveStopTyping(String fromUsername) {
        chatInput.receiveStopTyping(fromUsername);
    }

    public ChatInput getChatInput() {
        return chatInput;
    }

    public void setChatInput(ChatInput chatInput) {
        this.chatInput = chatInput;
    }
}
