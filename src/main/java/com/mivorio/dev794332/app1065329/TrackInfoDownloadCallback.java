package com.mivorio.dev794332.app1065329;

/**
 * Passes a finished download to host. On an error, only codes -3 and -1 keep the stream's URL, in
 * host.lastBadUrl.
 */
final class TrackInfoDownloadCallback implements MetadataTask.Listener
{
	final Audio618694 host;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio618694 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo result)
	{
		host.loadTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if ((errorCode == -3) ||
				(errorCode == -1))
		{
			host.lastBadUrl = url;
		}
	}
}
