/*
 * Runnable that shows dialog 2 for an AudioItem without any read tags: it clears the pending task
 * and item, fills only the title and description from the item, empties the other track fields and
 * resets the scroll position.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618684TrackInfoFallback implements Runnable {

		final Audio618684 audio;
		final AudioItem audioItem;

		Audio618684TrackInfoFallback(Audio618684 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			// Clears the same fields as a null result, but here updateControls runs before
			// showingTrackInfo is set to true.
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrackItem = null;
			audio.updateControls();
			audio.trackInfoTitle = audioItem.title;
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        	audio.trackInfoShoutcast = "";
        	audio.trackInfoDescription = audioItem.description;
        	audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
