// Stand-in for Google Play services' exception of the same name (see AdvertisingIdClient).
package com.google.android.gms.common;

/**
 * Extends Exception directly, not UserRecoverableException as in Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
