/*
 * Lets the user pick several contacts from a paged grid and send them back to the calling activity
 * as a JSON result. Two adapters share one selectedContacts list: the main adapter is filled page
 * by page from contactsFeed, and the filter adapter is filled from search results. The container
 * switches between the two adapters. Tapping a tile toggles the user in the shared list and adds
 * or removes a mini tile in the strip of selected users. Typing in the search bar goes through
 * SearchHandler, which waits 1000 ms after the last change. Closing search cancels any pending
 * search and restores the main adapter.
 */
package com.lorbefen.chatapp.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comcast.freeflow.core.AbsLayoutContainer;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.layouts.VGridLayout;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.DefaultTextWatcher;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.service.BaseFeed;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.OnScrollUpDownListener;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.nebhale.jsonpath.JsonPath;

public class SelectContactsFragment extends BaseFragment {
    private FreeFlowContainer contactsContainer;
    private SelectContactsAdapter selectContactsAdapter;
    private SelectContactsAdapter filterSelectContactsAdapter;
    private SearchHandler searhHandler;
    private TextWatcher searchTextWatcher;
    private BaseFeed contactsFeed;
    /**
     * Size of the last page received; zero stops the end-reached listener from asking for more.
     */
    private int addedContactsCount;

    /**
     * The one selection list, handed to both adapters in onViewCreated.
     */
    private UsersList selectedContacts;

    /**
     * Strip of mini tiles for selected users, each tagged with its username.
     */
    private LinearLayout containerSelectedContacts;

    public SelectContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        VGridLayout vgridLayout = new VGridLayout();
        // Square cells a quarter of the screen width wide, so four tiles fit across.
        VGridLayout.LayoutParams params = new VGridLayout.LayoutParams(size.x / 4, size.x / 4);
        vgridLayout.setLayoutParams(params);

        contactsContainer = (FreeFlowContainer) getView().findViewById(R.id.friendsFreeFlowContainer);
        selectContactsAdapter = new SelectContactsAdapter(getBaseActivity());
        filterSelectContactsAdapter = new SelectContactsAdapter(getBaseActivity());

        contactsContainer.setLayout(vgridLayout);
        contactsContainer.setAdapter(selectContactsAdapter);

        contactsContainer.setOnItemClickListener(new AbsLayoutContainer.OnItemClickListener() {
            @Override
            public void onItemClick(AbsLayoutContainer parent, FreeFlowItem proxy) {
                final User u = (User)proxy.data;
                final int position = proxy.itemIndex;

                Log.d("onItemClick", "user: " + u.getUsername() );

                // Passes whichever adapter is attached, so the remove and re-insert in
                // toggleUserToSelected act on the list being shown.
                toggleUserToSelected(u
                        , position
                        , contactsContainer.getAdapter() == getSelectContactsAdapter()?getSelectContactsAdapter():getFilterSelectContactsAdapter());
            }
        });


