/*
 * Shows the current user's chats in a paged list that is first filled from a JSON cache file and
 * then replaced by the server feed, and lets the user open, delete or start chats. onViewCreated
 * builds the list, adapter, a feed of 50 and the chats.json cache, then on the first view creation
 * calls onNavigatedTo. onNavigatedTo puts the cached chats into the adapter and calls
 * getChats(true). getChats(true) restarts the feed, rewrites the cache and replaces the adapter
 * contents. getChats(false) appends the next page, which the end-reached listener asks for only
 * while the last fetch added rows. The static activeChatsFragment is set in onResume and cleared
 * to null in onPause.
 */
package com.lorbefen.chatapp.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.chat.ChatsAdapter;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.contacts.SelectContactsActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatsList;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class ChatsFragment extends NavigationFragment {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the chat
     * details screen and the contact picker apart.
     */
    public static final int REQUEST_CHAT_DETAILS = 300;
    public static final int REQUEST_SELECT_CONTACTS = 301;
    /**
     * Points at this fragment from onResume until onPause clears it to null, so other code reading
     * it gets null while no chats fragment is resumed.
     */
    private static ChatsFragment activeChatsFragment;
    private ChatsCache chatsCache;
    private ListView lstChats;
    private ChatsAdapter chatsAdapter;
    private Feed.ChatsFeed chatsFeed;
    /**
     * Row count of the last page the feed returned; zero stops onEndReached from asking for more
     * pages until a reset fetch adds rows again.
     */
    private int addedChatsCount;
    /**
     * Makes onViewCreated call onNavigatedTo only on this instance's first view creation; later
     * view creations skip it.
     */
    private boolean first = true;

    public static ChatsFragment getActiveChatsFragment() {
        return activeChatsFragment;
    }

    public static void setActiveChatsFragment(ChatsFragment activeChatsFragment) {
        ChatsFragment.activeChatsFragment = activeChatsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lstChats = (ListView) getView().findViewById(R.id.lstChats);
        chatsAdapter = new ChatsAdapter(this);
        lstChats.setAdapter(chatsAdapter);

        lstChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, so the clicked row's Chat is sent
                // to the details screen as JSON under the chat extra.
                Chat c = chatsAdapter.getChatsList().get(position);
                Intent i = new Intent(getBaseActivity().getApplicationContext(), ChatDetailsActivity.class);
                i.putExtra("chat", new Gson().toJson(c));
                // Opened for result so that onActivityResult reloads the first page when the user
                // comes back.
                getBaseActivity().startActivityForResult(i, REQUEST_CHAT_DETAILS, true);
            }
        });

        lstChats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Chat c = chatsAdapter.getChatsList().get(position);
                deleteChat(c, position);
                // Returning true consumes the long press, so no item click fires for the same
                // touch.
                return true;
            }
        });

        chatsAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                // An empty last page means nothing was added, so reaching the end does not ask for
                // another page.
                if (addedChatsCount > 0) {
                    getChats(false);
                }
            }
        });

        chatsFeed = new Feed.ChatsFeed(getBaseActivity(), 50);

        // The feed and the cache must exist before onNavigatedTo below, which reads the cache and
        // starts a fetch.
        chatsCache = new ChatsCache(getActivity().getApplicationContext(), "chats.json");

        if (first) {
            first = false;
            onNavigatedTo();
        }

    }

    /**
     * The chat is looked up by its id after the server call returns, so a list refreshed or
     * reordered in between still loses the right chat.
     */
    public void deleteChat(final Chat chat, final int position) {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .content("Delete chat?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The overlay stays up until onPostExecute hides it.
                        showProgressOverlay("Deleting Chat...");
                        Service.DeleteChatService deleteChatService = new Service.DeleteChatService(getBaseActivity(), chat.getChatId());
                        deleteChatService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                chatsAdapter.getChatsList().remove(chatsAdapter.getChatsList().findChat(chat.getChatId()));
                                chatsAdapter.notifyDataSetChanged();
                                // The cache is rewritten from the adapter list so the deleted chat
                                // does not come back from chats.json on the next onNavigatedTo.
                                chatsCache.setCacheChats(chatsAdapter.getChatsList());
                                chatsCache.save();
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPostExecute() {
                                hideProgressOverlay();
                            }
                        });
                    }
                })
                .build()
        .show();
    }

    public Feed.ChatsFeed getChatsFeed() {
        return chatsFeed;
    }

    @Override
    public void onClick(View v) {
        // This switch handles only views whose tag_fragment tag is this instance; the avatar
        // switch below runs for any view.
        if (v.getTag(R.string.tag_fragment) == this)
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                // Cancels the feed's current request before restarting from the first page, so the
                // reset list is built from the new request.
                getChatsFeed().cancel();
                showProgressOverlay("Retrieving Chats...");
                getChats(true);
                break;
            case R.id.actionBtnRight2: {
                Intent i = new Intent(getActivity().getApplicationContext(), SelectContactsActivity.class);
                getBaseActivity().startActivityForResult(i, REQUEST_SELECT_CONTACTS, true);
            }
                break;
        }

        switch (v.getId()) {
            case R.id.imgAvatar:
                // Avatar views carry the username as a tag; without one the click does nothing.
                Object usernameObj = v.getTag(R.string.tag_username);
                if( usernameObj != null) {
                    Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String)usernameObj);
                    getBaseActivity().startActivity(i, true);
                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Chats", "UserProfile", null, null).build());
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        ChatsFragment.setActiveChatsFragment(this);
    }

    @Override
    public void onPause() {
        ChatsFragment.setActiveChatsFragment(null);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHAT_DETAILS) {
            // Any return from chat details reloads the first page, whatever the result code.
            getChats(true);
        } else if (requestCode == REQUEST_SELECT_CONTACTS && resultCode == Activity.RESULT_OK) {
            // The picked users arrive as a JSON UsersList; the current user is added, and
            // Utils.findChat is given the whole set with the same chats.json file name the cache
            // uses to get the Chat to open.
            String userListStr = data.getStringExtra("users");
            UsersList participants = new Gson().fromJson(userListStr, UsersList.class);
            participants.add(ChatApp.getApp().getCurrentUser());

            Chat c = Utils.findChat(getActivity().getApplicationContext(), participants, "chats.json");
            Intent i = new Intent(getActivity().getApplicationContext(), ChatDetailsActivity.class);
            i.putExtra("chat", new Gson().toJson(c));

            getBaseActivity().startActivityForResult(i, REQUEST_CHAT_DETAILS, true);
        }
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();

        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        // &cd sets the screen name to this class name before the app view hit is sent.
        tracker.set("&cd", getClass().getName() );
        tracker.send(MapBuilder.createAppView().build());

        // Refresh goes in Left1 and add in Right2, the two buttons onClick handles; the other
        // slots are cleared.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(getString(R.string.icon_add));

        // Cached chats show at once; the overlay appears only when the cache is empty, and
        // getChats(true) then replaces the list with server data.
        ChatsList cachedList = chatsCache.getCacheChats();
        chatsAdapter.setChatsList(cachedList);
        chatsAdapter.notifyDataSetChanged();

        if (chatsAdapter.getChatsList().size() == 0) {
            showProgressOverlay("Retrieving Chats...");
        }

        getChats(true);
    }

    @Override
    public void onNavigatedFrom() {
        super.onNavigatedFrom();
        // chatsAdapter is still null if this fragment's view was never created.
        if (chatsAdapter != null) {
            chatsAdapter.clear();
            chatsAdapter.notifyDataSetChanged();
        }
    }

    public void getChats(final boolean reset) {
        if (reset) {
            getChatsFeed().reset();
        }

        getChatsFeed().getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // Reads the chat array at $.data.chats.result of the response into a ChatsList.
                ChatsList chatsList = JsonPath.compile("$.data.chats.result").read(result, ChatsList.class);
                addedChatsCount = chatsList.size();

                if (reset) {
                    // Only a reset fetch writes the cache, so chats.json holds just the first
                    // page; appended pages are never saved.
                    chatsCache.setCacheChats(chatsList);
                    chatsCache.save();
                    chatsAdapter.clear();
                }

                chatsAdapter.append(chatsList);
                chatsAdapter.notifyDataSetChanged();

                if (reset) {
                    // After a reset the list scrolls back to the top.
                    lstChats.setSelection(0);
                }

                if (HomeActivity.getHomeActivity() != null)
                    HomeActivity.getHomeActivity().setUnreadChat(chatsAdapter.getChatsList().countUnread(ChatApp.getApp().getCurrentUser()));
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });

    }

}
