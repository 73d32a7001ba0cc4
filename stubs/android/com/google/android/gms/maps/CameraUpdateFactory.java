// Stand-in for Google Play services' CameraUpdateFactory (not served by the registries here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    /**
     * Position and zoom are ignored.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
