// Stand-in for com.google.android.gms.maps.MapFragment: a framework fragment holding one GoogleMap
// stand-in over a blank view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.attach(inflater.getContext());
    }

    @Override
    public void onDestroy() {
        map.release();
        super.onDestroy();
    }

    /** Calls back with this fragment's map, posted on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliver(callback);
    }
}
