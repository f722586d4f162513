package com.mivorio.dev794332.app1065329;

final class Audio618687$16 implements MetadataTask.DownloadCallback {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687$16(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio618687.access$2900(audio, audioItem, streamInfo);
	}

	/**
	 * Only status codes -3 and -1 keep their content as the stream status message; all other codes
	 * are ignored.
	 */
	@Override
	public final void onDownloadStatus(String content, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			audio.streamStatusMessage = content;
		}
	}

}
