/*
 * Callback that shows a finished track-info lookup: it closes dialog 3, clears the host's pending
 * loader and item, fills the host's track-info fields and reopens dialog 2 from the top.
 */
package com.mivorio.dev794332.app1065329;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

	final Audio618694 host;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio618694 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		host.removeDialog(3);
		
		host.trackInfoLoader = null;
		host.pendingTrackItem = null;
		
		// Show the popup dialog with the track info
		host.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year next to the
		// item's title and description.
		if (ti != null)
		{
			host.trackInfoArtist = ti.artist;
			host.trackInfoAlbum = ti.album;
			host.trackInfoYear = ti.year;
		}
		else
		{
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		host.trackInfoScrollY = 0;
		host.showingTrackInfo = true;
		// Dialog 2 is removed first so it is rebuilt with these values instead of showing the old
		// ones.
		host.removeDialog(2);
		host.showDialog(2);
	}

}
