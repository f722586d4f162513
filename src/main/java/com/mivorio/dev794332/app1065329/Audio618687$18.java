package com.mivorio.dev794332.app1065329;

final class Audio618687$18 implements Runnable {
	final Audio618687 audio;

	final AudioItem audioItem;

	Audio618687$18(Audio618687 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and URL; every other track field is
	 * blank.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio618687.access$4500(audio);
		Audio618687.access$4700(audio);

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = "";
		audio.trackInfoUrl = audioItem.url;

		Audio618687.access$4300(audio);
		audio.forceUpdate = true;
		audio.showDialog(2);
	}

}
