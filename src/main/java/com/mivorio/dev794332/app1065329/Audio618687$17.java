package com.mivorio.dev794332.app1065329;

final class Audio618687$17 implements TrackInfoCallback {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687$17(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * A null trackInfo leaves artist, album and year empty, and genre is always empty. The fields
	 * are filled before showDialog(2) so the dialog shows them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio618687.access$4500(audio);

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

		audio.trackInfoGenre = "";
		audio.trackInfoUrl = audioItem.url;

		Audio618687.access$4300(audio);
		audio.forceUpdate = true;
		Audio618687.access$4700(audio);
		audio.showDialog(2);
	}

}
