/*
 * Reads player_type as the name of a PlayerType constant, falling back to STREAM when nothing is
 * stored. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** The player settings, kept in the app's default shared preferences. */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
