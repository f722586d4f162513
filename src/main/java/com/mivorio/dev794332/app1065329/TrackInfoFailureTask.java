/*
 * Runnable that removes dialog 3 of the host and shows a long toast saying track info couldn't be
 * retrieved.
 */
package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio618694 host;

	TrackInfoFailureTask(Audio618694 host)
	{
		this.host = host;
	}

	public final void run()
	{
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
