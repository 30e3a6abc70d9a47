// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is a plain
// text rendering of its GoogleMap stand-in, handed over on the main thread after getMapAsync returns.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    private GoogleMap getMap() {
        if (mMap == null) mMap = new GoogleMap(getActivity());
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        getMap().setView(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posts from any thread, whereas Play services' getMapAsync throws when called off the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }
}
