/*
 * Exercises DataEngine against a local feed server that serves a temporary copy of the sample
 * site. It covers downloading categories, counting and paging the stored items, refreshing rows
 * and updating their thumbnails, clearing everything, and the rule that a category is only
 * replaced by a feed with a later build time. setUp copies the business feed, three images and the
 * news feed. It keeps the news text so that each test can serve an edited copy through serve.
 * tearDown waits for background tasks before it stops the server.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import feedserver.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataEngineTest {
	/**
	 * Category index 0 alone, the selection most calls use.
	 */
	private static final Integer[] NEWS = { 0 };
	/**
	 * No category downloads thumbnails.
	 */
	private static final Set<Integer> NO_IMAGES = Collections.emptySet();
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	private FeedServer server;
	private DataEngine data;
	private File feed;
	private String feedText;

	@Before
	public void setUp() throws Exception {
		for (String file : new String[] { "rss/business.xml", "images/green.png", "images/red.png",
				"images/blue.png" }) {
			Host.sample(site.getRoot(), "www.haaretz.com/" + file);
		}
		feed = Host.sample(site.getRoot(), "www.haaretz.com/rss/news.xml");
		// The untouched text is kept so that every edit starts from the original feed, not from an
		// earlier edit.
		feedText = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// newProcess points the proxy settings at the stubs server. startFeedServer then runs
		// after it and points them at the temporary site, so the edited files are the ones served.
		Host.newProcess();
		server = Host.startFeedServer(site.getRoot());
		// newProcess has already set the static instance to null before this call.
		data = DataEngine.getInstance(Host.app());
	}

	@After
	public void tearDown() throws Exception {
		// Pending downloads finish before the server stops, so none of them hits a closed server.
		Host.finishBackgroundTasks();
		server.stop();
	}

	/**
	 * Overwrites the news feed file that the server reads, so the next download sees the new text.
	 */
	private void serve(String text) throws Exception {
		Files.write(feed.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void publicCallsCountPageRefreshUpdateAndClearTheStoredNews() {
		// Five news items plus three business items give 8. Nothing is stored under "he".
		assertTrue(data.downloadData(new Integer[] { 0, 2 }, "en", NO_IMAGES));
		assertEquals(5, data.getTotalItems(NEWS, "en"));
		assertEquals(8, data.getTotalItems(new Integer[] { 0, 2 }, "en"));
		assertEquals(0, data.getTotalItems(NEWS, "he"));
		// Two items from offset 1: the first is the row that index 1 of the full five-item list
		// holds in the next test.
		List<RSS.RSSItem> page = data.getItems(NEWS, "en", 2, 1);
		assertEquals("Tech firms report record exports", page.get(0).title);
		assertEquals("Archaeologists uncover ancient mosaic", page.get(1).title);

		// The page is reversed to show that refreshItems keeps the order of the list it is given,
		// not the stored order.
		Collections.reverse(page);
		byte[] thumb = { 1, 2, 3 };
		// After the reverse, index 0 is the mosaic item, so the thumbnail bytes must come back on
		// that row.
		data.updateImage(page.get(0).id, thumb);
		List<RSS.RSSItem> again = data.refreshItems(page);
		assertEquals("Archaeologists uncover ancient mosaic", again.get(0).title);
		assertArrayEquals(thumb, again.get(0).thumbBytes);
		assertEquals("Tech firms report record exports", again.get(1).title);

		data.clearItems();
		assertEquals(0, data.getTotalItems(new Integer[] { 0, 2 }, "en"));
	}

	@Test
	public void aCategoryIsReplacedOnlyByANewerFeedWhoseThumbnailsThenComeInline() throws Exception {
		// Category 0 is in the image set, so news items get thumbnails.
		Set<Integer> images = Collections.singleton(0);
		assertTrue(data.downloadData(NEWS, "en", images));
		// the first fill leaves the thumbnails to the background
		RSS.RSSItem tech = data.getItems(NEWS, "en", 5, 0).get(1);
		// On the first fill, item 1 is still waiting for its thumbnail.
		assertEquals(RSS.RSSItem.IMAGE_STATUS_DOWNLOADING, tech.imageStatus);

		serve(feedText.replace("Tech firms", "Exporters"));
		// The title changed but lastBuildDate did not, so downloadData returns false and the
		// stored title stays.
		assertFalse(data.downloadData(NEWS, "en", images));
		assertEquals("Tech firms report record exports", data.getItems(NEWS, "en", 5, 0).get(1).title);

		// The same edit with a build time one hour later is accepted, and its thumbnails are
		// already ready when the call returns.
		serve(feedText.replace("Tech firms", "Exporters").replace("09:00:00 +0200</lastBuildDate>",
				"10:00:00 +0200</lastBuildDate>"));
		assertTrue(data.downloadData(NEWS, "en", images));
		tech = data.getItems(NEWS, "en", 5, 0).get(1);
		assertEquals("Exporters report record exports", tech.title);
		assertEquals(RSS.RSSItem.IMAGE_STATUS_READY, tech.imageStatus);
		assertNotNull(tech.thumbBytes);
	}

	@Test
	public void newsOfALaterDayComeAfterTheEarlierOnes() throws Exception {
		// Moving one item a day later must put the light rail item last, at index 4.
		serve(feedText.replace("Wed, 16 Dec 2026 04:38", "Thu, 17 Dec 2026 04:38"));
		data.downloadData(NEWS, "en", NO_IMAGES);
		assertEquals("City council votes on light rail extension", data.getItems(NEWS, "en", 5, 0).get(4).title);
	}

	@Test
	public void identicalNewsCollapseIntoOneRow() throws Exception {
		int start = feedText.indexOf("<item>");
		int end = feedText.indexOf("</item>") + "</item>".length();
		String item = feedText.substring(start, end);
		// Duplicates the first item right after itself, one minute later. Row count stays 5, so
		// the copy is merged.
		serve(feedText.substring(0, end) + item.replace("08:10:00", "08:11:00") + feedText.substring(end));
		data.downloadData(NEWS, "en", NO_IMAGES);
		assertEquals(5, data.getItems(NEWS, "en", 10, 0).size());
	}
}
