// Stand-in for Google Play services' MarkerOptions (not served by the registries here).
package com.google.android.gms.maps.model;

public class MarkerOptions {

    String title;
    BitmapDescriptor icon;

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    /**
     * The position is discarded here, while the real MarkerOptions keeps it.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
