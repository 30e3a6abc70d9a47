// Stand-in for Google Play services' maps Circle: one circle held by a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    public final CircleOptions options;
    private final GoogleMap mOwner;

    public Circle(GoogleMap owner, CircleOptions options) {
        mOwner = owner;
        this.options = options;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
