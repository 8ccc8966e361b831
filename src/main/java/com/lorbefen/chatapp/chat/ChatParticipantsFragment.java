/*
 * Shows a Chat's participants as a grid of square cells and lets the user add or remove them. The
 * chat must be given through setChat first, because every path reads it. Adding opens
 * SelectContactsActivity, and its result arrives in onActivityResult. Removing goes through a
 * confirmation dialog. Both paths call the server only when the chat id is greater than zero;
 * otherwise they edit the local participant list directly. After each change the adapter gets the
 * participant list again and the container is invalidated, and the back button hands the edited
 * chat back as JSON.
 */
package com.lorbefen.chatapp.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.VGridLayout;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.contacts.SelectContactsActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.Service;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ChatParticipantsFragment extends BaseFragment {
    /**
     * Request code used when opening the contact picker; onActivityResult handles only results
     * that carry this code.
     */
    public static final int REQUEST_ADD_PARTICIPANTS = 500;

    /**
     * Chat whose participant list is shown and changed in place; it is null until setChat, and the
     * back action serializes it as the result.
     */
    private Chat chat;
    private FreeFlowContainer participantsContainer;
    private ParticipantsAdapter participantsAdapter;

    public ChatParticipantsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_participants, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each cell side is the display width divided by four with integer division, so a
        // 1080-pixel-wide display gives 270 by 270 cells and four cells span the width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        VGridLayout vgridLayout = new VGridLayout();
        VGridLayout.LayoutParams params = new VGridLayout.LayoutParams(size.x / 4, size.x / 4);
        vgridLayout.setLayoutParams(params);

        // Container and adapter are stored before setLayout and setAdapter below, which read them
        // back through the getters.
        setParticipantsContainer((FreeFlowContainer)getView().findViewById(R.id.participantsFreeFlowContainer));
        setParticipantsAdapter(new ParticipantsAdapter(getBaseActivity()));

        getParticipantsContainer().setLayout(vgridLayout);
        getParticipantsContainer().setAdapter(getParticipantsAdapter());

        // Tapping a participant asks to remove them, except for the user returned by getCurrentUser,
        // whose username is compared, so that user cannot be removed from here.
        getParticipantsContainer().setOnItemSelectedListener(new AbsLayoutContainer.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AbsLayoutContainer parent, FreeFlowItem proxy) {
                User u = (User) proxy.data;
                if (!u.getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
                    removeParticipant(u);
                }
            }

            @Override
            public void onNothingSelected(AbsLayoutContainer parent) {

            }
        });
    }

    /**
     * Used only for chats with a positive id. The user joins the local list only after the server
     * reports success, and then the grid is redrawn. A failure shows the server message as a
     * toast, and onPostExecute hides the overlay shown here.
     */
    private void inviteParticipant(final User u) {
        showProgressOverlay("Adding participant...");
        Service.InviteChatParticipantService inviteChatParticipantService = new Service.InviteChatParticipantService(getBaseActivity(), getChat().getChatId(), u.getUsername());
        inviteChatParticipantService.execute(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {
                getChat().getParticipants().add(u);
                populateParticipants();
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    /**
     * Nothing changes until the user confirms the dialog. For a chat with a positive id, the
     * server call must succeed before the local list drops the user. A chat whose id is zero or
     * less is only edited locally, and the grid is redrawn at once.
     */
    private void removeParticipant(final User u) {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .title(String.format("%s Remove Participant", getString(R.string.icon_warning)))
                .content(String.format("Remove %s from chat?", u.getUsername()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (getChat().getChatId() > 0) {
                            showProgressOverlay("Removing participant...");
                            Service.RemoveChatParticipantService removeChatParticipantService = new Service.RemoveChatParticipantService(getBaseActivity(), getChat().getChatId(), u.getUsername());
                            removeChatParticipantService.execute(new CustomFutureCallBack() {
                                @Override
                                public void onSuccess(String result) {
                                    // Passes the username string, not the User object, to the
                                    // participant list's remove.
                                    getChat().getParticipants().remove(u.getUsername());
                                    populateParticipants();
                                }

                                @Override
                                public void onFail(String message) {
                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPostExecute() {
                                    hideProgressOverlay();
                                }
                            });
                        } else {
                            getChat().getParticipants().remove(u.getUsername());
                            populateParticipants();
                        }
                    }
                }).build().show();
    }

    /**
     * Gives the adapter the chat's current participant list and has the container re-read its
     * data; it reads the chat field, so setChat must have run.
     */
    public void populateParticipants() {
        getParticipantsAdapter().setUsersList(chat.getParticipants());
        getParticipantsContainer().dataInvalidated(false);
    }


    @Override
    public void onClick(View v) {
        // Back (actionBtnLeft1) sets RESULT_OK with the chat as Gson JSON under "chat" and
        // finishes. Add (actionBtnRight2) opens the contact picker with REQUEST_ADD_PARTICIPANTS.
        // Any other id is ignored.
        switch (v.getId()) {
            case R.id.actionBtnLeft1: {
                Intent i = new Intent();
                i.putExtra("chat", new Gson().toJson(getChat()));
                getBaseActivity().setResult(Activity.RESULT_OK, i);
                getBaseActivity().finish(true);
                break;
            }
            case R.id.actionBtnRight2: {
                Intent i = new Intent(getActivity().getApplicationContext(), SelectContactsActivity.class);
                getBaseActivity().startActivityForResult(i, REQUEST_ADD_PARTICIPANTS, true);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets up the shared action bar with back on left1 and add on right2, clearing the other
        // two slots; these are the two ids onClick handles.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(getString(R.string.icon_add));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and a missing "users" extra all leave the chat
        // unchanged.
        if (requestCode == REQUEST_ADD_PARTICIPANTS && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("users")) {
                String userListStr = data.getStringExtra("users");
                // The picker returns the chosen users as a Gson JSON string of a UsersList.
                UsersList addParticipants = new Gson().fromJson(userListStr, UsersList.class);
                for (User u : addParticipants) {
                    // Users already in the chat, as judged by hasUser, are skipped, so picking an
                    // existing participant again sends no invite.
                    if (!getChat().getParticipants().hasUser(u)) {
                        // Chats with a positive id invite each user asynchronously, one request
                        // per user. Other chats add the user immediately.
                        if (getChat().getChatId() > 0) {
                            inviteParticipant(u);
                        } else {
                            getChat().getParticipants().add(u);
                        }
                    }
                }

                // Refreshing here shows the locally added users right away; invited users appear
                // later, when each invite's onSuccess calls populateParticipants.
                getParticipantsAdapter().setUsersList(getChat().getParticipants());
                getParticipantsContainer().dataInvalidated(false);
            }
        }
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public ParticipantsAdapter getParticipantsAdapter() {
        return participantsAdapter;
    }

    public void setParticipantsAdapter(ParticipantsAdapter participantsAdapter) {
        this.participantsAdapter = participantsAdapter;
    }

    public FreeFlowContainer getParticipantsContainer() {
        return participantsContainer;
    }

    public void setParticipantsContainer(FreeFlowContainer participantsContainer) {
        this.participantsContainer = participantsContainer;
    }
}
