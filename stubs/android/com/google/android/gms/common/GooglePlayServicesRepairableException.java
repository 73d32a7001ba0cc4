// Stand-in for Google Play services' GooglePlayServicesRepairableException (not served by the registries here).
package com.google.android.gms.common;

/**
 * Carries no status code or repair Intent, unlike Play services' exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
