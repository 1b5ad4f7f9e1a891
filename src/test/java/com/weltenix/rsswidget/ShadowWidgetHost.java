package com.weltenix.rsswidget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's widget service where Robolectric leaves partial updates out: they are merged into
 * the widget's last views, which the home screen then shows, as the system does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		Object widget = ReflectionHelpers.<java.util.Map<Integer, ?>>getField(this, "widgetInfos").get(appWidgetId);
		RemoteViews last = ReflectionHelpers.getField(widget, "lastRemoteViews");
		if (last != null) {
			last.mergeRemoteViews(views);
			views = last;
		}
		updateAppWidget(appWidgetId, views);
	}
}
