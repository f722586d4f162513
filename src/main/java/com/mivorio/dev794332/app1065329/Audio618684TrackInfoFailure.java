/*
 * Runnable queued on the UI thread after a failed metadata request for Audio618684; it closes
 * dialog 3 and shows a long toast with unable_to_get_track_info.
 */
package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

final class Audio618684TrackInfoFailure implements Runnable {

		final Audio618684 audio;

		Audio618684TrackInfoFailure(Audio618684 audio) {
			this.audio = audio;
		}

        @Override
		public void run() {
        	// Only removes dialog 3 and toasts; the track fields and showingTrackInfo stay as they
        	// were.
        	audio.removeDialog(3);
        	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
