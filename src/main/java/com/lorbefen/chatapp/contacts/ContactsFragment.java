/*
 * Shows the user's contacts as a grid. It fills the grid first from a local JSON cache, otherwise
 * from a paged feed, and loads further pages in the background as the grid nears its end. A
 * refresh resets the feed, refills the main adapter and rewrites the cache from that first page.
 * Search mode attaches a text watcher that restarts a delayed search in SearchHandler on every
 * change; its results fill a second adapter that is swapped into the container, and leaving search
 * mode swaps the main adapter back and empties the search one. Scrolling the grid shows or hides
 * the home tab navigation.
 */
package com.lorbefen.chatapp.contacts;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.VGridLayout;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.DefaultTextWatcher;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.preferences.ContactsCache;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.OnScrollUpDownListener;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class ContactsFragment extends BaseFragment {

    private Feed.ContactsFeed contactsFeed;
    private ContactsCache contactsCache;

    private FreeFlowContainer contactsContainer;
    private ContactsAdapter contactsAdapter;
    /**
     * Holds only search results; it replaces contactsAdapter in the container while a result is
     * shown.
     */
    private ContactsAdapter filterContactsAdapter;
    /**
     * Size of the last page appended, or of the cached list at startup; once a load returns zero
     * contacts, the end-of-list listener stops requesting pages.
     */
    private int addedContactsCount;
    private TextView txtEmpty;
    private SearchHandler searhHandler;
    private TextWatcher searchTextWatcher;
    private AddUsernameEmailDialog addUsernameEmailDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        VGridLayout vgridLayout = new VGridLayout();
        // Cells are squares a quarter of the screen width, so a 1080 px wide display gives 270 x
        // 270 cells.
        VGridLayout.LayoutParams params = new VGridLayout.LayoutParams(size.x / 4, size.x / 4);
        vgridLayout.setLayoutParams(params);

        contactsContainer = (FreeFlowContainer) getView().findViewById(R.id.friendsFreeFlowContainer);
        contactsAdapter = new ContactsAdapter(getBaseActivity());
        filterContactsAdapter = new ContactsAdapter(getBaseActivity());
        contactsContainer.setLayout(vgridLayout);
        contactsContainer.setAdapter(contactsAdapter);

        contactsContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {
                // Item data is a User because both adapters are filled from UsersList.
                User user = (User) proxy.data;

                Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                intent.putExtra("username", user.getUsername());
                // The profile screen gets the username and also the whole user serialized to JSON
                // with Gson.
                intent.putExtra("user", new Gson().toJson(user));
                getBaseActivity().startActivity(intent, true);
            }
        });


        OnScrollUpDownListener onScrollUpDownListener = new OnScrollUpDownListener() {
            @Override
            public void onScrollUp() {
                HomeActivity.getHomeActivity().getHomeTabNavigation().showNavItemsContainer();
            }

            @Override
            public void onScrollDown() {
                HomeActivity.getHomeActivity().getHomeTabNavigation().hideNavItemsContainer();
            }
        };
        contactsContainer.addScrollListener(new FreeFlowContainer.OnScrollListener() {
            float currentScrollY = 0f;

            @Override
            public void onScroll(FreeFlowContainer container) {
                // A larger vertical scroll percentage than last time counts as scrolling down and
                // hides the navigation; anything else, even no change, shows it, so 0.30 then 0.35
                // hides and 0.35 then 0.35 shows.
                if (container.getScrollPercentY() > currentScrollY) {
                    onScrollUpDownListener.onScrollDown();
                } else {
                    onScrollUpDownListener.onScrollUp();
                }

                currentScrollY = container.getScrollPercentY();
            }
        });

        contactsAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                // Loading on the background

                if (addedContactsCount > 0) {
                    // Passing false keeps the current list, skips the feed reset and shows no
                    // progress overlay.
                    getContacts(false, "Loading...");
                }
            }
        });

        searchTextWatcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchContacts(s.toString());
            }
        };

        contactsFeed = new Feed.ContactsFeed(getBaseActivity(), 50);
        contactsCache = new ContactsCache(getActivity().getApplicationContext(), "contacts.json");
        // SearchHandler waits 1000 ms after scheduling before it runs a search of type "all".
        searhHandler = new SearchHandler(this, 1000, "all");

        // The cached list is shown at once, before any network request.
        UsersList cachedList = contactsCache.getCacheContacts();
        contactsAdapter.setUsersList(cachedList);
        contactsContainer.dataInvalidated(false);


        // With an empty cache the first page is fetched behind a progress overlay. Otherwise the
        // cache, which holds the list saved after a refreshing load, stands in for page 1. The
        // feed then continues at page 2, and addedContactsCount is primed so that paging stays
        // enabled.
        if (contactsAdapter.getUserList().size() == 0) {
            getContacts(true, "Retrieving Contacts...");
        } else {
            contactsFeed.setCurrentPage(2);
            addedContactsCount = contactsAdapter.getUserList().size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarRight1(getString(R.string.icon_search));
        getBaseActivity().setActionBarRight2(getString(R.string.icon_add_contact));

    }

    public void showEmpty(String message) {
        if (txtEmpty != null) {
            txtEmpty.setText(message);
            txtEmpty.setVisibility(View.VISIBLE);
        }

        // The grid is hidden whether or not the empty text view exists.
        contactsContainer.setVisibility(View.GONE);
    }

    public void hideEmpty() {
        if (txtEmpty != null) {
            txtEmpty.setVisibility(View.GONE);
        }

        contactsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;

            case R.id.actionBtnLeft2:
                // Search mode is left first so the refreshed list appears in the main adapter
                // rather than under old results.
                deactivateSearchMode();
                getContacts(true, "Retrieving Contacts...");
                break;

            case R.id.actionBtnRight1:
                activateSearchMode();
                break;

            case R.id.actionBtnRight2:
                openAddInviteUser();
                break;

            case R.id.actionBtnCloseSearch:
                deactivateSearchMode();
                // Drops any scheduled search and any pending result, then hides an overlay a
                // running search may have shown.
                if (searhHandler != null)
                    searhHandler.cancelSearch();
                hideProgressOverlay();
                break;
        }
    }


    public void activateSearchMode() {
        getBaseActivity().openActionBarSearchBar();
        getBaseActivity().getSearchBar().addTextChangedListener(searchTextWatcher);
    }

    public void deactivateSearchMode() {
        getBaseActivity().openActionBarActionButtons();
        getBaseActivity().getSearchBar().removeTextChangedListener(searchTextWatcher);
        // Putting the main adapter back and invalidating restores the full contact list; clearing
        // the filter adapter discards the old results.
        contactsContainer.setAdapter(contactsAdapter);
        contactsContainer.dataInvalidated(false);
        if (filterContactsAdapter != null) {
            filterContactsAdapter.clear();
        }

    }

    /**
     * Each text change cancels the pending search. A nonempty key gets a new service and a fresh
     * delay, so only text left unchanged for the whole delay is searched. An empty key only
     * cancels, leaving any shown results in place.
     */
    public void searchContacts(String key) {
        if (searhHandler != null) {
            searhHandler.cancelSearch();
            if (key.length() > 0) {
                searhHandler.setKey(key);
                searhHandler.executeDelayedSearch();
            }
        }
    }

    /**
     * With clear set, the feed paging is reset, the overlay shows progressText, and on success the
     * adapter is emptied before the new page is appended. Without it the next page is appended
     * quietly and progressText is unused.
     */
    public void getContacts(final boolean clear, String progressText) {
        hideEmpty();

        if (clear) {
            contactsFeed.reset();
            showProgressOverlay(progressText);
        }
        contactsFeed.getFeed(new CustomFutureCallBack() {

            @Override
            public void onSuccess(String result) {

                if (clear) {
                    contactsAdapter.clear();
                }

                // The contacts are read from data.contacts.result in the response JSON.
                UsersList usersList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);
                // A page with no contacts sets this to zero, which ends further paging.
                addedContactsCount = usersList.size();
                contactsAdapter.append(usersList);

                contactsContainer.dataInvalidated(clear);
                if (clear) {
                    // Cache the freshly loaded first page
                    contactsCache.setCacheContacts(contactsAdapter.getUserList());
                    contactsCache.save();

                    // After a clearing load, a second invalidation with false follows 250 ms later
                    // on a Handler of the current thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactsContainer.dataInvalidated(false);
                        }
                    }, 250);
                }

            }

            @Override
            public void onFail(String message) {
                // Only a toast is shown, so the grid keeps whatever it held before the request.
                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                // Also runs for quiet page loads where no overlay was shown.
                hideProgressOverlay();
            }
        });
    }

    /**
     * Debounces contact searches with a single reusable Runnable posted on this Handler. setKey
     * prepares a service for the key, executeDelayedSearch posts the Runnable after the delay, and
     * cancelSearch removes it and drops the service. As an inner class it calls getBaseActivity on
     * the enclosing fragment.
     */
    public class SearchHandler extends Handler {

        private String searchType;
        private ContactsFragment fragment;
        private Runnable runnable;
        private int delay;
        private Service.SearchContactService service;

        public SearchHandler(final ContactsFragment fragment, int delay, String searchType) {
            setFragment(fragment);
            setDelay(delay);
            setSearchType(searchType);

            setRunnable(new Runnable() {

                @Override
                public void run() {
                    // The service is read when the Runnable fires, so a cancelSearch before then
                    // leaves it null and nothing is requested.
                    if (getService() != null) {
                        getFragment().showProgressOverlay("Searching...");
                        getService().execute(new CustomFutureCallBack() {

                            @Override
                            public void onSuccess(String result) {
                                // A result that arrives after cancelSearch, with no new key set
                                // since, finds the service null and is discarded.
                                if (getService() == null) return;
                                UsersList filteredList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);
                                getFragment().filterContactsAdapter.setUsersList(filteredList);

                                // The search adapter replaces the main one here;
                                // deactivateSearchMode swaps it back.
                                getFragment().contactsContainer.setAdapter(getFragment().filterContactsAdapter);
                                getFragment().contactsContainer.dataInvalidated(true);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFragment().contactsContainer.dataInvalidated(false);
                                    }
                                }, 250);

                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPostExecute() {
                                // Hides the "Searching..." overlay after success or failure alike.
                                getFragment().hideProgressOverlay();
                            }

                        });
                    }


                }
            });
        }

        public void setKey(String key) {
            // Each key gets a new service object, which replaces the previous one rather than
            // changing it.
            setService(new Service.SearchContactService(getBaseActivity(), key, getSearchType()));
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void cancelSearch() {
            // Removes only the Runnable if it is still pending; a request already sent is not
            // stopped, but clearing the service makes its result be ignored.
            removeCallbacks(getRunnable());
            setService(null);
        }

        public void executeDelayedSearch() {
            postDelayed(getRunnable(), getDelay());
        }

        public ContactsFragment getFragment() {
            return fragment;
        }

        public void setFragment(ContactsFragment fragment) {
            this.fragment = fragment;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public Service.SearchContactService getService() {
            return service;
        }

        public void setService(Service.SearchContactService service) {
            this.service = service;
        }

        public String getSearchType() {
            return searchType;
        }

        public void setSearchType(String searchType) {
            this.searchType = searchType;
        }
    }


    /**
     * Only the first option, index 0, has an action; any other choice does nothing. Returning true
     * accepts the selection.
     */
    private void openAddInviteUser() {
        new BaseMaterialDialogBuilder(getActivity())
                .items(R.array.add_invite_user_options)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {


                        switch (i) {
                            case 0:
                                openAddContactUsernameEmail();
                                break;
                        }

                        return true;
                    }
                })
                .build().show();

    }

    private void openAddContactUsernameEmail() {
        // The dialog is built once on first use and reused afterwards.
        if (addUsernameEmailDialog == null) {
            addUsernameEmailDialog = new AddUsernameEmailDialog(getThisFragment());
        }
        addUsernameEmailDialog.show();
    }
}
