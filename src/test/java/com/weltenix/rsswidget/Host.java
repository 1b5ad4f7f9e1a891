package com.weltenix.rsswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import feedserver.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's and the system's part under Robolectric: places widgets as their provider XML
 * says, runs started services and due alarms, waits for background tasks, reads what a widget
 * shows. The news site is the feed server from stubs/, reached through the JVM's proxy settings.
 */
class Host {
	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	static final ThreadPoolExecutor BACKGROUND = new ThreadPoolExecutor(16, 16, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private static int nextId = 1;

	private static FeedServer feeds;

	/** Serves folder as the news site: the JVM's proxy settings point at it. */
	static FeedServer startFeedServer(File folder) throws Exception {
		return proxyTo(new FeedServer(0, folder));
	}

	private static FeedServer proxyTo(FeedServer server) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/**
	 * Static state as a newly started app process has it, the launcher on top and the sample
	 * feeds of stubs/ served as the news site.
	 */
	static void newProcess() throws Exception {
		feeds = proxyTo(feeds != null ? feeds : new FeedServer(0, new File("stubs/feeds")));
		ReflectionHelpers.setStaticField(DataEngine.class, "instance", null);
		ReflectionHelpers.setStaticField(WidgetProvider.class, "mIsRSSRunning", false);
		ReflectionHelpers.setStaticField(WidgetProvider.class, "mWorkingUpdates", new ArrayList<Integer>());
		ReflectionHelpers.setStaticField(WidgetUpdateService.class, "mLoadedItems", new SparseArray<List<Long>>());
		ReflectionHelpers.setStaticField(WidgetUpdateService.class, "mPageStarts", new SparseIntArray());
		ReflectionHelpers.setStaticField(ParsingHelper.class, "imagesCache", null);
		ReflectionHelpers.setStaticField(ParsingHelper.class, "metaCache", null);
		ReflectionHelpers.setStaticField(AdsActivity.class, "interstitial", null);
		ReflectionHelpers.setStaticField(DownloadImageStrategy.class, "mRunningTasks", new ArrayList<Object>());
		ReflectionHelpers.setStaticField(DownloadImageStrategy.class, "mPendingTasks", new LinkedList<Object>());
		ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
		topActivity("launcher.Home");
	}

	/** Delivers a broadcast to a new instance of the receiver, as the system does. */
	static void deliver(Class<?> receiver, Intent intent) throws Exception {
		((BroadcastReceiver) receiver.newInstance()).onReceive(app(), intent);
		idle();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	/** Sets the activity on top of the task stack, as ActivityManager reports it. */
	static void topActivity(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("launcher", className);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** The provider's AppWidgetProviderInfo, read from the XML that its meta-data names. */
	static AppWidgetProviderInfo info(Class<?> provider) throws Exception {
		PackageManager pm = app().getPackageManager();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		ActivityInfo receiver = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
		XmlResourceParser xml = app().getResources().getXml(
				receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		info.minWidth = (int) Float.parseFloat(xml.getAttributeValue(ANDROID, "minWidth").replace("dip", ""));
		info.minHeight = (int) Float.parseFloat(xml.getAttributeValue(ANDROID, "minHeight").replace("dip", ""));
		info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		info.configure = new ComponentName(app(), xml.getAttributeValue(ANDROID, "configure"));
		return info;
	}

	/** Binds a new widget of the provider and delivers its APPWIDGET_UPDATE. */
	static int place(Class<?> provider) throws Exception {
		int id = nextId++;
		AppWidgetProviderInfo info = info(provider);
		shadowOf(widgets()).addBoundWidget(id, info);
		deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}

	/** Unbinds the widget, as the launcher does on removing it, and delivers its APPWIDGET_DELETED. */
	static void remove(Class<?> provider, int id) throws Exception {
		ReflectionHelpers.<java.util.Map<?, ?>>getField(shadowOf(widgets()), "widgetInfos").remove(id);
		deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service started so far, one intent after the other. */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			run(intent);
		}
	}

	@SuppressWarnings("unchecked")
	static void run(Intent intent) throws Exception {
		Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(
				intent.getComponent().getClassName()), intent).create().handleIntent();
		idle();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The scheduled alarm that starts the service for the widget (-1: for no widget), or null. */
	static ScheduledAlarm alarm(Class<?> service, int widgetId) {
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(service.getName())
					&& intent.getIntExtra("widgetId", -1) == widgetId) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires once each alarm due by now, then runs the services they started. */
	static void fireDueAlarms() throws Exception {
		for (ScheduledAlarm alarm : alarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				fire(alarm);
			}
		}
	}

	/** Fires the alarm, then runs the services started so far. */
	static void fire(ScheduledAlarm alarm) throws Exception {
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		idle();
		runStartedServices();
	}

	/** Taps the widget's button, then runs the services started so far. */
	static void click(int widgetId, int button) throws Exception {
		view(widgetId).findViewById(button).performClick();
		idle();
		runStartedServices();
	}

	/** Copies a file of the sample site in stubs/feeds to the same path under root. */
	static File sample(File root, String path) throws Exception {
		File copy = new File(root, path);
		copy.getParentFile().mkdirs();
		Files.copy(new File("stubs/feeds", path).toPath(), copy.toPath());
		return copy;
	}

	/** Waits until the background tasks are done and their results delivered. */
	static void finishBackgroundTasks() throws Exception {
		do {
			while (BACKGROUND.getCompletedTaskCount() < BACKGROUND.getTaskCount()) {
				Thread.sleep(20);
			}
			idle();
		} while (BACKGROUND.getCompletedTaskCount() < BACKGROUND.getTaskCount());
	}

	/** Presses the screen's menu item; a screen that finishes is then destroyed. */
	static void press(ActivityController<?> controller, int item) {
		shadowOf(controller.get()).clickMenuItem(item);
		if (controller.get().isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	static View view(int widgetId) {
		return shadowOf(widgets()).getViewFor(widgetId);
	}

	static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** The rows of the widget that show, from the top. */
	static List<View> rows(int widgetId) {
		android.view.ViewGroup container = (android.view.ViewGroup) view(widgetId).findViewById(R.id.items_container);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < container.getChildCount(); i++) {
			rows.add(container.getChildAt(i));
		}
		return rows;
	}
}
