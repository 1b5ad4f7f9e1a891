package com.weltenix.rsswidget.providers;

import com.weltenix.rsswidget.WidgetProvider;

/**
 * Widget size 2 of 4: its size is in res/xml/widget_info2.xml.
 */
public class WidgetProvider2 extends WidgetProvider {
}
