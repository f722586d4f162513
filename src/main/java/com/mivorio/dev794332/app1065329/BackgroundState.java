/*
 * Holds one process-wide flag that other code reads directly as inBackground; onForeground clears
 * it and onBackground sets it.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;

/**
 * Whether the app as a whole is in the background, as MivorioApplication reports it.
 */
final class BackgroundState {

	static boolean inBackground;

	private BackgroundState() {
	}

	static void onForeground() {
		inBackground = false;
	}

	static void onBackground(Context context) {
		inBackground = true;
	}
}
