package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

final class Audio618691TrackInfoFailure implements Runnable {
	final Audio618691 owner;

	Audio618691TrackInfoFailure(final Audio618691 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Closes the open dialog, then shows a long toast, since 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
