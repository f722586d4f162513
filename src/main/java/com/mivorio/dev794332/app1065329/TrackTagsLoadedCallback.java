/*
 * Fills the host screen's track-info fields from the item and the tags that were read, and clears
 * the pending fetch. It then refreshes the playback UI and opens dialog 2, which shows those
 * fields.
 */
package com.mivorio.dev794332.app1065329;

/**
 * Shows the track information dialog once the track info is available.
 */
final class TrackTagsLoadedCallback implements TrackInfoCallback {
	
	final Audio618695 host;
	final AudioItem item;
	
	TrackTagsLoadedCallback(Audio618695 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 and clears the task and pending item before any field is set.
		host.removeDialog(3);
		host.trackInfoTask = null;
		host.pendingTrackInfoItem = null;

		host.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			// A tag the file lacks stays null here, unlike the empty strings set when trackInfo is
			// null.
			host.trackInfoArtist = trackInfo.artist;
			host.trackInfoAlbum = trackInfo.album;
			host.trackInfoYear = trackInfo.year;
		}
		else
		{
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		host.trackInfoShoutcast = "";
		// The title and description always come from the item, whatever was downloaded.
		host.trackInfoDescription = item.description;
		// The dialog always opens scrolled to the top.
		host.trackInfoScrollY = 0;
		host.showingTrackInfo = true;
		host.refreshPlaybackUi();
		host.showDialog(2);
	}

}
