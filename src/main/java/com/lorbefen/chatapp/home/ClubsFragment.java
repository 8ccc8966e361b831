/*
 * Searches clubs page by page on the server and shows them both as a list and as green markers on
 * a Google map, with tabs that pick the search type, a filter dialog and a button to create a
 * club. onViewCreated asks for the map asynchronously, then builds the filter, the feed, three
 * tabs and the list. onMapReady, tab selection, onNavigatedTo, refresh, filter apply and an OK
 * return from club screens each call getClubs(true). getClubs draws a location circle on reset,
 * sets the search type from the selected tab, then fetches; on success it fills the adapter and
 * redraws the map from the adapter's whole list. Each marker's snippet holds its club as JSON,
 * which the info window adapter and the click listener decode.
 */
package com.lorbefen.chatapp.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.NavigationFragment;
import com.lorbefen.chatapp.base.OnApply;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.club.ClubEditActivity;
import com.lorbefen.chatapp.club.ClubNameActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.club.ClubsFilterDialog;
import com.lorbefen.chatapp.club.ClubsListAdapter;
import com.lorbefen.chatapp.club.ClubsPreferences;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.ClubsList;
import com.lorbefen.chatapp.model.MapZoomLevelResolution;
import com.lorbefen.chatapp.service.Feed;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;
import com.neokree.materialtabs.MaterialTab;
import com.neokree.materialtabs.MaterialTabHost;
import com.neokree.materialtabs.MaterialTabListener;

public class ClubsFragment extends NavigationFragment implements OnMapReadyCallback {
    /**
     * Request codes for the edit and profile screens opened from marker clicks; onActivityResult
     * reloads on RESULT_OK for either.
     */
    public static final int REQUEST_CLUB_EDIT = 100;
    public static final int REQUEST_CLUB_PROFILE = 200;
    /**
     * Set in onViewCreated and cleared to null in onDestroy.
     */
    public static ClubsFragment activeClubsFragment;
    /**
     * Its selected position decides the search type in getClubs.
     */
    MaterialTabHost tabhost;
    /**
     * Null until onMapReady runs; getClubs skips all map work while it is null.
     */
    private GoogleMap map;
    private SupportMapFragment fragmentMap;
    private ListView lstClubs;
    private ClubsListAdapter clubsListAdapter;
    private ClubsFilterDialog clubsFilter;
    private Feed.ClubsFeed clubsFeed;
    private int addedClubsCount;
    /**
     * Circle around the coarse location, resized by onCameraChange and redrawn by getClubs after
     * it clears the map; null when the last reset found no location.
     */
    private Circle circleLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clubs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activeClubsFragment = this;

        fragmentMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap);
        // onMapReady runs later, so map is not set when this method returns.
        fragmentMap.getMapAsync(this);

        clubsFilter = new ClubsFilterDialog(this, new OnApply() {
            @Override
            public void onApply() {
                // Saves the chosen filter, hands the same preferences to the feed, and fetches
                // again from the first page.
                clubsFilter.savePreferences();
                clubsFeed.setPreferences((ClubsPreferences) clubsFilter.getPreferences());
                getClubs(true);
            }
        });

        // The feed starts with the filter's stored preferences, so clubsFilter must be built
        // before it.
        clubsFeed = new Feed.ClubsFeed(getBaseActivity(), 50, (ClubsPreferences) clubsFilter.getPreferences());

        tabhost = (MaterialTabHost) view.findViewById(R.id.tabhost);
        tabhost.setTextColor(0xffff0000);
        tabhost.setPrimaryColor(0xff00ffff);

        MaterialTab tab = tabhost.newTab();
        tab.setText("All Clubs");
        // Each tab gets its own listener; selecting one reruns a reset search.
        tab.setTabListener(new ClubsTabListener());
        tabhost.addTab( tab );

        tab = tabhost.newTab();
        tab.setText("Member Clubs");
        tab.setTabListener(new ClubsTabListener());
        tabhost.addTab( tab );

        tab = tabhost.newTab();
        tab.setText("My Clubs");
        tab.setTabListener(new ClubsTabListener());
        tabhost.addTab( tab );

        tabhost.setSelectedNavigationItem(0);

        lstClubs = (ListView) view.findViewById(R.id.lstClubs);
        clubsListAdapter = new ClubsListAdapter(this);
        lstClubs.setAdapter(clubsListAdapter);

        clubsListAdapter.addOnEndReachedListener(new OnEndReachedListener(50) {
            @Override
            public void onEndReached() {
                // Pages further only while the previous fetch added clubs, in the same way as the
                // chats list.
                if (addedClubsCount > 0) {
                    getClubs(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared so the static field does not keep pointing at a destroyed fragment.
        activeClubsFragment = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with this fragment are handled; addClub is the last case, so no break
        // follows it.
        if (v.getTag(R.string.tag_fragment) == this)
            switch (v.getId()) {
                case R.id.actionBtnLeft1:
                    // Cancels the feed's current request before restarting from the first page.
                    clubsFeed.cancel();
                    getClubs(true);
                    break;
                case R.id.actionBtnRight1:
                    openClubsFilterDialog();
                    break;
                case R.id.actionBtnRight2:
                    addClub();
            }
    }

    public void addClub() {
        Intent i = new Intent(getBaseActivity(), ClubNameActivity.class);
        // Club creation starts from an empty Club as JSON; FLAG_ACTIVITY_NO_HISTORY keeps that
        // screen out of the back stack once the user leaves it, and it is started without a
        // request code, so onActivityResult never sees its result.
        i.putExtra("club", new Gson().toJson(new Club()));
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        getBaseActivity().startActivity(i);
    }

    public void openClubsFilterDialog() {
        clubsFilter.show();
    }

    @Override
    public void onMapReady(GoogleMap map) {

        this.map = map;

        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.setMyLocationEnabled(true);
        this.map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        this.map.setOnInfoWindowClickListener(new MarkerOnInfoWindowClickListener());
        // Rounds zoom to the nearest level and uses that level's MapZoomLevelResolution value
        // divided by 20 as the radius; for example zoom 13.6 gives (int)(14.1) = 14.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (circleLocation != null) {
                    circleLocation.setRadius(MapZoomLevelResolution.getMapZoomLevelResolution((int) (cameraPosition.zoom + 0.5)) / 20.0);
                }
            }
        });

        // Fetches once the map exists so the first results can be drawn as markers.
        getClubs(true);

    }

    public void getClubs(final boolean reset) {

        if (map != null && reset) {
            // With no coarse location, no circle is kept and the camera moves to the last known
            // position if there is one.
            LatLng bruteLocation = LocationUtils.getBruteLocation(getActivity());

            if (bruteLocation != null) {
                // Each reset adds a new circle and keeps only the latest in circleLocation;
                // map.clear after results removes older ones and draws that one again.
                circleLocation = map.addCircle(new CircleOptions()
                        .center(bruteLocation)
                        .strokeColor(Color.RED)
                        .fillColor(Color.BLUE));

                circleLocation.setStrokeWidth(3);
                // The radius uses the same rounding as onCameraChange, so a new circle matches the
                // current zoom before any camera change.
                circleLocation.setRadius(MapZoomLevelResolution.getMapZoomLevelResolution((int) (map.getCameraPosition().zoom + 0.5)) / 20.0);
                map.animateCamera(CameraUpdateFactory.newLatLng(bruteLocation));
            } else {
                circleLocation = null;
                LatLng latLng = LocationUtils.getLastKnownLatLng();
                if (latLng != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        }

        // search type follows the selected tab: all, member, own clubs
        switch (tabhost.getSelectedNavigationPosition()) {
            case 0:
                clubsFeed.setSearchType(0);
                clubsListAdapter.setIsMyClub(false);
                break;
            case 1:
                clubsFeed.setSearchType(1);
                clubsListAdapter.setIsMyClub(false);
                break;
            // Only the My Clubs tab marks the adapter as holding own clubs, which makes marker
            // clicks open the edit screen instead of the profile.
            case 2:
                clubsFeed.setSearchType(2);
                clubsListAdapter.setIsMyClub(true);
                break;
        }

        if (reset) {
            // The feed is reset only after its search type is set, so the first page comes from
            // the selected tab.
            clubsFeed.reset();
        }

        // The overlay is shown for every fetch, paging included, and onPostExecute hides it.
        showProgressOverlay("Searching clubs...");

        clubsFeed.getFeed(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {

                try {
                    // Reads the club array at $.data.clubs.result of the response into a
                    // ClubsList.
                    ClubsList clubsList = JsonPath.compile("$.data.clubs.result").read(result, ClubsList.class);
                    addedClubsCount = clubsList.size();
                    if (reset) {
                        clubsListAdapter.clear();
                    }

                    clubsListAdapter.appendClubsList(clubsList);
                    clubsListAdapter.notifyDataSetChanged();

                    if (map != null) {
                        // map.clear removes every marker and circle, so the circle is rebuilt from
                        // its old center and radius, and markers are drawn for all clubs in the
                        // adapter, not only this page.
                        map.clear();
                        if (circleLocation != null) {
                            double radius = circleLocation.getRadius();
                            circleLocation = map.addCircle(new CircleOptions()
                                    .center(circleLocation.getCenter())
                                    .strokeColor(Color.RED)
                                    .fillColor(Color.BLUE));
                            circleLocation.setStrokeWidth(3);
                            circleLocation.setRadius(radius);
                        }

                        for (Club club : clubsListAdapter.getClubsList()) {
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                            MarkerOptions markerOption = new MarkerOptions();
                            markerOption.position(new LatLng(club.getLatitude(), club.getLongitude()));
                            markerOption.icon(bitmapDescriptor);
                            // The whole Club goes into the snippet as JSON so the info window and
                            // click handlers can rebuild it without a lookup.
                            markerOption.snippet(String.valueOf(new Gson().toJson(club)));
                            markerOption.draggable(true);
                            map.addMarker(markerOption);
                        }
                    }
                }catch (Exception ex){

                }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CLUB_EDIT && resultCode == Activity.RESULT_OK) {
            // After an edit the My Clubs tab is selected before reloading, so the search runs for
            // own clubs.
            tabhost.setSelectedNavigationItem(2);
            getClubs(true);
        } else if (requestCode == REQUEST_CLUB_PROFILE && resultCode == Activity.RESULT_OK) {
            getClubs(true);
        }
    }

    @Override
    public void onNavigatedTo() {
        super.onNavigatedTo();

        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", getClass().getName());
        tracker.send(MapBuilder.createAppView().build());

        getBaseActivity().setActionBarLeft1(getString(R.string.icon_refresh));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(getString(R.string.icon_filter));
        getBaseActivity().setActionBarRight2(getString(R.string.icon_add));

        getClubs(true);
    }

    @Override
    public void onNavigatedFrom() {
        super.onNavigatedFrom();
    }

    /**
     * Own clubs open ClubEditActivity with the full club JSON; clubs from the other tabs open
     * ClubProfileActivity with only the id. Both open for result, so a RESULT_OK return reloads
     * the list.
     */
    class MarkerOnInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {
            String snippet = marker.getSnippet();

            // A marker with no snippet does nothing when its info window is clicked.
            if (snippet != null && !snippet.isEmpty()) {
                Club club = new Gson().fromJson(snippet, Club.class);

                if (clubsListAdapter.getIsMyClub()) {
                    Intent i = new Intent(getActivity(), ClubEditActivity.class);
                    i.putExtra("club", new Gson().toJson(club));
                    getBaseActivity().startActivityForResult(i, REQUEST_CLUB_EDIT, true);
                } else {
                    Intent i = new Intent(getActivity(), ClubProfileActivity.class);
                    i.putExtra("clubId", club.getId());
                    getBaseActivity().startActivityForResult(i, REQUEST_CLUB_PROFILE, true);
                }
            }
        }
    }

    /**
     * getInfoWindow returns null so the map keeps its default window frame and asks
     * getInfoContents for what goes inside.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Stays null when the marker has no snippet, which makes the map fall back to its
            // default contents.
            View v = null;
            String snippet = marker.getSnippet();

            if (snippet != null && !snippet.isEmpty()) {
                Club club = new Gson().fromJson(snippet, Club.class);

                // Inflated with no parent because the map draws the returned view itself.
                v = getActivity().getLayoutInflater().inflate(R.layout.marker_club, null);

                TextView txtName = (TextView) v.findViewById(R.id.txtName);
                TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);

                txtName.setText(club.getName());
                txtDescription.setText(club.getDescription());
            }

            return v;
        }
    }

    /**
     * Only onTabSelected acts; reselecting the current tab or leaving a tab does nothing.
     */
    private class ClubsTabListener implements MaterialTabListener {

        public ClubsTabListener() {
        }

        @Override
        public void onTabSelected(MaterialTab tab) {
            // Marks the tab as selected in the host before getClubs reads the selected position to
            // choose the search type.
            tabhost.setSelectedNavigationItem(tab.getPosition());
            getClubs(true);
        }

        @Override
        public void onTabReselected(MaterialTab tab) {
        }

        @Override
        public void onTabUnselected(MaterialTab tab) {
        }
    }
}
