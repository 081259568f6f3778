// Stand-in for Google Play Services maps (not served by any registry): a support-v4 Fragment holding one GoogleMap.
// It draws no map (blank view); getMapAsync hands the map to the callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        handler.post(this::deliver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(getActivity());
        handler.post(this::deliver);
        return new FrameLayout(getActivity());
    }

    private void deliver() {
        while (map != null && isAdded() && !waiting.isEmpty()) waiting.remove(0).onMapReady(map);
    }
}
