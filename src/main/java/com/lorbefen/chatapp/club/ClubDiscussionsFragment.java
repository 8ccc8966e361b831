/*
 * Shows a club's discussion threads in a paged list. The list is first filled from a local JSON
 * cache and then reloaded from the club chats feed once setClub supplies the club. getChats drives
 * loading: a reset load replaces both the list and the cache, and later loads append pages when
 * the end of the list is reached. Adding and deleting discussions go through separate services and
 * update the adapter directly, and owner checks gate deletion and the add button. Action-bar
 * clicks and the results of the comments and add-discussion screens arrive through onClick and
 * onActivityResult.
 */
package com.lorbefen.chatapp.club;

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
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatsList;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class ClubDiscussionsFragment extends BaseFragment {
    public static final int REQUEST_CLUB_DISCUSSION_COMMENTS = 300;
    public static final int REQUEST_CLUB_ADD_DISCUSSION = 301;
    private Club club;
    private ChatsCache chatsCache;
    private int addedChatsCount;
    private ListView lstClubDiscussions;
    private ClubDiscussionsAdapter clubDiscussionsAdapter;
    private Feed.ClubChatsFeed clubChatsFeed;
    /**
     * Static reference to the resumed instance: it is set to this in onResume and to null in
     * onPause.
     */
    private static ClubDiscussionsFragment activeClubDiscussionsFragment;

    public static ClubDiscussionsFragment getActiveClubDiscussionsFragment() {
        return activeClubDiscussionsFragment;
    }

    public static void setActiveClubDiscussionsFragment(ClubDiscussionsFragment activeClubDiscussionsFragment) {
        ClubDiscussionsFragment.activeClubDiscussionsFragment = activeClubDiscussionsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_discussions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lstClubDiscussions = (ListView) getView().findViewById(R.id.lstClubDiscussions);
        clubDiscussionsAdapter = new ClubDiscussionsAdapter(this);
        lstClubDiscussions.setAdapter(clubDiscussionsAdapter);
        lstClubDiscussions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the adapter's list directly, so the two must stay in
                // step; the chat goes to the comments screen as Gson JSON under "chat".
                Chat c = clubDiscussionsAdapter.getChatsList().get(position);

                Intent i = new Intent(getBaseActivity().getApplicationContext(), ClubDiscussionCommentsActivity.class);
                i.putExtra("chat", new Gson().toJson(c));
                // The result returns under REQUEST_CLUB_DISCUSSION_COMMENTS, which causes a full
                // reset reload in onActivityResult whatever the result code.
                getBaseActivity().startActivityForResult(i, REQUEST_CLUB_DISCUSSION_COMMENTS, true);
            }
        });
        lstClubDiscussions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletion is offered only when the current user's username equals the club
                // owner's user field.
                if (ChatApp.getApp().getCurrentUser().getUsername().equals(club.getOwner().getUser())) {
                    Chat c = clubDiscussionsAdapter.getChatsList().get(position);
                    deleteChat(c, position);
                } else {
                    new BaseMaterialDialogBuilder(getBaseActivity())
                            .title("Warning!")
                            .positiveText("Ok")
                            .content("Only club founder can remove discussion.")
                            .build()
                            .show();
                }
                // Returning true consumes the long press, so the ordinary item click does not also
                // open the comments screen.
                return true;
            }
        });

        clubDiscussionsAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                // addedChatsCount holds the size of the last page received. Once a page comes back
                // empty, reaching the end stops requesting more until a reset load returns a
                // non-empty page again.
                if (addedChatsCount > 0) {
                    getChats(false);
                }
            }
        });

        // The cache file name does not include the club id, so the rows shown before the first
        // load finishes are whatever the last reset load saved, for any club.
        chatsCache = new ChatsCache(getActivity().getApplicationContext(), "club_chats.json");
        ChatsList cachedList = chatsCache.getCacheChats();
        clubDiscussionsAdapter.setChatsList(cachedList);
        clubDiscussionsAdapter.notifyDataSetChanged();
    }

    public void setClub(Club club) {
        this.club = club;
        // A new feed is built for each club, and getClubChatsFeed returns null until this runs.
        // This method also needs onViewCreated to have run first, because it reads the adapter
        // here and getChats later writes chatsCache.
        clubChatsFeed = new Feed.ClubChatsFeed(getBaseActivity(), 50, club.getId());

        // The overlay appears only when the cache gave nothing to show; with cached rows present,
        // the reload happens silently behind them.
        if (clubDiscussionsAdapter.getChatsList().size() == 0) {
            showProgressOverlay("Retrieving Discussions...");
        }

        getChats(true);
    }

    /**
     * Shows the new discussion at once as a local placeholder with a fixed first message, then
     * asks the server to create it. On success, a reset load replaces the placeholder with the
     * server's list; on failure, the placeholder stays and only its status changes.
     */
    public void addChat(String topic) {
        final Message toSend = new Message();
        toSend.setUser(ChatApp.getApp().getCurrentUser());
        toSend.setMine(true);
        toSend.setStatus(1);
        toSend.setMessage("Hi, welcome to club discussion.");

        Chat chat = new Chat();
        chat.setSubject(topic);
        chat.setLastMessage(toSend);
        clubDiscussionsAdapter.append(chat);
        clubDiscussionsAdapter.notifyDataSetChanged();

        Service.NewChatService newChatService = new Service.NewChatService(
                getBaseActivity(),
                toSend.getMessage(),
                club.getId(),
                topic);
        newChatService.execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                getChats(true);
            }

            @Override
            public void onFail(String message) {
                // The status moves from 1 to 2 and the adapter is refreshed so the row reflects
                // the change.
                toSend.setStatus(2);
                clubDiscussionsAdapter.notifyDataSetChanged();

                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {

            }
        });
    }

    /**
     * The chat is looked up by its id after the server confirms, so a list reloaded before then
     * still loses the right row.
     */
    public void deleteChat(final Chat chat, final int position) {
        new ConfirmationMaterialDialogBuilder(getActivity())
                .content(String.format("Are you sure you want to delete %s?",
                        chat.getSubject()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The overlay is hidden again in onPostExecute.
                        showProgressOverlay("Deleting Discussion...");

                        Service.DeleteChatService deleteChatService = new Service.DeleteChatService(getBaseActivity(), chat.getChatId());
                        deleteChatService.execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                clubDiscussionsAdapter.getChatsList().remove(clubDiscussionsAdapter.getChatsList().findChat(chat.getChatId()));
                                clubDiscussionsAdapter.notifyDataSetChanged();

                                // The cache is rewritten from the adapter's current list so that a
                                // later view creation does not bring the deleted chat back.
                                chatsCache.setCacheChats(clubDiscussionsAdapter.getChatsList());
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

    public Feed.ClubChatsFeed getClubChatsFeed() {
        return clubChatsFeed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;
            case R.id.actionBtnLeft2:
                // Any running feed request is cancelled first, then the list is reloaded from the
                // first page.
                getClubChatsFeed().cancel();
                showProgressOverlay("Retrieving Chats...");
                getChats(true);
                break;
            case R.id.actionBtnRight2:
                Intent i = new Intent(getActivity().getApplicationContext(), ClubAddDiscussionDialog.class);
                getBaseActivity().startActivityForResult(i, REQUEST_CLUB_ADD_DISCUSSION, true);
                break;
            case R.id.imgAvatar:
                // The avatar view carries the username as a tag; when the tag is absent the tap
                // does nothing.
                Object usernameObj = v.getTag(R.string.tag_username);
                if (usernameObj != null) {
                    i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    i.putExtra("username", (String) usernameObj);
                    getBaseActivity().startActivity(i, true);

                    // Send event to Analytics.
                    EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                    tracker.send(MapBuilder.createEvent("Clubs", "UserProfile", null, null).build());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);

        // club must already be set when the fragment resumes because its owner is read here; only
        // the owner gets the add button.
        if (ChatApp.getApp().getCurrentUser().getUsername().equals(club.getOwner().getUser())) {
            getBaseActivity().setActionBarRight2(getString(R.string.icon_add));
        }

        ClubDiscussionsFragment.setActiveClubDiscussionsFragment(this);
    }

    @Override
    public void onPause() {
        ClubDiscussionsFragment.setActiveClubDiscussionsFragment(null);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CLUB_DISCUSSION_COMMENTS) {
            getChats(true);
        } else if (requestCode == REQUEST_CLUB_ADD_DISCUSSION && resultCode == Activity.RESULT_OK) {
            String topic = data.getStringExtra("topic");
            addChat(topic);

            // Send event to Analytics.
            EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
            tracker.send(MapBuilder.createEvent("Clubs", "AddDiscussion", null, null).build());
        }
    }

    public void getChats(final boolean reset) {
        if (reset) {
            // A reset rewinds the feed to its first page; without it the request continues from
            // the last page fetched.
            getClubChatsFeed().reset();
        }

        getClubChatsFeed().getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The page's chats are read from the $.data.chats.result path of the response
                // JSON.
                ChatsList chatsList = JsonPath.compile("$.data.chats.result").read(result, ChatsList.class);
                addedChatsCount = chatsList.size();

                // On a reset, only this first page is cached and the adapter is cleared before
                // appending. For example, a reset returning 12 chats leaves exactly those 12 rows,
                // and a following page of 50 grows the list to 62.
                if (reset) {
                    chatsCache.setCacheChats(chatsList);
                    chatsCache.save();

                    clubDiscussionsAdapter.clear();
                }

                clubDiscussionsAdapter.append(chatsList);
                clubDiscussionsAdapter.notifyDataSetChanged();

                if (reset) {
                    // The list scrolls back to the top only after a reset, so paging keeps the
                    // user's position.
                    lstClubDiscussions.setSelection(0);
                }
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                // Hides the overlay that setClub or the refresh button may have shown.
                hideProgressOverlay();
            }
        });
    }
}
