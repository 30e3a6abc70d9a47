// Stand-in for Google Play services' maps BitmapDescriptor: a marker's icon, which the text
// rendering of the map does not show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
