/*
 * Hosts the chat details fragment and feeds it from the launching intent. It parses the "chat"
 * extra from JSON with Gson into a Chat and hands it to the fragment. It then sends any text in
 * "message" or image at "imageFilePath", and loads messages itself only when none of "message",
 * "imageFilePath" or "from" is present. A static field records which instance is between onResume
 * and onPause, so other code can reach the visible chat through getForegroundChat. A back press
 * first closes the fragment's open chat input before leaving.
 */
package com.lorbefen.chatapp.chat;

import android.os.Bundle;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

import java.io.IOException;

public class ChatDetailsActivity extends BaseActivity {

    /**
     * Static, so shared by every instance; set in onResume and cleared in onPause, so it is null
     * whenever no chat screen is resumed.
     */
    private static ChatDetailsActivity foregroundChat;

    public static ChatDetailsActivity getForegroundChat() {
        return foregroundChat;
    }

    public static void setForegroundChat(ChatDetailsActivity foregroundChat) {
        ChatDetailsActivity.foregroundChat = foregroundChat;
    }

    private ChatDetailsFragment chatDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_details);

        // The open time is stored only when the "gcm" flag is set and getHomeActivity returns
        // null.
        boolean gcm = getIntent().getBooleanExtra("gcm", false);
        if (gcm) {
            if (HomeActivity.getHomeActivity() == null) {
                ChatApp.getApp().storeAppOpenTime();
            }
        }

        // The fragment is declared in the layout; setChat below uses the adapter and list that the
        // fragment builds in its onViewCreated.
        chatDetailsFragment = (ChatDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentChatDetails);

        String chatJsonStr = getIntent().getStringExtra("chat");
        // The chat must be set before the sends below, since they read its id and participants.
        chatDetailsFragment.setChat(new Gson().fromJson(chatJsonStr, Chat.class));

        if (getIntent().hasExtra("message")) {
            String message = getIntent().getStringExtra("message");
            chatDetailsFragment.sendMessage(message, null, null);
        }

        if (getIntent().hasExtra("imageFilePath")) {
            String imageFilePath = getIntent().getStringExtra("imageFilePath");
            try {
                ImageFileWrapper wrapper = new ImageFileWrapper(getApplicationContext(), imageFilePath);
                chatDetailsFragment.sendImageMessage(wrapper);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // A successful send already calls getMessages(true), so this explicit load runs only when
        // no send was started; a "from" extra also skips it.
        if (!getIntent().hasExtra("message") && !getIntent().hasExtra("imageFilePath") && !getIntent().hasExtra("from")) {
            chatDetailsFragment.getMessages(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setForegroundChat(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the static field stops pointing at this instance as soon
        // as it leaves the foreground.
        setForegroundChat(null);
        super.onPause();
    }

    public ChatDetailsFragment getChatDetailsFragment() {
        return chatDetailsFragment;
    }

    public void setChatDetailsFragment(ChatDetailsFragment chatDetailsFragment) {
        this.chatDetailsFragment = chatDetailsFragment;
    }

    @Override
    public void onBackPressed() {
        // An open chat input absorbs the back press; only when it is closed does the activity
        // handle back normally.
        if (chatDetailsFragment.getChatInput().isOpen()) {
            chatDetailsFragment.getChatInput().closeAll();
        } else {
            super.onBackPressed();
        }
    }
}
