/*
 * On its worker thread, polls the top activity of the foreground task to track another activity
 * that takes over from the starting one. Phase one polls every 100 ms for at most 1200 polls (120
 * s) until one class name, other than the system chooser, stays on top for more than 10 straight
 * polls. If that name is the starting activity, the service stops quietly. Otherwise phase two
 * polls every 250 ms for at most 1200 polls (5 minutes) and broadcasts BROUDCAST_CLOSED once it
 * leaves the top.
 */
package com.weltenix.rsswidget;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WaitTillCloseService extends IntentService {

	public static final String BROUDCAST_CLOSED = "com.weltenix.rsswidget.app_closed";
	private final int WAIT_FOR_ACTIVITY_TIME_SEC = 120;
	private final int WAIT_FOR_CLOSE_TIME_MIN = 5;
	private final int TIME_IN_ACTIVITY_TO_START_SEC = 1;
	private static final String RESOLVER_ACTIVITY = "com.android.internal.app.ResolverActivity";

	public WaitTillCloseService() {
		super("WaitTillStop");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("test-aw", "serv start");
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		int timeStart = 0;
		String startActivityName = intent.getStringExtra("startActivity");
		// Seeding with the start name lets the very first poll count toward the streak when the
		// start activity is still on top.
		String oldActivityName = startActivityName;
		String otherActivityName = null;
		int timeInOtherActivity = 0;

		while (timeStart < WAIT_FOR_ACTIVITY_TIME_SEC*10) {
			String fullName = manager.getRunningTasks(1).get(0).topActivity
					.getClassName();
			if (fullName.equals(RESOLVER_ACTIVITY) || !fullName.equals(oldActivityName)) {
				timeInOtherActivity = 0;
			} else{
				timeInOtherActivity++;
				if (timeInOtherActivity > TIME_IN_ACTIVITY_TO_START_SEC * 10) {
					if (fullName.equals(startActivityName)) {
						Log.i("test-aw", "cancel");
						break; // canceled at last moment
					}
					otherActivityName = fullName;
					Log.i("test-aw", "following " + otherActivityName);
					break;
				}
			}
			oldActivityName = fullName;
			try {
				Thread.sleep(100);
				timeStart++;
			} catch (InterruptedException e) {
				break;
			}
		}
		if (otherActivityName != null) {
			timeStart = 0;
			while (timeStart < WAIT_FOR_CLOSE_TIME_MIN * 60 * 4) {
				String fullName = manager.getRunningTasks(1).get(0).topActivity
						.getClassName();
				if (!fullName.equals(otherActivityName)) {
					Log.i("test-aw", "close");
					sendCloseBroadcast();
					break;
				}
				try {
					Thread.sleep(250);
					timeStart++;
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		Log.i("test-aw", "serv stop");
	}

	private void sendCloseBroadcast() {
		Intent closed = new Intent(BROUDCAST_CLOSED);
		sendBroadcast(closed);
	}
}
