/*
 * Checks how rows are drawn and paged once a feed is loaded, using the five English titles below
 * in the order the widget shows them. Feeds are loaded either by running RssService directly or by
 * firing its alarm. Clicks go through Host.click, and each page is read back as a list of titles.
 * The paging test relies on this order, since pages of two rows continue from the last title
 * around to the first.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenix.rsswidget.providers.WidgetProvider1;
import com.weltenix.rsswidget.providers.WidgetProvider3;
import com.weltenix.rsswidget.providers.WidgetProvider4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateServiceTest {
	private static final String CITY = "City council votes on light rail extension";
	private static final String TECH = "Tech firms report record exports";
	private static final String MOSAIC = "Archaeologists uncover ancient mosaic";
	private static final String RAIN = "Heavy rain expected over the weekend";
	private static final String CABINET = "Cabinet approves new budget framework";

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	/**
	 * Collects each shown row's txt_header in row order; the tests compare a whole page this way.
	 */
	private static List<String> titles(int id) {
		List<String> titles = new ArrayList<String>();
		for (View row : Host.rows(id)) {
			titles.add(Host.text(row, R.id.txt_header));
		}
		return titles;
	}

	@Test
	public void refreshDownloadsEachLanguagesCategoriesAndRedrawsFromTheFirstPage() throws Exception {
		// The WidgetProvider4 widget shows three rows here and the WidgetProvider1 widget one row.
		int english = Host.place(WidgetProvider4.class);
		int hebrew = Host.place(WidgetProvider1.class);
		PrefrencesHelper prefs = new PrefrencesHelper(Host.app());
		// The Hebrew widget gets language he and only the category at index 1, so the refresh has
		// a second feed to fetch for it.
		prefs.setLanguage(hebrew, "he");
		prefs.setCategoryIndexes(hebrew, new Integer[] { 1 });
		// Moving to the next page before the refresh checks that the redraw starts again from the
		// first page.
		Host.click(english, R.id.img_next);
		Host.click(english, R.id.img_refresh);
		// Firing the feed alarm under -1 is what does the download and redraw after the refresh
		// click.
		Host.fire(Host.alarm(RssService.class, -1));
		// the home screen draws the widget anew from what the system keeps of it
		shadowOf(Host.widgets()).reconstructWidgetViewAsIfPhoneWasRotated(english);

		// After the rebuild the views must show the finished state: refresh button visible and the
		// pb_container progress hidden.
		assertEquals("News", Host.text(Host.view(english), R.id.txt_widget_header));
		assertEquals(Arrays.asList(CITY, TECH, MOSAIC), titles(english));
		assertEquals(View.VISIBLE, Host.view(english).findViewById(R.id.img_refresh).getVisibility());
		assertEquals(View.GONE, Host.view(english).findViewById(R.id.pb_container).getVisibility());
		// one row, right to left
		View row = Host.rows(hebrew).get(0);
		TextView title = (TextView) row.findViewById(R.id.txt_header);
		assertEquals("חברת הזנק גייסה 50 מיליון דולר", title.getText().toString());
		// A single-row widget limits the description to one line, and the Hebrew text is aligned
		// right.
		assertEquals(1, ((TextView) row.findViewById(R.id.txt_description)).getMaxLines());
		assertEquals(Gravity.RIGHT, ((TextView) row.findViewById(R.id.txt_description)).getGravity()
				& Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void rowsShowTitleDescriptionAndAPlaceholderOrLoadingMarkUntilTheThumbnailArrives() throws Exception {
		int id = Host.place(WidgetProvider4.class);
		List<Runnable> downloads = new ArrayList<Runnable>();
		// Thumbnail AsyncTasks are collected in downloads instead of being run, so the rows are
		// drawn while those downloads are still pending.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		Host.run(new Intent(Host.app(), RssService.class));
		// Row 0's item gets the news placeholder, while row 1 is still waiting for its image and
		// shows the loading mark.
		View plain = Host.rows(id).get(0);
		View pending = Host.rows(id).get(1);
		assertEquals("Two new lines are planned to open by 2030.", Host.text(plain, R.id.txt_description));
		assertEquals(R.drawable.news, shadowOf(((ImageView) plain.findViewById(R.id.img_thumb)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.VISIBLE, pending.findViewById(R.id.loadingImage).getVisibility());
		assertEquals(View.GONE, pending.findViewById(R.id.img_thumb).getVisibility());

		// Runs the held downloads on Host.BACKGROUND, then waits for them and their redraws before
		// row 1 is read again.
		downloads.forEach(Host.BACKGROUND::execute);
		Host.finishBackgroundTasks();
		pending = Host.rows(id).get(1);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.img_thumb).getVisibility());
		assertNotEquals(R.drawable.news, shadowOf(((ImageView) pending.findViewById(R.id.img_thumb))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pagingWrapsAtTheEndAndAClickRestartsThePagingTimer() throws Exception {
		// With two rows per page over five titles, paging carries on around the end of the list
		// rather than stopping there.
		int id = Host.place(WidgetProvider3.class);
		Host.run(new Intent(Host.app(), RssService.class));
		assertEquals(Arrays.asList(CITY, TECH), titles(id));
		Host.click(id, R.id.img_next);
		assertEquals(Arrays.asList(MOSAIC, RAIN), titles(id));
		Host.click(id, R.id.img_next);
		// This page holds the last title and wraps to the first; the next page then starts at the
		// second title, so pages never realign to the start of the list.
		assertEquals(Arrays.asList(CABINET, CITY), titles(id));
		Host.click(id, R.id.img_next);
		assertEquals(Arrays.asList(TECH, MOSAIC), titles(id));
		// prev steps back exactly one page, to the wrapped page.
		Host.click(id, R.id.img_prev);
		assertEquals(Arrays.asList(CABINET, CITY), titles(id));
		// The click restarted the paging alarm, so its trigger time now lies in the future.
		assertTrue(Host.alarm(WidgetUpdateService.class, id).triggerAtTime > System.currentTimeMillis());

		// Firing the paging alarm acts like next from the current page.
		Host.fire(Host.alarm(WidgetUpdateService.class, id));
		assertEquals(Arrays.asList(TECH, MOSAIC), titles(id));
	}
}
