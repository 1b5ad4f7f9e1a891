/*
 * Stores per-widget and global settings in the default SharedPreferences, building each key from a
 * prefix plus a widget id, or from a language and category index for update times. Every setter
 * writes through the one shared editor and commits at once, so the next getter sees the new value.
 * When a key is absent, getters fall back to constants: NOT_SET sentinels for the grid size, the
 * default intervals, image downloading on, and the language chosen in the constructor.
 */
package com.weltenix.rsswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

public class PrefrencesHelper {

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	/**
	 * Prefixes are joined to the id with no separator; for example, widget 7 uses
	 * "update_interval_7" and "num_of_rows7".
	 */
	public static final String WIDGET_UPDATE_INTEVAL = "update_interval_";
	public static final String RSS_UPDATE_INTEVAL = "rss_update_interval";
	public static final String CATEGORY_LAST_UPDATE = "category_update_";
	public static final String NUM_OF_ROWS = "num_of_rows";
	public static final String CATEGORY_INDEXES = "categories";
	private static final String NUM_OF_COLUMNS = "num_of_cols";
	private static final String SHOULD_DOWNLOAD_IMAGES = "download_images";
	public static final String KEY_LANGUAGE = "language";
	
	public static final int NUM_OF_ROWS_NOT_SET = -1;
	public static final int NUM_OF_COLS_NOT_SET = -1;
	/**
	 * These bounds and defaults are only declared; the getters and setters here don't enforce
	 * them.
	 */
	public static final int MIN_RSS_UPDATE_INTERVAL = 60 * 5;
	public static final int MAX_RSS_UPDATE_INTERVAL = 60 * 300;
	public static final int MIN_WIDGET_UPDATE_INTERVAL = 10;
	public static final int MAX_WIDGET_UPDATE_INTERVAL = 2 * 60;
	public static final int DEFAULT_RSS_UPDATE_INTERVAL = 60 * 10;
	public static final int DEFAULT_WIDGET_UPDATE_INTERVAL = 20;
	private static final boolean SHOULD_DOWNLOAD_IMAGES_DEFAULT = true;

	private String defaultLanguage = null;

	public PrefrencesHelper(Context context) {
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = sharedPreferences.edit();
		final String[] supLangs = context.getResources().getStringArray(R.array.supported_languages);
		// If supported_languages is empty, the system language is kept even though it was not
		// checked.
		defaultLanguage = LocaleHelper.getSystemLocale().getLanguage();
		if(supLangs.length > 0 &&
				!Arrays.asList(supLangs).contains(defaultLanguage)) {
			// choose the first supported language instead of the system language (in case it's not supported)
			defaultLanguage = supLangs[0];
		}
	}

	public String getLanguage(int widgetId) {
		return sharedPreferences.getString(
				KEY_LANGUAGE + widgetId,
				defaultLanguage);
	}

	public void setLanguage(int widgetId, String language) {
		editor.putString(KEY_LANGUAGE + widgetId, language);
		editor.commit();
	}

	public int getRSSUpdateInterval() {
		return sharedPreferences.getInt(RSS_UPDATE_INTEVAL, DEFAULT_RSS_UPDATE_INTERVAL);
	}

	public void setRSSUpdateInterval(int interval) {
		editor.putInt(RSS_UPDATE_INTEVAL, interval);
		editor.commit();
	}

	public int getWidgetUpdateInterval(int widgetId) {
		return sharedPreferences.getInt(WIDGET_UPDATE_INTEVAL + widgetId, DEFAULT_WIDGET_UPDATE_INTERVAL);
	}

	public void setWidgetUpdateInterval(int widgetId, int interval) {
		editor.putInt(WIDGET_UPDATE_INTEVAL + widgetId, interval);
		editor.commit();
	}

	public Date getCategoryUpdateTime(int categoryIndex, String language) {
		final long dateLong = sharedPreferences.getLong(CATEGORY_LAST_UPDATE + language + categoryIndex, 0);
		// Zero, the default for a missing key, maps to null, meaning never updated. The key is
		// prefix + language + index, for example "category_update_en3".
		return dateLong == 0 ? null : new Date(dateLong);
	}

	public void setCategoryUpdateTime(int categoryIndex, String language, Date updateTime) {
		editor.putLong(CATEGORY_LAST_UPDATE + language + categoryIndex, updateTime.getTime());
		editor.commit();
	}

	public int getNumOfRows(int widgetId) {
		return sharedPreferences.getInt(NUM_OF_ROWS + widgetId, NUM_OF_ROWS_NOT_SET);
	}

	public int getNumOfColumns(int widgetId) {
		return sharedPreferences.getInt(NUM_OF_COLUMNS + widgetId, NUM_OF_COLS_NOT_SET);
	}

	public void setNumOfRows(int widgetId, int numOfRows) {
		editor.putInt(NUM_OF_ROWS + widgetId, numOfRows);
		editor.commit();
	}

	public void setNumOfColumns(int widgetId, int numOfCols) {
		editor.putInt(NUM_OF_COLUMNS + widgetId, numOfCols);
		editor.commit();
	}

	public void setCategoryIndexes(int widgetId, Integer[] categoryIndexes) {
		if(categoryIndexes != null) {
			final StringBuilder sb = new StringBuilder();
			// Each index is followed by a comma, so {1, 4} becomes "1,4,", and an empty array
			// stores an empty string.
			for (int i : categoryIndexes) {
				sb.append(i).append(",");
			}
			editor.putString(CATEGORY_INDEXES + widgetId, sb.toString());
			editor.commit();
		}
		else {
			// no category is selected: remove the stored category indexes field
			if(sharedPreferences.contains(CATEGORY_INDEXES + widgetId)) {
				editor.remove(CATEGORY_INDEXES + widgetId);
				editor.commit();
			}
		}
	}

	public Integer[] getCategoryIndexes(int widgetId) {
		// A missing key defaults to "0", giving [0]. StringTokenizer skips the trailing comma, so
		// "1,4," parses to [1, 4], and a stored empty string yields an empty array.
		final String categories = sharedPreferences.getString(CATEGORY_INDEXES + widgetId, "0");
		final StringTokenizer st = new StringTokenizer(categories, ",");
		final ArrayList<Integer> result = new ArrayList<Integer>();
		while (st.hasMoreTokens()) {
			result.add(Integer.parseInt(st.nextToken()));
		}
		return result.toArray(new Integer[result.size()]);
	}

	public boolean shouldDownloadImages(int widgetId) {
		return sharedPreferences.getBoolean(SHOULD_DOWNLOAD_IMAGES + widgetId, SHOULD_DOWNLOAD_IMAGES_DEFAULT);
	}

	public void setDownloadImages(int widgetId, boolean download) {
		editor.putBoolean(SHOULD_DOWNLOAD_IMAGES + widgetId, download);
		editor.commit();
	}
}
