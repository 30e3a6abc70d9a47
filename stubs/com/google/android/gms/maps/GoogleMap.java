// Stand-in for Google Play services' GoogleMap (the maps renderer can't be had here): it keeps the
// markers, circles and camera it is given and shows them as plain text lines in the fragment's view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final Context mContext;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private TextView mView;
    private Marker mInfoWindow;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocation;

    GoogleMap(Context context) {
        mContext = context;
    }

    void setView(TextView view) {
        mView = view;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        mCircles.add(circle);
        redraw();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) mTarget = update.target;
        if (update.zoom != null) mZoom = update.zoom;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only fine location passes here, whereas Play services also accepts coarse location
        // alone.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION");
        }
        mMyLocation = enabled;
        redraw();
    }

    /** Called by Marker.remove and Circle.remove. */
    public void remove(Object shape) {
        if (shape == mInfoWindow) mInfoWindow = null;
        mMarkers.remove(shape);
        mCircles.remove(shape);
        redraw();
    }

    /** Called by Marker.showInfoWindow: one info window at a time. */
    public void showInfoWindow(Marker marker) {
        mInfoWindow = marker;
        redraw();
    }

    /** What the map shows, a line each: camera, my-location layer, circles, markers. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        lines.add("camera: " + mTarget + " zoom " + mZoom);
        lines.add("my location: " + (mMyLocation ? "on" : "off"));
        for (Circle circle : mCircles) {
            lines.add("circle: centre " + circle.options.center + " radius " + circle.options.radius + " m");
        }
        for (Marker marker : mMarkers) {
            lines.add("marker: " + marker.options.title + " at " + marker.options.position
                    + (marker == mInfoWindow ? " [info window]" : ""));
        }
        return lines;
    }

    private void redraw() {
        if (mView != null) mView.setText(android.text.TextUtils.join("\n", lines()));
    }
}
