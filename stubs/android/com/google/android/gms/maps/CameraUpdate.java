// Stand-in for Google Play services' CameraUpdate (not served by the registries here): the map draws nothing, so it holds nothing.
package com.google.android.gms.maps;

public class CameraUpdate {
}
