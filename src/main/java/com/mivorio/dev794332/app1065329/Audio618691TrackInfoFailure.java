/*
 * Runnable that closes dialog 3 on Audio618691 and shows a long unable_to_get_track_info toast,
 * leaving the task and the track fields as they are.
 */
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
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
