/*
 * Drives SettingsActivity for a placed widget of the fourth size. It covers editing categories,
 * both seek bars and the image checkbox, then saving or cancelling. It also covers turning images
 * on, carrying unsaved edits through a restart, and switching the language. setUp resets the
 * statics and places the widget, then records start. downloadRequested uses start to tell an
 * immediate download alarm from one on a later schedule. Saved results are read back through
 * PrefrencesHelper and the widget's shown view.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.weltenix.rsswidget.providers.WidgetProvider4;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private PrefrencesHelper prefs;
	private int id;
	private long start;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		prefs = new PrefrencesHelper(Host.app());
		// start is taken after placing, so an alarm that placing set for now does not count as
		// requested by the settings screen.
		id = Host.place(WidgetProvider4.class);
		start = System.currentTimeMillis();
	}

	private ActivityController<SettingsActivity> open() {
		// The widget id extra tells the screen which widget it edits.
		return Robolectric.buildActivity(SettingsActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T find(SettingsActivity settings, int id) {
		return (T) settings.findViewById(id);
	}

	/** The feed download was asked for now, not left on its schedule. */
	private boolean downloadRequested() {
		// A widgetId of -1 selects the RssService alarm that carries no widget id. A trigger
		// between start and now means the download was asked for now.
		ScheduledAlarm alarm = Host.alarm(RssService.class, -1);
		return alarm.triggerAtTime >= start && alarm.triggerAtTime <= System.currentTimeMillis();
	}

	@Test
	public void editsAreSavedWithSaveAndTheLastCategoryStaysChecked() throws Exception {
		ActivityController<SettingsActivity> controller = open();
		SettingsActivity settings = controller.get();
		ListView categories = find(settings, R.id.lst_categories);
		// From {0}: clicking 2 gives {0, 2}, clicking 0 gives {2}, and clicking 2 again would
		// uncheck the last box, so it is refused with the toast.
		shadowOf(categories).performItemClick(2);
		shadowOf(categories).performItemClick(0);
		shadowOf(categories).performItemClick(2);
		assertEquals(settings.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());
		this.<SeekBar>find(settings, R.id.seek_update_time).setProgress(20);
		this.<SeekBar>find(settings, R.id.seek_download_time).setProgress(600);
		this.<CheckBox>find(settings, R.id.chk_download_images).setChecked(false);
		// The time text reads hours:minutes.seconds. Progress 20 shows 30 seconds, and progress 50
		// below shows 60. Per these asserts, the update interval is progress plus 10 seconds.
		assertEquals("00:00.30", this.<TextView>find(settings, R.id.txt_update_time).getText().toString());
		assertEquals(View.VISIBLE, find(settings, R.id.spin_language).getVisibility());

		// Agree saves and finishes; press then destroys the finishing screen.
		Host.press(controller, R.id.action_agree_settings);
		assertTrue(controller.get().isDestroyed());
		assertArrayEquals(new Integer[] { 2 }, prefs.getCategoryIndexes(id));
		assertEquals(30, prefs.getWidgetUpdateInterval(id));
		// Download progress 600 is saved as 900 seconds, and 1500 below becomes 1800. Per these
		// asserts, that is progress plus 300.
		assertEquals(900, prefs.getRSSUpdateInterval());
		assertFalse(prefs.shouldDownloadImages(id));
		assertTrue(downloadRequested());
		// The widget header now names category 2 in English.
		assertEquals("Business", Host.text(Host.view(id), R.id.txt_widget_header));
	}

	@Test
	public void cancelLeavesWithoutSaving() throws Exception {
		ActivityController<SettingsActivity> controller = open();
		// Clicking item 1 adds category 1, but cancel stores nothing, so the defaults remain.
		shadowOf((ListView) find(controller.get(), R.id.lst_categories)).performItemClick(1);
		this.<SeekBar>find(controller.get(), R.id.seek_update_time).setProgress(50);
		Host.press(controller, R.id.action_cancel_settings);
		assertTrue(controller.get().isDestroyed());
		assertArrayEquals(new Integer[] { 0 }, prefs.getCategoryIndexes(id));
		assertEquals(PrefrencesHelper.DEFAULT_WIDGET_UPDATE_INTERVAL, prefs.getWidgetUpdateInterval(id));
	}

	@Test
	public void onlyTurningImagesOnClearsTheNewsAndDownloadsAgain() throws Exception {
		// Runs RssService once so the five news items are stored before the screen opens.
		Host.run(new Intent(Host.app(), RssService.class));
		DataEngine data = DataEngine.getInstance(Host.app());
		Integer[] news = { 0 };
		ActivityController<SettingsActivity> controller = open();
		this.<CheckBox>find(controller.get(), R.id.chk_download_images).setChecked(false);
		Host.press(controller, R.id.action_agree_settings);
		// Turning images off keeps the stored news and asks for no download.
		assertEquals(5, data.getTotalItems(news, "en"));
		assertFalse(downloadRequested());

		controller = open();
		this.<CheckBox>find(controller.get(), R.id.chk_download_images).setChecked(true);
		Host.press(controller, R.id.action_agree_settings);
		// Turning images on clears the stored news and asks for an immediate download.
		assertEquals(0, data.getTotalItems(news, "en"));
		assertTrue(downloadRequested());
	}

	@Test
	public void theRestartStateCarriesEveryUnsavedEdit() throws Exception {
		SettingsActivity settings = open().get();
		this.<SeekBar>find(settings, R.id.seek_update_time).setProgress(50);
		this.<SeekBar>find(settings, R.id.seek_download_time).setProgress(1500);
		this.<CheckBox>find(settings, R.id.chk_download_images).setChecked(false);
		// what restartActivity hands on where the system can't recreate the screen
		Bundle state = new Bundle();
		// The screen's saved state, passed as EXTRA_STATE on the same intent, stands in for a
		// system recreation.
		settings.onSaveInstanceState(state);
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class,
				settings.getIntent().putExtra(SettingsActivity.EXTRA_STATE, state)).setup().get();
		assertEquals("00:01.00", this.<TextView>find(restarted, R.id.txt_update_time).getText().toString());
		assertEquals("00:30.00", this.<TextView>find(restarted, R.id.txt_download_time).getText().toString());
		assertFalse(this.<CheckBox>find(restarted, R.id.chk_download_images).isChecked());
	}

	@Test
	public void switchingLanguageRestartsTheScreenInItKeepingEditsAndTheWidgetFollows() throws Exception {
		ActivityController<SettingsActivity> controller = open();
		SettingsActivity settings = controller.get();
		this.<SeekBar>find(settings, R.id.seek_update_time).setProgress(50);
		this.<SeekBar>find(settings, R.id.seek_download_time).setProgress(1500);
		this.<CheckBox>find(settings, R.id.chk_download_images).setChecked(false);
		shadowOf((ListView) find(settings, R.id.lst_categories)).performItemClick(2);
		// Selects the second supported language. idle runs the main looper so the selection
		// handler and the restart take place.
		this.<Spinner>find(settings, R.id.spin_language).setSelection(1);
		Host.idle();

		// The same controller now holds a new activity instance, shown in Hebrew.
		SettingsActivity restarted = controller.get();
		assertNotSame(settings, restarted);
		assertEquals("הגדרות הווידג'ט", restarted.getTitle().toString());
		TabHost tabs = find(restarted, R.id.tabhost);
		// right to left: categories, opened first, is the second tab
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("קטגוריות", shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
		assertEquals("00:01.00", this.<TextView>find(restarted, R.id.txt_update_time).getText().toString());
		assertEquals("00:30.00", this.<TextView>find(restarted, R.id.txt_download_time).getText().toString());
		assertFalse(this.<CheckBox>find(restarted, R.id.chk_download_images).isChecked());
		ListView categories = find(restarted, R.id.lst_categories);
		// The category list now shows its names in the new language.
		assertEquals("חדשות", categories.getAdapter().getItem(0));

		Host.press(controller, R.id.action_agree_settings);
		assertEquals("he", prefs.getLanguage(id));
		// The category click made before the switch is not among the saved indexes, while the seek
		// bars and checkbox edits are.
		assertArrayEquals(new Integer[] { 0 }, prefs.getCategoryIndexes(id));
		assertEquals(1800, prefs.getRSSUpdateInterval());
		// Firing the due alarms runs the widget update, so the widget shows Hebrew text.
		Host.fireDueAlarms();
		View widget = Host.view(id);
		assertEquals("חדשות", Host.text(widget, R.id.txt_widget_header));
		assertEquals("מועצת העיר תצביע על הרחבת הרכבת הקלה", Host.text(Host.rows(id).get(0), R.id.txt_header));
		// Only the horizontal bits of the gravity are compared: a right-to-left language puts the
		// row header on the right.
		assertEquals(Gravity.RIGHT, ((TextView) Host.rows(id).get(0).findViewById(R.id.txt_header)).getGravity()
				& Gravity.HORIZONTAL_GRAVITY_MASK);
	}
}
