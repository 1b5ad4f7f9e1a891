/*
 * Declares a feed source whose getData returns an RSSData holding parsed RSSItem entries and an
 * update time.
 */
package com.weltenix.rsswidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;
import java.util.List;

public interface RSS {
	
	public class RSSItem {
		public String title;
		public String description;
		public long id;
		public String link;
		public Date pubdate;
		/**
		 * Encoded image bytes, kept instead of a Bitmap; getThumb decodes them again on each call.
		 */
		public byte[] thumbBytes;
		public int imageStatus = IMAGE_STATUS_READY;
		public DownloadImageStrategy downloadImageStrategy;
		
		public static final int IMAGE_STATUS_READY = 0;
		public static final int IMAGE_STATUS_DOWNLOADING = 1;
		
		/**
		 * Decodes the thumbnail bytes to a Bitmap.
		 * 
		 * @return null in case the bytes can't be decoded.
		 */
		public Bitmap getThumb() {
			return BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
		}
	}
	
	public class RSSData {
		public List<RSSItem> items;
		public Date updateTime;
	}

	RSSData getData(String link);
}
