/*
 * Connects a metadata request for one AudioItem to the Audio618687 screen: success hands the
 * StreamInfo and the item to showTrackInfo, and onError queues the failure runnable with
 * runOnUiThread so the dialog and toast change on the UI thread.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618687MetadataListener implements MetadataTask.Listener {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687MetadataListener(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamInfo streamInfo) {
		audio.showTrackInfo(audioItem, streamInfo);
	}

	/**
	 * Only error codes -3 and -1 keep the stream's url as lastBadHtml, so it is not queried again;
	 * all other codes are ignored. The failure then ends in the toast of Audio618687TrackInfoFailure.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
		audio.runOnUiThread(new Audio618687TrackInfoFailure(audio));
	}

}
