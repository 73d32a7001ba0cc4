// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (not served by the registries here).
package com.google.android.gms.common;

/**
 * Carries no error code, unlike Play services' exception.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
