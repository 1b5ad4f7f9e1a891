package com.weltenix.rsswidget.providers;

import com.weltenix.rsswidget.WidgetProvider;

/**
 * Widget size 4 of 4: its size is in res/xml/widget_info4.xml.
 */
public class WidgetProvider4 extends WidgetProvider {
}
