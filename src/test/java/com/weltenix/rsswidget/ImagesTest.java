/*
 * Tests image downloads. A meta strategy fetches a page, takes the image URL from a matching meta
 * tag in its head, and stores a shrunk PNG that is cached. Several cases must give no image at
 * all. Separately, DownloadImageStrategy's async queue runs at most ten downloads at once and
 * drops the rest when the last widget goes. setUp serves a temporary site with one image and two
 * pages: one with the meta tag in head and one with it in body.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltenix.rsswidget.providers.WidgetProvider1;

import feedserver.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
	private static final String HEAD = "<html>\n<head>\n<title>t</title>\n";
	private static final String META = "<meta property=\"og:image\" content=\"http://www.haaretz.com/images/red.png\">\n";
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	private FeedServer server;

	@Before
	public void setUp() throws Exception {
		Host.sample(site.getRoot(), "www.haaretz.com/images/red.png");
		write("page.html", HEAD + META + "</head>\n<body></body>\n</html>\n");
		// Same tag, but inside body instead of head.
		write("late.html", HEAD + "</head>\n<body>\n" + META + "</body>\n</html>\n");
		Host.newProcess();
		// Started after newProcess, so the image URL in META resolves through the proxy to this
		// temporary site.
		server = Host.startFeedServer(site.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(site.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	private byte[] fromMeta(String page, String value, String ignore) {
		// The page is fetched from the server's own port. Arguments: the attribute to match, its
		// value, the attribute holding the URL, and a URL to ignore.
		return new DownloadImageFromMetaStrategy("http://127.0.0.1:" + server.getPort() + "/" + page, "property",
				value, "content", ignore).downloadImageIntoBytes(Host.app());
	}

	@Test
	public void thePageMetaTagsImageIsShrunkTo120dpStoredAsPngAndCached() throws Exception {
		byte[] png = fromMeta("page.html", "og:image", null);
		// 0x89 is the first byte of the PNG signature.
		assertEquals((byte) 0x89, png[0]);
		Bitmap thumb = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(120, thumb.getWidth());
		assertEquals(80, thumb.getHeight());
		// With both the page and the image deleted, identical bytes can only come from the cache.
		new File(site.getRoot(), "page.html").delete();
		new File(site.getRoot(), "www.haaretz.com/images/red.png").delete();
		assertArrayEquals(png, fromMeta("page.html", "og:image", null));
	}

	@Test
	public void onlyAnExactMetaTagInTheHeadGivesAnImageAndAnIgnoredOneGivesNone() {
		// A value differing only in case gives nothing, so matching is exact.
		assertNull(fromMeta("page.html", "og:Image", null));
		// The tag in body is not found.
		assertNull(fromMeta("late.html", "og:image", null));
		// When the found URL equals the one to ignore, no image is returned.
		assertNull(fromMeta("page.html", "og:image", "http://www.haaretz.com/images/red.png"));
		// a link that gives no image
		assertNull(ParsingHelper.downloadImageToBytes("http://127.0.0.1:" + server.getPort() + "/page.html", Host.app()));
	}

	@Test
	public void atMostTenDownloadsRunAtOnceAndRemovingTheLastWidgetDropsTheRest() throws Exception {
		// The latch keeps every started download blocked until it is released, so the running
		// count stays at its peak.
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger started = new AtomicInteger();
		// Overriding only the blocking download lets the base class's async queue schedule the
		// calls while the test counts them.
		DownloadImageStrategy slow = new DownloadImageStrategy() {
			@Override
			public byte[] downloadImageIntoBytes(Context context) {
				started.incrementAndGet();
				running.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				running.decrementAndGet();
				return null;
			}
		};
		// A widget is placed first; removing it later is what drops the queued downloads.
		int id = Host.place(WidgetProvider1.class);
		for (int i = 0; i < 12; i++) {
			slow.downloadImageIntoBytesAsync(Host.app(), i);
		}
		// Waits up to 5 seconds for ten downloads to start, then 200 ms more so an eleventh would
		// have had time to start.
		for (int wait = 0; wait < 500 && running.get() < 10; wait++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		assertEquals(10, running.get());
		release.countDown();
		Host.remove(WidgetProvider1.class, id);
		Host.finishBackgroundTasks();
		// Only ten ever started: the two queued requests never ran after the last widget was
		// removed.
		assertEquals(10, started.get());
	}
}
