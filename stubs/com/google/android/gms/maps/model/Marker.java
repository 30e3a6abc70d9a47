// Stand-in for Google Play services' maps Marker: one marker held by a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    public final MarkerOptions options;
    private final GoogleMap mOwner;

    public Marker(GoogleMap owner, MarkerOptions options) {
        mOwner = owner;
        this.options = options;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void showInfoWindow() {
        mOwner.showInfoWindow(this);
    }
}
