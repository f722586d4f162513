/*
 * Runnable for Audio618687 that ends a pending info request without tags: it clears the task and
 * the pending item, refreshes the controls while showingTrackInfo still holds its old value, then
 * fills the fields and shows ID_TRACK_INFO.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618687TrackInfoFallback implements Runnable {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687TrackInfoFallback(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * Fallback that shows the info dialog with only the item's title and description; every other track
	 * field is blank.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio618687.ID_PROGRESS);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.updatePlaybackUi();

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio618687.ID_TRACK_INFO);
	}

}
