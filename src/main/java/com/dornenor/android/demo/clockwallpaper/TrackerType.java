package com.dornenor.android.demo.clockwallpaper;

/**
 * The trackers App hands out, one each.
 */
public enum TrackerType { APP_TRACKER }
