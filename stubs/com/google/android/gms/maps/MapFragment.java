// Stands in for Google Maps' MapFragment (framework fragment): shows the stand-in map and hands it out through getMapAsync.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(getActivity());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map().attachView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map().deliverTo(callback);
    }
}
