package com.weltenix.rsswidget.providers;

import com.weltenix.rsswidget.WidgetProvider;

/**
 * Widget size 3 of 4: its size is in res/xml/widget_info3.xml.
 */
public class WidgetProvider3 extends WidgetProvider {
}
