/*
 * Applies a finished tag read to Audio618687: it removes the ID_PROGRESS dialog, clears
 * trackInfoTask and gettingTrackInfo, fills the trackInfo fields from the AudioItem and the
 * TrackInfo, resets the scroll position, refreshes the controls through updatePlaybackUi and then
 * shows ID_TRACK_INFO.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618687TrackInfoCallback implements TrackInfoCallback {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687TrackInfoCallback(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * A null trackInfo leaves artist, album and year empty, and the stream status is always empty.
	 * The fields are filled before the info dialog is shown so the dialog shows them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio618687.ID_PROGRESS);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;

		audio.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.trackInfoScrollY = 0;
		// Set before updatePlaybackUi, so the refresh already sees the info as showing.
		audio.showingTrackInfo = true;
		audio.updatePlaybackUi();
		audio.showDialog(Audio618687.ID_TRACK_INFO);
	}

}
