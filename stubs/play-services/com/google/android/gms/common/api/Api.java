/* Stand-in for Google Play services' Api: only what this app needs; a marker passed to
 * GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

public final class Api {
}
