package com.mivorio.dev794332.app1065329;

final class Audio618691$17 implements TrackInfoCallback {
	final Audio618691 owner;
	final AudioItem item;

	Audio618691$17(Audio618691 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Null trackInfo still shows the dialog, with empty artist, album and year. Title and
		// description always come from the item, and are set before the views update.
		this.owner.removeDialog(3);
		Audio618691.clearTrackInfoState(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio618691.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio618691.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
