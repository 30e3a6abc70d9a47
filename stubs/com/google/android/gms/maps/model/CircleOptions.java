// Stand-in for Google Play services' maps CircleOptions: what a new circle shows.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public LatLng center;
    public double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** The text rendering shows no stroke or fill. */
    public CircleOptions strokeWidth(float strokeWidth) {
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        return this;
    }
}
