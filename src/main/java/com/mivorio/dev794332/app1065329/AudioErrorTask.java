/*
 * Runs on the UI thread after a failed lookup, where it removes dialog 3 and shows a long toast
 * saying the track info could not be retrieved.
 */
package com.mivorio.dev794332.app1065329;

import android.widget.Toast;

final class AudioErrorTask implements Runnable
{
	final Audio618692 owner;
	
	AudioErrorTask(Audio618692 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
