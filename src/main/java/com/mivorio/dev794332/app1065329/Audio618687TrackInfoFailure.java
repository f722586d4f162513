/*
 * Runnable queued on the UI thread when a metadata request for Audio618687 fails; it leaves
 * trackInfoTask, gettingTrackInfo and every trackInfo field as they were.
 */
package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

final class Audio618687TrackInfoFailure implements Runnable {
	final Audio618687 audio;

	Audio618687TrackInfoFailure(Audio618687 audio) {
		this.audio = audio;
	}

	/**
	 * Dismisses the progress dialog and reports the failure with a toast instead of showing track details.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio618687.ID_PROGRESS);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
