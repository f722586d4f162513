package com.mivorio.dev794332.app1065329;

/**
 * Passes the downloaded track information on to the host.
 */
final class TrackInfoDownloadListener implements MetadataTask.Listener {
	
	final Audio618695 host;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio618695 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo result) {
		host.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		// Keep the url for these error codes
		if (error == -1 || error == -3)
			host.lastBadHtml = url;
		host.runOnUiThread(new TrackInfoErrorRunnable(host));
	}

}
