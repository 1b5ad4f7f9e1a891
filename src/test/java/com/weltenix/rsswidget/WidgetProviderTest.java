/*
 * Drives the widget providers through a simulated home screen, with Host.newProcess called before
 * each test. Each test places widgets with Host and sends the broadcasts the system would send: a
 * resize, a removal or an article click. It then reads back the drawn views, the row and column
 * counts stored in PrefrencesHelper, and the alarms Host reports. The last two tests cover article
 * links: a web link opens the browser plus an ad screen and a watcher service, while other links
 * start nothing.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weltenix.rsswidget.providers.WidgetProvider1;
import com.weltenix.rsswidget.providers.WidgetProvider2;
import com.weltenix.rsswidget.providers.WidgetProvider3;
import com.weltenix.rsswidget.providers.WidgetProvider4;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@Test
	public void placingAWidgetDrawsItsHeaderCountsItsRowsAndSchedulesItsAlarms() throws Exception {
		// No options broadcast is sent before these checks. So the two rows, the four buttons and
		// both alarms come from placing alone.
		int id = Host.place(WidgetProvider3.class);
		View widget = Host.view(id);
		assertEquals("News", Host.text(widget, R.id.txt_widget_header));
		for (int button : new int[] { R.id.img_settings, R.id.img_refresh, R.id.img_prev, R.id.img_next }) {
			assertEquals(View.VISIBLE, widget.findViewById(button).getVisibility());
		}
		// 180 dp high: two rows
		assertEquals(2, new PrefrencesHelper(Host.app()).getNumOfRows(id));
		// The feed alarm is looked up under -1, not under a widget id; the removal test below
		// shows it outlives any one widget.
		assertNotNull(Host.alarm(RssService.class, -1));
		assertEquals("action_next", shadowOf(Host.alarm(WidgetUpdateService.class, id).operation)
				.getSavedIntent().getAction());
	}

	@Test
	public void resizingCountsCellsAndANarrowWidgetHidesPagingTitleAndThumbnails() throws Exception {
		int id = Host.place(WidgetProvider4.class);
		// The feed is loaded first so that the narrow layout can be checked on a real row further
		// down.
		Host.run(new Intent(Host.app(), RssService.class));
		// 180 high by 250 wide gives two rows and three columns, and the next button stays visible
		// at this size.
		resize(WidgetProvider4.class, id, 180, 250, false);
		PrefrencesHelper prefs = new PrefrencesHelper(Host.app());
		assertEquals(2, prefs.getNumOfRows(id));
		assertEquals(3, prefs.getNumOfColumns(id));
		assertEquals(View.VISIBLE, Host.view(id).findViewById(R.id.img_next).getVisibility());

		// At 110 by 110 the paging buttons become GONE but the header is only INVISIBLE. The first
		// row moves its title from txt_header to txt_big_header and drops its thumbnail frame.
		resize(WidgetProvider4.class, id, 110, 110, false);
		View widget = Host.view(id);
		assertEquals(View.GONE, widget.findViewById(R.id.img_prev).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.img_next).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.txt_widget_header).getVisibility());
		View row = Host.rows(id).get(0);
		assertEquals("", Host.text(row, R.id.txt_header));
		assertEquals("City council votes on light rail extension", Host.text(row, R.id.txt_big_header));
		assertEquals(View.GONE, row.findViewById(R.id.thumb_frame).getVisibility());
	}

	@Test
	public void onTheLockScreenTheHeightCountsLess() throws Exception {
		int id = Host.place(WidgetProvider4.class);
		resize(WidgetProvider4.class, id, 250, 250, true);
		// 250 / 1.5 = 166: two rows where the home screen has three
		assertEquals(2, new PrefrencesHelper(Host.app()).getNumOfRows(id));
	}

	/**
	 * Height comes before width in the parameters, so resize(..., 180, 250, ...) means 180 high
	 * and 250 wide. The keyguard category is added only when lockScreen is set, so home-screen
	 * resizes carry no category at all.
	 */
	private static void resize(Class<?> provider, int id, int height, int width, boolean lockScreen)
			throws Exception {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
		if (lockScreen) {
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
					AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		}
		Host.deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
	}

	@Test
	public void removingWidgetsStopsTheirPagingAndAtLastTheFeedAlarm() throws Exception {
		// The two widgets come from different providers; each gets its own paging alarm, but both
		// share the feed alarm.
		int first = Host.place(WidgetProvider1.class);
		int second = Host.place(WidgetProvider2.class);
		// the app's process was restarted meanwhile
		Host.newProcess();
		// Because the process was restarted, this removal can only use what the app stored
		// earlier. Only the second widget's paging alarm goes, and the feed alarm stays while one
		// widget is left.
		Host.remove(WidgetProvider2.class, second);
		assertNull(Host.alarm(WidgetUpdateService.class, second));
		assertNotNull(Host.alarm(WidgetUpdateService.class, first));
		assertNotNull(Host.alarm(RssService.class, -1));

		// Removing the last widget leaves no alarm of any kind.
		Host.remove(WidgetProvider1.class, first);
		assertTrue(Host.alarms().isEmpty());
	}

	@Test
	public void openingAnArticleStartsTheBrowserAndTheAdThatShowsWhenTheBrowserIsLeft() throws Exception {
		String link = "http://www.haaretz.com/news/1.html";
		// The broadcast goes straight to WidgetProvider with the article address in the url extra.
		Host.app().sendBroadcast(new Intent(Host.app(), WidgetProvider.class)
				.setAction(WidgetProvider.ACTION_SHOW_ITEM).putExtra("url", link));
		// Lets the broadcast be handled before the started activities and services are read.
		Host.idle();
		ShadowApplication system = shadowOf(Host.app());
		// the latest first
		Intent browser = system.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
		// The ad screen was started before the browser, so it is read second.
		assertEquals(AdsActivity.class.getName(), system.getNextStartedActivity().getComponent().getClassName());
		// The watcher is told, through startActivity, which top activity means the browser was
		// left.
		Intent watcher = system.getNextStartedService();
		assertEquals("launcher.Home", watcher.getStringExtra("startActivity"));

		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).create().get();
		// Idles the main looper so that anything the new activity posted runs before the browser
		// takes over.
		Host.idle();
		// the browser comes on top, and is left after a while
		Host.topActivity("browser.Main");
		// After three seconds this thread switches the top activity to the home screen, while
		// Host.run(watcher) is already busy on the test thread. The watcher therefore sees the
		// browser first and the home screen later, and only then is the ad screen expected to be
		// finishing.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				Host.topActivity("launcher.Home");
			}
		}.start();
		Host.run(watcher);
		assertTrue(ads.isFinishing());
	}

	@Test
	public void aLinkThatIsNotOnTheWebIsIgnored() throws Exception {
		// A script link, a local file link and a missing url extra.
		for (String link : new String[] { "javascript:alert(1)", "file:///sdcard/a.html", null }) {
			Host.app().sendBroadcast(new Intent(Host.app(), WidgetProvider.class)
					.setAction(WidgetProvider.ACTION_SHOW_ITEM).putExtra("url", link));
		}
		Host.idle();
		// None of the three may start the browser, the ad screen or the watcher.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}
}
