/*
 * Tests the site's feed parser on the sample news feed. The update time comes from lastBuildDate,
 * descriptions come out as plain text with entities decoded, and only items with an enclosure get
 * a DownloadImageFromLinkStrategy. It also checks that a feed without lastBuildDate yields null.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltenix.haaretzwidget.HaaretzRSS;

import feedserver.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HaaretzRSSTest {
	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	@Test
	public void itemsGetPlainTextAndAnImageStrategyWhereTheyHaveAnEnclosure() throws Exception {
		// newProcess alone serves stubs/feeds through the proxy settings, so the http URL reaches
		// the local sample.
		Host.newProcess();
		RSS.RSSData data = new HaaretzRSS(Host.app()).getData("http://www.haaretz.com/rss/news.xml");
		// Compared as epoch milliseconds with an explicit +02:00 offset, so the JVM's time zone
		// does not change the result.
		assertEquals(OffsetDateTime.parse("2026-12-16T09:00+02:00").toInstant().toEpochMilli(), data.updateTime.getTime());
		assertEquals(5, data.items.size());
		RSS.RSSItem rain = data.items.get(1);
		// The encoded ampersand comes out as a plain &.
		assertEquals("Forecasters warn of flooding in the north & the coast.", rain.description);
		assertEquals("http://www.haaretz.com/news/2.html", rain.link);
		assertTrue(rain.downloadImageStrategy instanceof DownloadImageFromLinkStrategy);
		// Item 2 has no enclosure, so it has no image strategy.
		assertNull(data.items.get(2).downloadImageStrategy);
	}

	@Test
	public void aFeedWithoutLastBuildDateFailsWhole() throws Exception {
		File feed = Host.sample(site.getRoot(), "www.haaretz.com/rss/news.xml");
		String text = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// Removes the whole lastBuildDate element from the copied feed; the rest of the feed is
		// unchanged.
		Files.write(feed.toPath(), text.replaceAll("<lastBuildDate>.*</lastBuildDate>", "").getBytes("UTF-8"));
		FeedServer server = Host.startFeedServer(site.getRoot());
		RSS.RSSData data = new HaaretzRSS(Host.app()).getData("http://www.haaretz.com/rss/news.xml");
		// The server is stopped before the assert, so a failed assert leaves no server running.
		server.stop();
		assertNull(data);
	}
}
