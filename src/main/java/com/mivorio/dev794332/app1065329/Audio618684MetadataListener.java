/*
 * Connects a metadata request for one AudioItem to the Audio618684 screen: a result goes to
 * showTrackInfo together with that item, and an error may record the url as lastBadHtml before the
 * failure runnable is queued with runOnUiThread, so the dialog and toast change on the UI thread.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618684MetadataListener implements MetadataTask.Listener {

		final Audio618684 audio;
		final AudioItem audioItem;

		Audio618684MetadataListener(Audio618684 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		public void onMetadata(StreamInfo result) {
			audio.showTrackInfo(audioItem, result);
		}

		@Override
		public void onError(String url, int errorCode) {
			// Only the responses of error codes -3 and -1 are kept
			if (errorCode == -3 || errorCode == -1) {
				audio.lastBadHtml = url;
			}
			audio.runOnUiThread(new Audio618684TrackInfoFailure(audio));
		}
	}
