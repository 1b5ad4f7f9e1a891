// Stand-in for Google Play services ads (an ad service, not on Maven Central): only what AdsActivity calls.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
