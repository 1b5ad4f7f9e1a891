/*
 * Runs one download pass for all widgets: onHandleIntent groups the widgets by language, merges
 * the category indexes each language needs, and asks DataEngine to download them. It passes
 * separately the categories whose widgets want images. The work is bracketed by
 * WidgetUpdateService.onStartDownloading and onFinishDownloading, and widgets are redrawn only
 * when at least one language reports new data.
 */
package com.weltenix.rsswidget;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.util.HashSet;

public class RssService extends IntentService {

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		WidgetUpdateService.onStartDownloading(this);
		final Integer[] ids = WidgetProvider.getAllWidgetIds(this);
		
		// get languages to handle
		final HashSet<String> languages = new HashSet<String>();
		final PrefrencesHelper prefrencesHelper = new PrefrencesHelper(this);
		for (int i : ids) {
			languages.add(prefrencesHelper.getLanguage(i));
		}
		
		// Combined with |=, so one updated language is enough to trigger the refresh; because |=
		// does not short-circuit, downloadData still runs for every language.
		boolean isUpdated = false;
		// multi language - loop and update data
		for (String lang : languages) {
			// Sets remove duplicate indexes shared by several widgets of the same language; a
			// category enters categoriesWithImages if any of those widgets enables images.
			final HashSet<Integer> categories = new HashSet<Integer>();
			final HashSet<Integer> categoriesWithImages = new HashSet<Integer>();
			for (int id : ids) {
				if(prefrencesHelper.getLanguage(id).equals(lang)) {
					final Integer[] indexes = prefrencesHelper.getCategoryIndexes(id);
					final boolean downloadImage = prefrencesHelper.shouldDownloadImages(id);
					for(int index: indexes) {
						categories.add(index);
						if(downloadImage) {
							categoriesWithImages.add(index);
						}
					}
				}
			}
			final Integer[] indexes = categories.toArray(new Integer[categories.size()]);
			DataEngine dataEngine = DataEngine.getInstance(this);
			isUpdated |= dataEngine.downloadData(indexes, lang, categoriesWithImages);
		}
		if(isUpdated) {
			WidgetUpdateService.moveTobegining();
			WidgetUpdateService.updateAllWidgets(this, false);
		}
		WidgetUpdateService.onFinishDownloading(this);
	}


	public static Integer getId(String resourceName, Class<?> c) {
	    try {
	        Field idField = c.getDeclaredField(resourceName);
	        // Reads a static int field by name through reflection; for a static field the object
	        // argument is ignored. Any failure, such as a missing or non-int field, returns null.
	        return idField.getInt(idField);
	    } catch (Exception e) {
	        return null;
	    }
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
