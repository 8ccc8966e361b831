/*
 * Lists nearby users in a ListView, with paging, a filter dialog and a delayed text search.
 * onViewCreated wires the list, two adapters, the feed, the cache and a SearchHandler, then shows
 * the cached first page. onNavigatedTo calls getContacts(true), which replaces that cache and the
 * list. The end-reached listener calls getContacts(false) for further pages while the last page
 * was not empty. Search results go into a second adapter that replaces the feed adapter on the
 * list until deactivateSearchMode swaps it back.
 */
package com.lorbefen.chatapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.DefaultTextWatcher;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.base.OnApply;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.contacts.RadarAdapter;
import com.lorbefen.chatapp.contacts.RadarFilterDialog;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.preferences.ContactsCache;
import com.lorbefen.chatapp.preferences.RadarPreferences;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class RadarFragment extends NavigationFragment
{
    private ListView lstRadar;
    /**
     * radarAdapter holds the feed pages and filterRadarAdapter holds search results; the list
     * shows only one of them at a time.
     */
    private RadarAdapter radarAdapter, filterRadarAdapter;
    private ContactsCache contactsCache;
    private TextView txtEmpty;
    private RadarFilterDialog radarFilter;
    private Feed.RadarFeed radarFeed;
    private SearchHandler searhHandler;
    private TextWatcher searchTextWatcher;
    /**
     * Size of the last page received; 0 stops further paging from the end-reached listener.
     */
    private int addedUsersCount;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_radar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);
        lstRadar = (ListView)view.findViewById(R.id.lstRadar);
        radarAdapter = new RadarAdapter(getBaseActivity());
        filterRadarAdapter = new RadarAdapter(getBaseActivity());
        lstRadar.setAdapter(radarAdapter);

        lstRadar.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is read from whichever adapter the list currently shows, so a click
                // works the same for search results and feed pages. The profile receives the user
                // as JSON along with the username.
                User u = (User) lstRadar.getAdapter().getItem(position);
                Intent i = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                i.putExtra("username", u.getUsername());
                i.putExtra("user", new Gson().toJson(u));
                getBaseActivity().startActivity(i, true);

                EasyTracker tracker = EasyTracker.getInstance(getBaseActivity());
                tracker.send(MapBuilder.createEvent("Radar", "UserProfile", null, null).build());
            }
        });

        radarAdapter.addOnEndReachedListener(new OnEndReachedListener(50)
        {
            @Override
            public void onEndReached()
            {
                // An empty last page leaves addedUsersCount at 0, so reaching the end again starts
                // no further request.
                if(addedUsersCount > 0)
                {
                    getContacts(false);
                }
            }
        });

        // Each text change cancels any pending search and schedules a new one for the current
        // text.
        searchTextWatcher = new DefaultTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                searchContacts(s.toString());
            }
        };

        radarFilter = new RadarFilterDialog(this, new OnApply()
        {
            @Override
            public void onApply()
            {
                // The preferences are saved and handed to the feed before the reset fetch, so that
                // fetch uses the new filter.
                radarFilter.savePreferences();
                radarFeed.setPreferences((RadarPreferences)radarFilter.getPreferences());
                getContacts(true);
            }
        });

        radarFeed = new Feed.RadarFeed(getBaseActivity(), 50, (RadarPreferences)radarFilter.getPreferences());
        contactsCache = new ContactsCache(getActivity().getApplicationContext(), "contacts_radar.json");
        // The 1000 is the millisecond delay used by postDelayed, and "all" is passed as the search
        // type to each SearchContactService.
        searhHandler = new SearchHandler(this, 1000, "all");

        // The cached list from the last reset fetch is shown until onNavigatedTo's fetch replaces
        // it.
        UsersList cachedList = contactsCache.getCacheContacts();
        radarAdapter.setUsersList(cachedList);
        radarAdapter.notifyDataSetChanged();
    }

    /**
     * txtEmpty is null-checked while lstRadar is used directly, so onViewCreated must have run
     * first.
     */
    public void showEmpty(String message)
    {
        if(txtEmpty != null)
        {
            txtEmpty.setText(message);
            txtEmpty.setVisibility(View.VISIBLE);
        }
        lstRadar.setVisibility(View.GONE);
    }

    public void hideEmpty()
    {
        if(txtEmpty != null)
        {
            txtEmpty.setVisibility(View.GONE);
        }
        lstRadar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Closing search is handled whatever the tag. It cancels any pending search and hides an
        // overlay a running search may have left.
        if(v.getId() == R.id.actionBtnCloseSearch)
        {
            deactivateSearchMode();
            if(searhHandler != null) searhHandler.cancelSearch();
            hideProgressOverlay();
        }
        else if(v.getTag(R.string.tag_fragment) == this)
        {
            switch (v.getId())
            {
                case R.id.actionBtnLeft1:
                    // Refresh leaves search mode first, so the fetched page is appended to the
                    // adapter the list is showing.
                    deactivateSearchMode();
                    getContacts(true);
                    break;

                case R.id.actionBtnRight1:
                    activateSearchMode();
                    break;

                case R.id.actionBtnRight2:
                    openRadarFilterDialog();
                    break;
            }
        }
    }

    public void activateSearchMode()
    {
        getBaseActivity().openActionBarSearchBar();
        getBaseActivity().getSearchBar().addTextChangedListener(searchTextWatcher);
    }

    public void deactivateSearchMode()
    {
        // Removes the watcher that activateSearchMode added, puts the feed adapter back on the
        // list and clears the old search results.
        getBaseActivity().openActionBarActionButtons();
        getBaseActivity().getSearchBar().removeTextChangedListener(searchTextWatcher);
        lstRadar.setAdapter(radarAdapter);
        radarAdapter.notifyDataSetChanged();

        if(filterRadarAdapter != null) filterRadarAdapter.clear();
    }

    public void openRadarFilterDialog()
    {
       radarFilter.show();
    }

    /**
     * Only the last key typed within the delay is searched. For example, "a" then "an" typed
     * within one second runs a single search for "an". An empty key only cancels, leaving the
     * current list as it is.
     */
    public void searchContacts(String key)
    {
        if(searhHandler != null)
        {
            searhHandler.cancelSearch();
            if(key.length() > 0)
            {
                searhHandler.setKey(key);
                searhHandler.executeDelayedSearch();
            }
        }
    }

    /**
     * Applies the same location rules as the moments screen: without brute location, a null or 0,0
     * last position shows a message and makes no request. Unlike moments, a reset does not re-read
     * the filter here, because onApply pushes the preferences to the feed.
     */
    public void getContacts(final boolean reset)
    {
        SettingsPreferences settingsPreferences = new SettingsPreferences(getActivity().getApplicationContext());
        boolean isBruteLocationEnabled = Boolean.parseBoolean(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION));

        if(!isBruteLocationEnabled)
        {
            LatLng latLng = LocationUtils.getLastKnownLatLng();
            if(latLng == null)
            {
                showEmpty("Please enable location services\nto get users.");
                return;
            }
            else if(latLng.latitude == 0 && latLng.longitude == 0)
            {
                showEmpty("Current location isn't captured yet.\nPlease try again a little later");
                return;
            }
        }

        hideEmpty();

        if(reset)
        {
            radarFeed.reset();
            showProgressOverlay("Searching Radar...");
        }

        radarFeed.getFeed(new CustomFutureCallBack()
        {
            @Override
            public void onSuccess(String result)
            {
                UsersList usersList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);
                if(reset)
                {
                    // Before clearing, the first page just received is cached.
                    contactsCache.setCacheContacts(usersList);
                    contactsCache.save();
                    radarAdapter.clear();
                }
                // addedUsersCount is updated on every page, so the end-reached listener sees the
                // size of the latest one.
                addedUsersCount = usersList.size();
                radarAdapter.append(usersList);
                radarAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String message)
            {
                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute()
            {
                hideProgressOverlay();
            }
        });
    }

    @Override
    public void onNavigatedTo()
    {
        super.onNavigatedTo();

        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", getClass().getName());
        tracker.send(MapBuilder.createAppView().build());

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(getString(R.string.icon_search));
        getBaseActivity().setActionBarRight2(getString(R.string.icon_filter));
        getContacts(true);
    }

    @Override
    public void onNavigatedFrom()
    {
        super.onNavigatedFrom();
    }

    /**
     * Delays a contact search on this Handler, which is created in onViewCreated and so posts to
     * that thread's looper. The runnable is built once and reused. setKey replaces the service
     * without running it, executeDelayedSearch posts the runnable, and cancelSearch both removes
     * it and nulls the service. The runnable does nothing when the service is null.
     */
    public class SearchHandler extends Handler
    {
        private RadarFragment fragment;
        private int delay;
        private Runnable runnable;
        private Service.SearchContactService service;
        private String searchType;

        public SearchHandler(RadarFragment fragment, int delay, String searchType)
        {
            setFragment(fragment);
            setDelay(delay);
            setSearchType(searchType);

            setRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getService() != null)
                    {
                        // A progress overlay is shown for each search run; onPostExecute hides it
                        // through the fragment.
                        getFragment().showProgressOverlay("Searching...");
                        getService().execute(new CustomFutureCallBack()
                        {
                            @Override
                            public void onSuccess(String result)
                            {
                                // A search closed since it was sent shows nothing.
                                if (getService() == null) return;
                                UsersList filteredList = JsonPath.compile("$.data.contacts.result").read(result, UsersList.class);
                                // Results replace the whole search adapter and put it on the list;
                                // the feed adapter keeps its pages for when search mode ends.
                                filterRadarAdapter.setUsersList(filteredList);
                                lstRadar.setAdapter(filterRadarAdapter);
                                radarAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFail(String message)
                            {
                                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPostExecute()
                            {
                                getFragment().hideProgressOverlay();
                            }
                        });
                    }
                }
            });
        }

        public void setKey(String key)
        {
            // Builds a new service for the key without starting it; the runnable executes it after
            // the delay.
            setService(new Service.SearchContactService(getBaseActivity(), key, getSearchType()));
        }

        public Runnable getRunnable()
        {
            return runnable;
        }

        public void setRunnable(Runnable runnable)
        {
            this.runnable = runnable;
        }

        public void cancelSearch()
        {
            // Removes a search not yet started; dropping the service keeps a request already
            // executing from showing its result.
            removeCallbacks(getRunnable());
            setService(null);
        }

        public void executeDelayedSearch()
        {
            // Callers cancel before posting, so at most one delayed search is pending from
            // searchContacts.
            postDelayed(getRunnable(), getDelay());
        }

        public RadarFragment getFragment()
        {
            return fragment;
        }

        public void setFragment(RadarFragment fragment)
        {
            this.fragment = fragment;
        }

        public int getDelay()
        {
            return delay;
        }

        public void setDelay(int delay)
        {
            this.delay = delay;
        }

        /**
         * Null before the first key and after every cancel; both the runnable and the success
         * callback check it.
         */
        public Service.SearchContactService getService()
        {
            return service;
        }

        public void setService(Service.SearchContactService service)
        {
            this.service = service;
        }

        public String getSearchType()
        {
            return searchType;
        }

        public void setSearchType(String searchType)
        {
            this.searchType = searchType;
        }
    }
}
