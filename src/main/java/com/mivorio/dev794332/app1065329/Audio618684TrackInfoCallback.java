/*
 * Applies a finished tag read to the Audio618684 screen: it drops dialog 3 and the pending task
 * and item, copies the title and description from the AudioItem and artist, album and year from
 * the TrackInfo into the screen's trackInfo fields, resets the scroll position, and then shows
 * dialog 2.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618684TrackInfoCallback implements TrackInfoCallback {

		final Audio618684 audio;
		final AudioItem audioItem;

		Audio618684TrackInfoCallback(Audio618684 audio, AudioItem audioItem) {
			this.audio = audio;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrackItem = null;
			audio.trackInfoTitle = audioItem.title;
			// A null result clears artist, album and year so values from a previous item are not
			// shown.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = audioItem.description;
			audio.trackInfoScrollY = 0;
			// Set before updateControls, so the controls see the loaded state.
			audio.showingTrackInfo = true;
			audio.updateControls();
			audio.showDialog(2);
		}
	}
