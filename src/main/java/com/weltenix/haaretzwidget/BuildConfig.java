package com.weltenix.haaretzwidget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