        final OnScrollUpDownListener onScrollUpDownListener = new OnScrollUpDownListener() {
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
            // Last scroll percentage seen. A larger value counts as scrolling down and hides the
            // tab navigation; an equal or smaller one shows it.
            float currentScrollY = 0;

            @Override
            public void onScroll(FreeFlowContainer container) {
                if (container.getScrollPercentY() > currentScrollY )
                    onScrollUpDownListener.onScrollDown();
                else
                    onScrollUpDownListener.onScrollUp();

                currentScrollY = container.getScrollPercentY();
            }
        });

        selectContactsAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                // An empty last page ends paging, because addedContactsCount is then zero.
                if (addedContactsCount > 0)
                    getContacts(false, "Loading...");
            }
        });


        // Each text change cancels the pending search and starts a new delay.
        searchTextWatcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchContacts(s.toString());
            }
        };

        // Pages of 50 contacts, the same number given to the end-reached listener above.
        contactsFeed = new Feed.ContactsFeed(getBaseActivity(), 50);
        searhHandler = new SearchHandler(this, 1000, "friends");
        selectedContacts = new UsersList();

        // Sharing one list means a user checked in search results also shows as checked in the
        // full list.
        selectContactsAdapter.setSelectedContacts(selectedContacts);
        filterSelectContactsAdapter.setSelectedContacts(selectedContacts);


        containerSelectedContacts = (LinearLayout) getView().findViewById(R.id.containerSelectedContacts);



        // Loads the first page only when the adapter is empty. Otherwise the feed is moved to page
        // 2 so the next end-reached fetch does not request the first page again.
        if (selectContactsAdapter.getUserList().size() == 0)
            getContacts(true, "Retrieving Contacts...");
        else
            contactsFeed.setCurrentPage(2); // hardcoded implementation
    }

    @Override
    public void onResume(){
        super.onResume();

        // These four action-bar slots correspond to the cases handled in onClick.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(getString(R.string.icon_search));
        getBaseActivity().setActionBarRight2(getString(R.string.icon_check));
    }

    /**
     * Users are matched by hasUser and removed by username, so a second tap on the same user
     * undoes the first.
     */
    private void toggleUserToSelected(final User u, final int position, final SelectContactsAdapter adapter){
        if (getSelectedContacts().hasUser(u)){
            getSelectedContacts().remove(u.getUsername());
            removeUserFromContainer(u);
        }
        else{
            getSelectedContacts().add(u);
            addUserToContainer(u);
        }

        // Removing the item and putting it back at the same index 25 ms later makes the container
        // bind that tile again, which redraws its check overlay. Cancelling the layout animator
        // after each change stops the grid from animating the swap.
        adapter.getSection().getData().remove(position);
        contactsContainer.notifyDataSetChanged();
        contactsContainer.getLayoutAnimator().cancel();

        // The Handler is created on the thread handling the click, so the re-insert runs on that
        // same thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                adapter.getSection().getData().add(position, u);
                contactsContainer.notifyDataSetChanged();
                contactsContainer.getLayoutAnimator().cancel();
            }
        }, 25);
    }

    private void addUserToContainer(final User u){
        // Mini tiles are squares as tall as the action bar minimum height.
        float size = getResources().getDimension(R.dimen.actionbar_min_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)size, (int)size);
        View box = View.inflate(getActivity().getApplicationContext(), R.layout.box_freeflow_mini, null);
        box.setLayoutParams(params);
        containerSelectedContacts.addView(box);

        box.findViewById(R.id.subtitleContainer).setVisibility(View.GONE);
        ((TextView) box.findViewById(R.id.txtTitle)).setText(u.getUsername());

        if (u.getProfPhoto() != null && !u.getProfPhoto().isEmpty()) {
            String imageUrl = Service.MediaService.generateImageUrl(u.getProfPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE);
            Ion.with((ImageView)box.findViewById(R.id.imgPic)).load(imageUrl);
        }

        // The username tag is what removeUserFromContainer matches against.
        box.setTag(u.getUsername());
    }

    private void removeUserFromContainer(User u){
        // Removes only the first box whose tag equals the username.
        for (int i = 0; i < containerSelectedContacts.getChildCount(); i++){
            View v = containerSelectedContacts.getChildAt(i);
            if (v.getTag().toString().equals(u.getUsername())) {
                containerSelectedContacts.removeViewAt(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                return;
            case R.id.actionBtnRight1:
                activateSearchMode();
                return;
            case R.id.actionBtnRight2:
                returnSelectedUsers();
                return;
            case R.id.actionBtnCloseSearch:
                deactivateSearchMode();

                // Cancelling also drops the service, so a search still in flight puts no results
                // on screen.
                if (searhHandler != null)
                    searhHandler.cancelSearch();

                // make sure that progress overlay is hidden
                hideProgressOverlay();

                return;
        }
    }

    public void activateSearchMode(){
        getBaseActivity().openActionBarSearchBar();
        getBaseActivity().getSearchBar().addTextChangedListener(searchTextWatcher);
    }

    public void deactivateSearchMode(){
        getBaseActivity().openActionBarActionButtons();
        getBaseActivity().getSearchBar().removeTextChangedListener(searchTextWatcher);

        // Puts the full contact list back, together with its selection marks.
        contactsContainer.setAdapter(selectContactsAdapter);
        contactsContainer.dataInvalidated(false);

        // Empties the filter adapter so old results do not show when the next search swaps it in.
        if (filterSelectContactsAdapter != null)
            filterSelectContactsAdapter.clear();
    }

    /*
     * search Friends
     */
    public void searchContacts(String key) {
        // Every call cancels the previous pending search. An empty key only cancels, so clearing
        // the text leaves the last results on screen.
        if (searhHandler != null) {
            searhHandler.cancelSearch();

            if (key.length() > 0) {
                searhHandler.setKey(key);
                searhHandler.executeDelayedSearch();
            }
        }
    }

    /**
     * With reset, the feed restarts, an overlay shows message, and the adapter is cleared before
     * the first page is added. Without reset, the next page is appended and message is not used.
     */
    public void getContacts(final boolean reset, String message){
        if (reset) {
            contactsFeed.reset();
            showProgressOverlay(message);
        }

        contactsFeed.getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                if (reset)
                    selectContactsAdapter.clear();

                // Contacts are read from the path $.data.contacts.result of the response.
                UsersList usersList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);

                addedContactsCount = usersList.size();

                selectContactsAdapter.append(usersList);
                contactsContainer.dataInvalidated(reset);

                if (reset) {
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
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute(){
                // Runs after success or failure, including paging loads that never showed an
                // overlay.
                hideProgressOverlay();
            }
        });
    }

    private void returnSelectedUsers(){
        Intent i = new Intent();
        // The caller receives the selection as JSON under the extra "users", with RESULT_OK.
        i.putExtra("users", new Gson().toJson(selectedContacts));
        getBaseActivity().setResult(Activity.RESULT_OK, i);
        getBaseActivity().finish(true);
    }

    /**
     * Debounces contact searches on the fragment's thread. setKey stores a new
     * SearchContactService, executeDelayedSearch posts the single stored runnable after the delay,
     * and cancelSearch removes it and clears the service. When the runnable runs it executes the
     * current service and, on success, puts the results into the filter adapter.
     */
    public class SearchHandler extends Handler {
        private int delay;
        private Service.SearchContactService service;
        private String searchType;
        private SelectContactsFragment fragment;
        private Runnable runnable;

        public SearchHandler(final SelectContactsFragment fragment, int delay, String searchType) {
            setFragment(fragment);
            setDelay(delay);
            setSearchType(searchType);
            setRunnable(new Runnable() {
                public void run() {
                    // A null service means the search was cancelled before the delay ran out, so
                    // nothing is sent.
                    if (getService() != null) {
                        getFragment().showProgressOverlay("Searching...");

                        getService().execute(new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                if (getService() == null) return;
                                UsersList filteredList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);

                                // The results replace the filter adapter's list, and that adapter
                                // is swapped into the grid.
                                filterSelectContactsAdapter.setUsersList(filteredList);
                                contactsContainer.setAdapter(filterSelectContactsAdapter);
                                contactsContainer.dataInvalidated(true);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        contactsContainer.dataInvalidated(false);
                                    }
                                }, 250);
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPostExecute(){
                                getFragment().hideProgressOverlay();
                            }
                        });
                    }
                }
            });
        }

        public void setKey(String key){
            // Only prepares the request; nothing is sent until the posted runnable runs.
            setService(new Service.SearchContactService(getBaseActivity(), key, getSearchType()));
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void cancelSearch(){
            // Removes the pending runnable; dropping the service keeps a request that has already
            // started from showing its result.
            removeCallbacks(getRunnable());
            setService(null);
        }

        public void executeDelayedSearch(){
            // Must follow setKey, or the runnable finds no service. Typing "a" and then "b" within
            // 1000 ms cancels the first post, so only "ab" is searched, 1000 ms after the second
            // key.
            postDelayed(getRunnable(), getDelay());
        }

        public SelectContactsFragment getFragment() {
            return fragment;
        }

        public void setFragment(SelectContactsFragment fragment) {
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

    public SelectContactsAdapter getSelectContactsAdapter() {
        return selectContactsAdapter;
    }

    public void setSelectContactsAdapter(SelectContactsAdapter selectContactsAdapter) {
        this.selectContactsAdapter = selectContactsAdapter;
    }

    public SelectContactsAdapter getFilterSelectContactsAdapter() {
        return filterSelectContactsAdapter;
    }

    public void setFilterSelectContactsAdapter(SelectContactsAdapter filterSelectContactsAdapter) {
        this.filterSelectContactsAdapter = filterSelectContactsAdapter;
    }

    public UsersList getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(UsersList selectedContacts) {
        this.selectedContacts = selectedContacts;
    }
}
