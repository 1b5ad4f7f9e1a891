/*
 * Fetches remote resources for feed items and keeps them in two process-wide LRU caches:
 * downloadImageToBytes turns an image URL into downscaled PNG bytes, and getMetaElements uses
 * downloadHead to fetch just the head section of a page, then parses its meta tags with Jsoup.
 * findElementValue then searches such a meta list for one attribute value. Both caches are static
 * and created lazily on first use, so all callers in the process share them. Failed downloads are
 * not cached and are attempted again on the next call.
 */
package com.weltenix.rsswidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParsingHelper {
	
	/**
	 * Keyed by image URL. LruCache's default sizeOf counts each entry as one, so BITMAP_CACHE_SIZE
	 * limits the number of images, not bytes.
	 */
	private static LruCache<String, byte[]> imagesCache;
	/**
	 * Keyed by page link, holding the parsed meta elements, and capped at META_CACHE_SIZE entries.
	 */
	private static LruCache<String, Elements> metaCache;
	private static final int BITMAP_CACHE_SIZE = 200;
	private static final int META_CACHE_SIZE = 300;
	/**
	 * Longest allowed image side in dips, converted to pixels for the display density before
	 * resizing.
	 */
	private static final int MAX_IMAGE_SIZE_DP = 120;

	/**
	 * Returns cached PNG bytes for src when present. Otherwise it downloads the image, shrinks its
	 * longer side to at most MAX_IMAGE_SIZE_DP, re-encodes it and caches the result. Returns null
	 * when an IOException occurs or the content is no image.
	 */
	public static byte[] downloadImageToBytes(String src, Context context) {
		byte[] bytes = null;
		if(imagesCache == null) {
			imagesCache = new LruCache<String, byte[]>(BITMAP_CACHE_SIZE);
		}
		bytes = imagesCache.get(src);
		if(bytes == null) {
			try {
				////////////////////// download the image //////////////////
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap downloadedBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				// decodeStream returns null for content it can't decode; throwing here sends that
				// case to the catch, so null is returned and nothing is cached.
				if (downloadedBitmap == null) {
					throw new IOException("no image at " + src);
				}

				////////////////////// resize it to fit app's ui //////////////////
				final int width = downloadedBitmap.getWidth();
				final int height = downloadedBitmap.getHeight();
				final int maxSize = convertDipToPixels(MAX_IMAGE_SIZE_DP, context);
				int newWidth = width;
				int newHeight = height;
				// Scales the longer side down to maxSize and the other side by the same ratio. For
				// example, 600x400 at density 2 gives maxSize 240 and ratio 2.5, so the result is
				// 240x160. Images already within maxSize keep their size, and a square image goes
				// through the height branch.
				if (width > height) {
					if (width > maxSize) {
						double ratioWidth = (double) width / maxSize;
						newWidth = maxSize;
						newHeight = (int) (height / ratioWidth);
					}
				} else {
					if (height > maxSize) {
						double ratioHeight = (double) height / maxSize;
						newHeight = maxSize;
						newWidth = (int) (width / ratioHeight);
					}
				}
				final Bitmap resizedBitmap = Bitmap.createScaledBitmap(downloadedBitmap, newWidth, newHeight, false);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 does not change the output.
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bytes = bos.toByteArray();
				
				// Both bitmaps are released once their PNG bytes exist; createScaledBitmap can
				// return the source itself when the size is unchanged, hence the isRecycled check
				// on the second.
				if(!downloadedBitmap.isRecycled()) {
					downloadedBitmap.recycle();
				}
				if(!resizedBitmap.isRecycled()) {
					resizedBitmap.recycle();
				}
				
				////////////////// cache the image //////////////////
				imagesCache.put(src, bytes);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	public static int convertDipToPixels(float dips, Context context) {
		// Adding 0.5 before truncation rounds to the nearest pixel; for example, 120 dips at
		// density 1.33 give 159.6, plus 0.5 is 160.1, truncated to 160.
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static Elements getMetaElements(String link) {
		Elements result = null;
		// A null link yields null without touching the cache.
		if(link == null) {
			return null;
		}
		if(metaCache == null) {
			metaCache = new LruCache<String, Elements>(META_CACHE_SIZE);
		}
		result = metaCache.get(link);
		if(result == null) {
			try {
				Log.i("test-aw", "downloading meta " + link);
				String head = downloadHead(link);
				final Document document = Jsoup.parse(head);
				result = document.select("meta");
				// Only successful parses are cached; any exception leaves result null, and the
				// link is downloaded again on the next call.
				metaCache.put(link, result);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.i("test-aw", "cached meta");
		}
		return result;
	}
	
	/**
	 * Returns the resultsAttribute value of the first element whose attributeName value equals
	 * attibuteValue exactly, case included. Elements lacking either attribute are skipped, and
	 * null means no match or a null list.
	 */
	public static String findElementValue(Elements nodeList, String attributeName, String attibuteValue, String resultsAttribute) {
		if(nodeList == null) {
			return null;
		}
		for(int nodeIdx = 0; nodeIdx < nodeList.size(); nodeIdx++) {
			final Element element = nodeList.get(nodeIdx);
			if(element.hasAttr(attributeName)
					&& element.hasAttr(resultsAttribute)
					&& element.attr(attributeName).equals(attibuteValue)) {
				return element.attr(resultsAttribute);
			}
		}
		return null;
	}

	private static String downloadHead(String url) throws ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    InputStream is = entity.getContent();
	    // Decodes the response as UTF-8 whatever charset the server declares.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
	    StringBuilder sb = new StringBuilder();
	    String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				// Stops at the first line containing the closing head tag, so the page body is not
				// read.
				if(line.contains("</head>")) {
					break;
				}
			}
			is.close();
		} finally {
			// Shutting down the connection manager in finally releases the connection even when
			// reading throws.
			httpclient.getConnectionManager().shutdown();
		}
		String all = sb.toString();
		int headStart = all.indexOf("<head>");
		int headEnd = all.indexOf("</head>");
		if(headStart > -1 && headEnd > -1) {
			// Adding 7, the length of "</head>", keeps the closing tag in the substring. An
			// opening tag with attributes does not match "<head>", so the whole text read so far
			// is returned.
			return all.substring(headStart, headEnd + 7);
		}
		else {
			return all;
		}
	}
}
