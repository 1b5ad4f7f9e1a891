/*
 * Plays the launcher for the whole app and prints what each widget shows, without asserting
 * anything. It places one widget per provider and opens SettingsActivity as each one's configure
 * screen, pressing agree. Then it runs the services that were started, fires due alarms and waits
 * for background downloads. It prints each widget's header and rows, then taps next on the fourth
 * widget and prints it again.
 */
package com.weltenix.rsswidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.weltenix.rsswidget.providers.WidgetProvider1;
import com.weltenix.rsswidget.providers.WidgetProvider2;
import com.weltenix.rsswidget.providers.WidgetProvider3;
import com.weltenix.rsswidget.providers.WidgetProvider4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home-screen run (not part of the test suite): mvn -B -q test -Dtest=HomeScreen. Places one
 * widget of each size, configures each, lets the feeds download and prints what the widgets show.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void run() throws Exception {
		// Resets the app's static state and serves the stubs feeds.
		Host.newProcess();
		Class<?>[] providers = { WidgetProvider1.class, WidgetProvider2.class, WidgetProvider3.class,
				WidgetProvider4.class };
		int[] ids = new int[providers.length];
		for (int i = 0; i < providers.length; i++) {
			ids[i] = Host.place(providers[i]);
			// The configure component comes from the provider's XML. The widget id extra tells the
			// settings screen which widget it edits.
			Intent configure = new Intent().setComponent(Host.info(providers[i]).configure)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]);
			Host.press(Robolectric.buildActivity(SettingsActivity.class, configure).setup(),
					R.id.action_agree_settings);
		}
		// Order matters: first the services that agree started, then the alarms they set (fire
		// also runs the services those alarms start), then the async tasks such as thumbnails.
		Host.runStartedServices();
		Host.fireDueAlarms();
		Host.finishBackgroundTasks();
		for (int i = 0; i < ids.length; i++) {
			print(ids[i], providers[i].getSimpleName());
		}
		System.out.println("-- pressing \"next\" on widget " + ids[3]);
		// click also runs the services the tap started, so the second print shows the next page.
		Host.click(ids[3], R.id.img_next);
		print(ids[3], providers[3].getSimpleName());
	}

	private static void print(int id, String provider) {
		View widget = Host.view(id);
		System.out.println("widget " + id + " (" + provider + "): [" + Host.text(widget, R.id.txt_widget_header) + "]");
		for (View row : Host.rows(id)) {
			// Checked in this order: a hidden frame means no thumbnail, a visible spinner means
			// loading, an image made from R.drawable.news is the placeholder, and anything else is
			// a downloaded thumbnail.
			String thumb = row.findViewById(R.id.thumb_frame).getVisibility() != View.VISIBLE ? "no thumbnail"
					: row.findViewById(R.id.loadingImage).getVisibility() == View.VISIBLE ? "loading"
					: shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_thumb)).getDrawable())
							.getCreatedFromResId() == R.drawable.news ? "placeholder" : "thumbnail";
			// text() gives "" for a hidden view, so concatenating both headers prints whichever
			// one is shown.
			System.out.println("  - " + Host.text(row, R.id.txt_header) + Host.text(row, R.id.txt_big_header)
					+ " | " + Host.text(row, R.id.txt_description) + " | " + thumb);
		}
	}
}
