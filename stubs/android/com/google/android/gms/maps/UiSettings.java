// Stand-in for Google Play services' map settings (not served by the registries here).
package com.google.android.gms.maps;

/**
 * All settings are ignored.
 */
public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
