package com.mivorio.dev794332.app1065329;

/**
 * Passes stream info for one item to its owner; an error ends the lookup with AudioErrorTask.
 */
final class AudioItemListener implements MetadataTask.Listener
{
	final Audio618692 owner;
	final AudioItem item;
	
	AudioItemListener(Audio618692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamInfo a_info)
	{
		owner.showTrackInfo(item, a_info);
	}
	
	@Override
	public final void onError(String a_url, int a_errorCode)
	{
		// only these error codes remember the failing address
		if (a_errorCode == -3 || a_errorCode == -1)
		{
			owner.lastBadUrl = a_url;
		}
		owner.runOnUiThread(new AudioErrorTask(owner));
	}
}
