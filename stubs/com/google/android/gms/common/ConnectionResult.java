// Stand-in for Google Play services (an ad service, not on Maven Central): only what AdsActivity calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
