/*
 * Applies a finished tag read to Audio618691: it removes dialog 3, clears metadataTask and
 * pendingItem, fills the trackInfo fields from the item and the TrackInfo, resets the scroll
 * position, marks the info as showing and shows dialog 2, with no control refresh in between.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618691TrackInfoCallback implements TrackInfoCallback {
	final Audio618691 owner;
	final AudioItem item;

	Audio618691TrackInfoCallback(Audio618691 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Null trackInfo still shows the dialog, with empty artist, album and year. Title and
		// description always come from the item, and are set before the views update.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingItem = null;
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
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
