/*
 * Reads two boolean flags from the default shared preferences through the application context.
 * Each flag counts as true when its key has never been written.
 */
package com.mivorio.dev794332.app1065329;

import android.preference.PreferenceManager;

/**
 * The download cache's settings, kept in the app's default shared preferences. Both are on until
 * they are set off.
 */
public class CacheSettings {

	public static boolean isCacheEnabled() {
		return getSetting("cache_enabled");
	}

	/**
	 * When on, the screens' refresh starts the downloads that are still QUEUED.
	 */
	public static boolean isAutoDownloadEnabled() {
		return getSetting("auto_download");
	}

	private static boolean getSetting(String key) {
		// The true passed to getBoolean is what keeps an unset key on.
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext()).getBoolean(key, true);
	}
}
