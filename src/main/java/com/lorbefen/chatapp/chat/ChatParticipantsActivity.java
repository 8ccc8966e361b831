/*
 * Shows a chat's participants: it sets a title that begins with the group icon string, then, if
 * the intent carries a "chat" JSON extra, parses it with Gson and hands it to the layout's
 * ChatParticipantsFragment. setChat runs before populateParticipants, and without the extra
 * nothing is populated.
 */
package com.lorbefen.chatapp.chat;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.Chat;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ChatParticipantsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_participants);
        setTitle(String.format("%s Participants", getString(R.string.icon_group)));

        ChatParticipantsFragment participantsFragment = (ChatParticipantsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentChatparticipants);

        if (getIntent().hasExtra("chat")) {
            String chatStr = getIntent().getStringExtra("chat");
            Chat chat = new Gson().fromJson(chatStr, Chat.class);
            participantsFragment.setChat(chat);
            participantsFragment.populateParticipants();
        }
    }
}
