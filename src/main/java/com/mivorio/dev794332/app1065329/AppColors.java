/*
 * Gives fixed answers: the colour index is always 0, and every index, whatever its value, yields
 * the app_name string resource.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;

/**
 * The app's colour variants and their names. This build has one variant, index 0, named by the
 * app's name.
 */
final class AppColors {

	private AppColors() {
	}

	static int getColorIndex(Context context) {
		return 0;
	}

	static String getAppName(Context context, int colorIndex) {
		return context.getString(R.string.app_name);
	}
}
