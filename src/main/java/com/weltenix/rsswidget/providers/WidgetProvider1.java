package com.weltenix.rsswidget.providers;

import com.weltenix.rsswidget.WidgetProvider;

/**
 * Widget size 1 of 4: its size is in res/xml/widget_info1.xml.
 */
public class WidgetProvider1 extends WidgetProvider {
}
