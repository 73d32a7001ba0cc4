// Stand-in for Google Play services' ConnectionResult (not served by the registries here).
package com.google.android.gms.common;

/**
 * Holds no error code or resolution, unlike Play services' ConnectionResult.
 */
public class ConnectionResult {
}
