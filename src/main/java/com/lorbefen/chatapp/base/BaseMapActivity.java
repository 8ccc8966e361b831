package com.lorbefen.chatapp.base;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.guiang.chatapp.indonesia.R;

/**
 * A screen with the action bar, a full map and a progress overlay. Subclasses set the action bar
 * buttons after super.onCreate and call super.onMapReady before using getMap().
 */
public abstract class BaseMapActivity extends BaseActivity implements OnMapReadyCallback {

    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_map);
        // Clear all four action bar buttons; subclasses set their own after super.onCreate
        // returns.
        setActionBarLeft1(null);
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(null);

        MapFragment fragmentMap = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMap);
        // onMapReady is called later on the main thread, and getMap() returns null until it is.
        fragmentMap.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
    }

    public GoogleMap getMap() {
        return map;
    }
}
