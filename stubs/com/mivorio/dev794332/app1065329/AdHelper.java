/*
 * Every static method returns at once and ignores its arguments.
 */
package com.mivorio.dev794332.app1065329;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
 */
final class AdHelper {

	private AdHelper() {
	}

	static void init(Context context) {
	}

	static void loadBannerAd(Activity activity, LinearLayout layout) {
	}

	static void onActivityRestart() {
	}
}
