/*
 * Drives a home-screen RSS widget: it schedules one repeating alarm that runs RssService for the
 * feed and one alarm per widget that sends WidgetUpdateService the ACTION_NEXT action. It keeps
 * the feed alarm running while any widget remains, and it stores row and column counts derived
 * from widget sizes in PrefrencesHelper. It also handles item clicks by opening an ad screen and
 * then the browser. The static fields record which alarms this process has already started, so
 * repeated onUpdate calls do not reschedule them.
 */
package com.weltenix.rsswidget;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.weltenix.rsswidget.providers.WidgetProvider1;
import com.weltenix.rsswidget.providers.WidgetProvider2;
import com.weltenix.rsswidget.providers.WidgetProvider3;
import com.weltenix.rsswidget.providers.WidgetProvider4;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Action that onReceive handles; the item link travels in the "url" extra and is opened only
	 * for http or https.
	 */
	public static final String ACTION_SHOW_ITEM = "com.weltenix.rsswidget.show_item";
	
	/**
	 * Widget ids whose ACTION_NEXT alarm was set in this process. The field is static because a
	 * new receiver instance handles each broadcast.
	 */
	private static List<Integer> mWorkingUpdates = new ArrayList<Integer>();
	/**
	 * Set when the feed alarm is scheduled and cleared by onDeleted once no widget is left.
	 */
	private static boolean mIsRSSRunning = false;
	
	public static void updateRSS(Context context, boolean now) {	
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code is the package name's hash, the same one onUpdate and onDeleted use, so
		// all three refer to one PendingIntent and cancel() here removes the older schedule.
		PendingIntent operation = PendingIntent.getService(context, context.getPackageName().hashCode(), new Intent(context, RssService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(operation); // reset current update operation
		PrefrencesHelper prefrences = new PrefrencesHelper(context);
		// The preference is in seconds; 900 becomes 900000 ms.
		int updateInterval = prefrences.getRSSUpdateInterval() * 1000;
		// With now true the alarm fires at once, otherwise one interval from now.
		long firstAlarm = new Date().getTime() + ((now) ? 0:updateInterval);
		am.setRepeating(AlarmManager.RTC, firstAlarm, updateInterval, operation);
		
		mIsRSSRunning = true;
		Log.i("test-aw", "start rss");
	}
	
	public static void resetUpdator(int id, Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent viewUpdate = new Intent(context, WidgetUpdateService.class);
		viewUpdate.putExtra(WidgetUpdateService.EXTRA_APPWIDGET_ID, id);
		viewUpdate.setAction(WidgetUpdateService.ACTION_NEXT);
		// The widget id is the request code, so every widget gets its own alarm;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent operation = PendingIntent.getService(context,id, viewUpdate,PendingIntent.FLAG_UPDATE_CURRENT);
		
		am.cancel(operation); // reset current update operation
		
		PrefrencesHelper prefrences = new PrefrencesHelper(context);
		int updateInterval = prefrences.getWidgetUpdateInterval(id) * 1000;
		
		// Unlike updateRSS, the first run is always one full interval away.
		am.setRepeating(AlarmManager.RTC, new Date().getTime() + updateInterval, updateInterval, operation);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("test-aw", "onUpdate");
		PrefrencesHelper prefrences = new PrefrencesHelper(context);
		
		// The feed alarm is set only the first time in this process, and setRepeat anchors it to
		// the start of the hour.
		if (!mIsRSSRunning) {
			PendingIntent operation = PendingIntent.getService(context, context.getPackageName().hashCode(), new Intent(context, RssService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			setRepeat(context, prefrences.getRSSUpdateInterval(), operation);
			
			mIsRSSRunning = true;
			Log.i("test-aw", "start rss");
		}
		
		for (Integer id : appWidgetIds) {
			WidgetUpdateService.updateWidgetLayout(context, id);
			
			AppWidgetProviderInfo awpi = appWidgetManager.getAppWidgetInfo(id);
			// The whole array is passed, so after the first pass every id that still lacks a row
			// count takes the cell count of the first widget's minimum height.
			setNumOfRowsIfNotSet(getCellsForSize(awpi.minHeight), context, appWidgetIds);
			
			
			// Only ids not yet tracked get an alarm, so a later onUpdate does not reset a widget's
			// timer.
			if (!mWorkingUpdates.contains(id)) {// widget not working
				Intent viewUpdate = new Intent(context, WidgetUpdateService.class);
				viewUpdate.putExtra(WidgetUpdateService.EXTRA_APPWIDGET_ID, id);
				viewUpdate.setAction(WidgetUpdateService.ACTION_NEXT);
				PendingIntent operation = PendingIntent.getService(context,id, viewUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				setRepeat(context, prefrences.getWidgetUpdateInterval(id), operation);
				
				mWorkingUpdates.add(id);
				Log.i("test-aw", "start updator");
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_SHOW_ITEM) && isWebUrl(intent.getStringExtra("url"))) {
			String url = intent.getStringExtra("url");
			Log.i("test-aw", "click " + url);
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The class of the activity on top is recorded before the ad screen starts, so
			// WaitTillCloseService can watch for both of them to close.
			ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
			String startActivity = info.topActivity.getClassName();
			
			Intent adIntent = new Intent(context, AdsActivity.class);
			adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(adIntent);
			
			// watch for the ads activity and the starting activity to close
			Intent service = new Intent(context, WaitTillCloseService.class);
			service.putExtra("startActivity", startActivity);
			context.startService(service);
			
			// The browser starts after the ad activity and the watcher service.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		}
		// Sent when WaitTillCloseService sees the watched activities close; it makes the ad screen
		// show its ad.
		if  (intent.getAction().equals(WaitTillCloseService.BROUDCAST_CLOSED)) {
			AdsActivity.showAd();
		}

		// The base class turns the standard widget broadcasts into onUpdate, onDeleted and
		// onAppWidgetOptionsChanged calls.
		super.onReceive(context, intent);
	}

	/**
	 * A null link or any scheme other than http or https, in any letter case, returns false.
	 */
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The first trigger is the start of the current hour, which is already past, so AlarmManager
	 * fires at once and then every given number of seconds; at 14:37:12 the anchor is 14:00:00.
	 */
	private void setRepeat(Context c, int seconds, PendingIntent operation) {
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		 Calendar startOfHour = Calendar.getInstance();
		    startOfHour.set(Calendar.MINUTE,0);
		    startOfHour.set(Calendar.SECOND,0);
		    startOfHour.set(Calendar.MILLISECOND, 0);
		am.setRepeating(AlarmManager.RTC, startOfHour.getTime().getTime(), seconds * 1000, operation);		    
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("test-aw", "onDeleted");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int id : appWidgetIds) {
			Intent intent = new Intent(context, WidgetUpdateService.class);
			intent.setAction(WidgetUpdateService.ACTION_NEXT);
			// PendingIntent matching ignores extras, so this intent with the widget id as request
			// code finds the alarm that onUpdate set with the id extra.
			PendingIntent operation = PendingIntent.getService(context,id, intent,0);
			am.cancel(operation);
			
			// remove is passed an Integer so that it removes the value rather than an index.
			if (mWorkingUpdates.contains(id)) {
				mWorkingUpdates.remove((Integer)id);
			}
			Log.i("test-aw","stop updator");
		}
		
		// Once no widget remains on the home screen, the feed alarm and pending image downloads
		// are stopped. Any exception is ignored.
		if (getAllWidgetIds(context).length == 0) { // no more widgets
			Intent serviceIntent = new Intent(context, RssService.class);
			PendingIntent operation = PendingIntent.getService(context, context.getPackageName().hashCode(), serviceIntent, 0);
			try {
				am.cancel(operation);
				mIsRSSRunning = false;
				DownloadImageStrategy.cancelAllTasks();
				Log.i("test-aw", "stop rss");
			} catch (Exception ex) {
				
			}
		}
		
		super.onDeleted(context, appWidgetIds);
	}
	
	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// The host category is missing before API 16, and the default of -1 then means "not on the
		// lock screen".
		boolean onLockscreen = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
		
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		if (onLockscreen) {
			// Compound division truncates: a lock-screen height of 270 becomes 180, which gives 2
			// rows instead of 4.
			minHeight /= 1.5;
		}
		

		updateRowCount(context, appWidgetId, minHeight);
		updateColCount(context, appWidgetId, minWidth);
		
		// The layout is rebuilt from the new counts before the content is refreshed.
		WidgetUpdateService.updateWidgetLayout(context, appWidgetId);
		WidgetUpdateService.updateWidget(context, appWidgetId); 
		
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	@TargetApi(16)
	private boolean isLockscreen(Context context, int appWidgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
		Bundle options = manager.getAppWidgetOptions(appWidgetId);
		
		return (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
	}

	
	protected void updateRowCount(Context context, int appWidgetId, int h) {
		int ncells = getCellsForSize(h);
		
		PrefrencesHelper phelper = new PrefrencesHelper(context);
		phelper.setNumOfRows(appWidgetId, ncells);
	}
	
	
	protected void updateColCount(Context context, int appWidgetId, int w) {
		int ncells = getCellsForSize(w);
		
		PrefrencesHelper phelper = new PrefrencesHelper(context);
		phelper.setNumOfColumns(appWidgetId, ncells);
	}
	
	/**
	 * Returns the largest n with 70n-30 below size, or 1 if none: 180 gives 2, 181 gives 3, and 0
	 * or negative sizes give 1.
	 */
	private static int getCellsForSize(int size)
    {
        int n = 2;
        while (70 * n - 30 < size)
            ++n;
        return n - 1;
    }
	
	
	
	/**
	 * Gathers ids from all four provider classes; the set drops duplicates and leaves the order
	 * undefined. An empty array means no widget exists.
	 */
	public static Integer[] getAllWidgetIds(Context context) {
		HashSet<Integer> outSet = new HashSet<Integer>();
		
		ComponentName provider1 = new ComponentName(context.getApplicationContext(), WidgetProvider1.class);
		ComponentName provider2 = new ComponentName(context.getApplicationContext(), WidgetProvider2.class);
		ComponentName provider3 = new ComponentName(context.getApplicationContext(), WidgetProvider3.class);
		ComponentName provider4 = new ComponentName(context.getApplicationContext(), WidgetProvider4.class);


		AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
	   
		
		for (int id : manager.getAppWidgetIds(provider1)) {
			outSet.add(id);
		} 
		for (int id : manager.getAppWidgetIds(provider2)) {
			outSet.add(id);
		} 
		for (int id : manager.getAppWidgetIds(provider3)) {
			outSet.add(id);
		} 
		for (int id : manager.getAppWidgetIds(provider4)) {
			outSet.add(id);
		} 
		
		return outSet.toArray(new Integer[0]);
	}
	

	/**
	 * The parameter holds a row count, not a width; only widgets still holding the
	 * NUM_OF_ROWS_NOT_SET marker are written, so a count set by onAppWidgetOptionsChanged is kept.
	 */
	protected void setNumOfRowsIfNotSet(int w, Context context, int[] appWidgetIds) {
		PrefrencesHelper phelper = new PrefrencesHelper(context);
		for (int appWidgetId : appWidgetIds) {
			if (phelper.getNumOfRows(appWidgetId) == PrefrencesHelper.NUM_OF_ROWS_NOT_SET) { // no rows selected 
				phelper.setNumOfRows(appWidgetId, w);
			}
		}
	}
	

}
