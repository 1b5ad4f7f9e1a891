/*
 * Both skin hooks take RemoteViews and return without changing them.
 */
package com.weltenix.rsswidget;

import android.widget.RemoteViews;

public class SkinHelper {

	public static void applySkin(RemoteViews views, boolean initialSetup) {
	}

	public static void applyItemSkin(RemoteViews views, boolean newDesign) {}
}
