/*
 * The central access point to the news table: a lazily created singleton that downloads feeds per
 * category and language into SQLite, counts and pages stored items, reloads given rows and stores
 * images fetched later. The RSS parser is chosen at construction from the rss_parser application
 * meta-data, as a class with a Context constructor. Each public instance method is synchronized,
 * opens the writable database into the shared database field and closes it before it returns, so
 * calls on the one instance run one after another.
 */
package com.weltenix.rsswidget;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DataEngine {
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private RSS rss;
	private Context context;
	private PrefrencesHelper prefrencesHelper;

	/**
	 * Created by the first getInstance call and kept afterwards, so the context passed to later
	 * calls is ignored.
	 */
	private static DataEngine instance;

	private DataEngine(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
		rss = getRssClass(context);
		prefrencesHelper = new PrefrencesHelper(context);
	}
	/**
	 * Any failure, such as missing meta-data, an unknown class, no Context constructor or a wrong
	 * type, is printed and leaves rss null.
	 */
	private RSS getRssClass(Context context){
		RSS rss = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String className = ai.metaData.getString("rss_parser");
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor(Context.class);
			rss = (RSS) ctor.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rss;
	}
	public static DataEngine getInstance(Context context) {
		if (instance == null) {
			instance = new DataEngine(context);
		}
		return instance;
	}

	public synchronized void clearItems() {
		database = dbHelper.getWritableDatabase();
		database.delete(DatabaseHelper.TABLE_NEWS, "", null);
		database.close();
	}

	public synchronized int getTotalItems(Integer[] categoryIndexes, String language) {
		database = dbHelper.getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		// The loop leaves a trailing " OR ", which is cut by dropping its 4 characters. For
		// indexes {0,3} and "en" the filter is lang='en' AND (category=0 OR category=3).
		sb.append(DatabaseHelper.COLUMN_LANGUAGE).append("='").append(language).append("' AND (");
		for (int categoryIndex : categoryIndexes) {
			sb.append(DatabaseHelper.COLUMN_CATEGORY).append("=")
					.append(categoryIndex).append(" OR ");
		}
		String selection = null;
		if (categoryIndexes.length > 0) {
			selection = sb.substring(0, sb.length() - 4) + ")";
		}

		Cursor countCursor = database
				.rawQuery("select count(*) from news where " + selection, null);
		// A count(*) query without GROUP BY returns exactly one row, so moving to the first row is
		// enough.
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		database.close();
		return count;
	}

	/**
	 * Reads the given items again by id, so fields changed since they were read, such as the image
	 * and its status, come back current. Ids that have no row are left out of the result.
	 */
	public synchronized List<RSS.RSSItem> refreshItems(List<RSS.RSSItem> items) {
		if(items == null || items.size()==0){
			return items;
		}
		// Builds one boolean sort term per item, in list order. A row whose id equals the first id
		// sorts first (1 before 0 under DESC), then the second, and so on. For ids 7,3 the clause
		// _id=7 DESC,_id=3 DESC returns row 7 and then row 3.
		StringBuilder order = new StringBuilder();
		StringBuilder itemIds = new StringBuilder();
		itemIds.append(items.get(0).id);
		order.append(DatabaseHelper.COLUMN_ID + "=" + items.get(0).id + " DESC");
		for(int i=1;i<items.size();i++){
			itemIds.append("," + items.get(i).id);
			order.append("," + DatabaseHelper.COLUMN_ID + "=" + items.get(i).id + " DESC");
		}
		String selection = DatabaseHelper.COLUMN_ID + " IN (" + itemIds.toString() + ")";
		return extractItems(selection, order.toString(), false, items.size(), null);
	}
	/**
	 * Returns one page of items for the categories and language, sorted by the stored date, oldest
	 * first, and skipping the first skip rows.
	 */
	public synchronized List<RSS.RSSItem> getItems(Integer[] categoryIndexes, String language, int itemCount, int skip) {
		StringBuilder sb = new StringBuilder();
		sb.append(DatabaseHelper.COLUMN_LANGUAGE).append("='").append(language).append("' AND (");
		for (int categoryIndex : categoryIndexes) {
			sb.append(DatabaseHelper.COLUMN_CATEGORY).append("=")
					.append(categoryIndex).append(" OR ");
		}
		String selection = null;
		if (categoryIndexes.length > 0) {
			selection = sb.substring(0, sb.length() - 4) + ")";
		}
		return extractItems(selection, DatabaseHelper.COLUMN_DATE, true, itemCount, skip);
	}
	private List<RSS.RSSItem> extractItems(String selection, String orderby, boolean addToRead, Integer limit, Integer skip){
		database = dbHelper.getWritableDatabase();
		// Rows are grouped on every returned column except _id. Identical items stored under
		// several categories (same title, link, description, image and status) therefore come back
		// once, under the lowest id.
		String projection = DatabaseHelper.COLUMN_DESCRIPTION+","+DatabaseHelper.COLUMN_IMAGE+","+DatabaseHelper.COLUMN_IMAGE_STATUS+","+DatabaseHelper.COLUMN_TITLE+","+DatabaseHelper.COLUMN_LINK;
		// LIMIT is added only for a positive limit, and OFFSET only together with it and a
		// positive skip; limit 10 and skip 20 end the query with LIMIT 10 OFFSET 20.
		String query = "SELECT " + projection + "," + "MIN("+DatabaseHelper.COLUMN_ID+") AS "+DatabaseHelper.COLUMN_ID + " FROM " + DatabaseHelper.TABLE_NEWS + " WHERE " + selection + " GROUP BY " + projection + " ORDER BY " + orderby + (limit!=null && limit>0?(" LIMIT " + limit)+(skip!=null && skip>0?(" OFFSET " + skip):""):"");
		Cursor cursor = database.rawQuery(query, null); 
		cursor.moveToFirst();
		List<RSS.RSSItem> items = new LinkedList<RSS.RSSItem>();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop does
		// not run and an empty list is returned.
		while (!cursor.isAfterLast()) {
			RSS.RSSItem nextItem = new RSS.RSSItem();
			// Date and category are not read back; each item carries its id, texts, link,
			// thumbnail bytes and image status.
			nextItem.id = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));
			nextItem.description = cursor
					.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DESCRIPTION));
			nextItem.title = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.COLUMN_TITLE));
			nextItem.link = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.COLUMN_LINK));
			nextItem.thumbBytes = cursor.getBlob(cursor
					.getColumnIndex(DatabaseHelper.COLUMN_IMAGE));
			nextItem.imageStatus = cursor.getInt(cursor
					.getColumnIndex(DatabaseHelper.COLUMN_IMAGE_STATUS));

			items.add(nextItem);

			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		dbHelper.close();
		return items;
	}

	/**
	 * The row is marked READY whatever bytes arrive, so a null result still ends its downloading
	 * state.
	 */
	public synchronized void updateImage(long rowId, byte[] imageBytes) {
		database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_IMAGE, imageBytes);
		values.put(DatabaseHelper.COLUMN_IMAGE_STATUS, RSS.RSSItem.IMAGE_STATUS_READY);
		database.update(DatabaseHelper.TABLE_NEWS, values, DatabaseHelper.COLUMN_ID+"="+rowId,
				null);
		database.close();
		dbHelper.close();
	}

	public synchronized boolean downloadData(Integer[] categoryIndexes, String language,
			Collection<Integer> categoriesWithImages) {
		Log.i("test-aw", "download");
		boolean isUpdated = false;// indicate if items were updated (added or
									// removed)
		database = dbHelper.getWritableDatabase();
		//get categories resources
		Resources r = LocaleHelper.getResources(context, language);
		// Each feed is fetched and parsed before its stored state is checked, so every listed
		// category is downloaded even when none of them gets replaced.
		for (int categoryIndex : categoryIndexes) {
			String link = r.getStringArray(R.array.category_links)[categoryIndex];
			RSS.RSSData rssData = rss.getData(link);
			Date categoryUpTime = prefrencesHelper.getCategoryUpdateTime(
					categoryIndex, language);
			// limit 1 only caps the result rows, and count(*) gives a single row anyway; the
			// number tells whether any row exists for this category and language.
			Cursor cCount = database
					.rawQuery(
							"select count(*) from "
									+ DatabaseHelper.TABLE_NEWS
									+ " where "
									+ DatabaseHelper.COLUMN_CATEGORY
									+ "="
									+ categoryIndex + " and " + DatabaseHelper.COLUMN_LANGUAGE + "='" + language + "' limit 1",
							null);
			cCount.moveToFirst();
			int rssCount = cCount.getInt(0);
			cCount.close();
			// A category is replaced when its feed parsed and one of these holds: no time is
			// stored, the feed gave no time, the feed's time is newer, or no rows exist. With
			// stored time T, a feed time of T and rows present, it is skipped; a feed time of T+1
			// replaces it.
			if (rssData != null
					&& (categoryUpTime == null || rssData.updateTime == null
							|| categoryUpTime.getTime() < rssData.updateTime
									.getTime() || rssCount == 0)) {
				isUpdated = true;
				prefrencesHelper.setCategoryUpdateTime(categoryIndex, language,
						rssData.updateTime);
				// delete returns the number of rows removed, so zero means nothing was stored for
				// this category and language. Such a first load inserts rows without images and
				// fetches the images in the background, while a refresh downloads each image
				// synchronously before inserting its row.
				boolean isFirstDownload = database.delete(
						DatabaseHelper.TABLE_NEWS,
						DatabaseHelper.COLUMN_CATEGORY + "=" + categoryIndex
								+ " and " + DatabaseHelper.COLUMN_LANGUAGE + "='" + language + "'", null) == 0;
				for (RSS.RSSItem rssItem : rssData.items) {
					ContentValues values = new ContentValues();
					values.put(DatabaseHelper.COLUMN_CATEGORY, categoryIndex);
					// The date is stored as milliseconds since 1970 (13 digits for dates since 2001),
					// so ordering by this column is by time.
					values.put(DatabaseHelper.COLUMN_DATE,
							rssItem.pubdate.getTime());
					values.put(DatabaseHelper.COLUMN_DESCRIPTION,
							rssItem.description);
					values.put(DatabaseHelper.COLUMN_LINK, rssItem.link);
					values.put(DatabaseHelper.COLUMN_TITLE, rssItem.title);
					values.put(DatabaseHelper.COLUMN_LANGUAGE, language);
					// Images are handled only for items that have a strategy and whose category is
					// in categoriesWithImages; every other row is marked READY with no image.
					if (rssItem.downloadImageStrategy != null
							&& categoriesWithImages.contains(categoryIndex)) {
						if (isFirstDownload) {
							values.put(DatabaseHelper.COLUMN_IMAGE_STATUS, RSS.RSSItem.IMAGE_STATUS_DOWNLOADING); // mark as unloaded, downloaded in the background
						} else {
							values.put(DatabaseHelper.COLUMN_IMAGE_STATUS, RSS.RSSItem.IMAGE_STATUS_READY);
							values.put(DatabaseHelper.COLUMN_IMAGE, rssItem.downloadImageStrategy.downloadImageIntoBytes(context));
						}
					} else {
						values.put(DatabaseHelper.COLUMN_IMAGE_STATUS, RSS.RSSItem.IMAGE_STATUS_READY);// mark as not to download image
					}
					long rowId = database.insert(DatabaseHelper.TABLE_NEWS,
							null, values);
					
					// The background download needs the row id returned by insert, so it starts
					// only once the row exists; updateImage later fills that row.
					if (isFirstDownload && rssItem.downloadImageStrategy != null
							&& categoriesWithImages.contains(categoryIndex)) {
						rssItem.downloadImageStrategy.downloadImageIntoBytesAsync(context, rowId);
					}
				}
			}
		}
		dbHelper.close();
		database.close();
		return isUpdated;
	}
}
