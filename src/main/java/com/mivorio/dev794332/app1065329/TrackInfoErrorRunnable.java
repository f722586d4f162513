package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio618695 host;

	TrackInfoErrorRunnable(Audio618695 host) {
		this.host = host;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast, and no track info dialog is shown.
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
