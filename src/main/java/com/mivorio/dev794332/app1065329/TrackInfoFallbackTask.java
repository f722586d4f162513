/*
 * Runnable that shows track info without a lookup result: it clears the pending loader and item,
 * uses the item's own title and description, blanks the other fields, resets the scroll and
 * reopens dialog 2.
 */
package com.mivorio.dev794332.app1065329;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio618694 host;
	final AudioItem item;

	TrackInfoFallbackTask(Audio618694 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	public final void run()
	{
		host.removeDialog(3);
		host.trackInfoLoader = null;
		host.pendingTrackItem = null;
		// Removing dialog 2 before showDialog makes the Activity build it again with the new field
		// values.
		host.removeDialog(2);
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
