/*
 * An activity that loads one interstitial ad, held in static fields that the static showAd also
 * uses, and finishes itself once the ad is shown, closed or fails to load. onCreate starts a load
 * only when no ad is pending and Google Play services is available, taking the ad unit id from the
 * application meta-data key ad_unit; otherwise it finishes at once. showAd shows an ad that has
 * loaded, or sets showOnLoad so the listener shows it as soon as loading completes.
 */
package com.weltenix.rsswidget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AdsActivity extends Activity {
	private static InterstitialAd interstitial;
	/**
	 * Set by showAd while the ad is still loading and consumed by onAdLoaded, which then shows the
	 * ad and clears the flag.
	 */
	private static boolean showOnLoad = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("test-aw", "AdsActivity create");
		if(interstitial == null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS){
			interstitial = new InterstitialAd(this);
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String adUnitId = ai.metaData.getString("ad_unit");
				interstitial.setAdUnitId(adUnitId);
				AdRequest adRequest = new AdRequest.Builder().build();
				Log.i("test-aw", "Loading ad");
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						Log.i("test-aw", "adLoaded");
						if(showOnLoad){
							interstitial.show();
							showOnLoad = false;
							// Clearing the static reference lets the next onCreate build and load
							// a new ad.
							interstitial = null;
							finish();
						}
						super.onAdLoaded();
					}
					@Override
					public void onAdClosed() {
						interstitial = null;
						finish();
						super.onAdClosed();
					}
					@Override
					public void onAdFailedToLoad(int errorCode) {
						interstitial = null;
						finish();
						super.onAdFailedToLoad(errorCode);
					}
				});
				interstitial.loadAd(adRequest);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				interstitial = null;
				finish();
			}
		} else {
			finish();
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("test-aw", "intent");
		super.onNewIntent(intent);
	}
	public static void showAd(){
		// With no ad pending, because none was created or it was already shown, closed or failed,
		// the call does nothing.
		if(interstitial != null){
			if(interstitial.isLoaded()){
				interstitial.show();
				showOnLoad = false;
			} else {
				showOnLoad = true;
			}
		}
	}
}
