/*
 * Fills the host's track info fields from the item alone, blanking artist, album, year and stream
 * fields, clears the pending lookup, refreshes the playback UI and opens the info dialog scrolled
 * to the top.
 */
package com.mivorio.dev794332.app1065329;

/**
 * Displays the basic information supplied in the track item definition.
 */
final class ShowTrackInfoFallback implements Runnable {
	
	final Audio618695 host;
	final AudioItem item;
	
	ShowTrackInfoFallback(Audio618695 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		host.removeDialog(3);
		host.trackInfoTask = null;
		host.pendingTrackInfoItem = null;
		host.refreshPlaybackUi();
		host.trackInfoTitle = item.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		host.trackInfoScrollY = 0;
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
}
