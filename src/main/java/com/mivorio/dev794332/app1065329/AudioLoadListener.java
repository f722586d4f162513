/*
 * When track info arrives, this removes dialog 3 and clears the owner's pending task and item. It
 * then copies the item's title and description, and the info's artist, album and year (empty
 * strings when the info is null), into the owner, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev794332.app1065329;

final class AudioLoadListener implements TrackInfoCallback
{
	final Audio618692 owner;
	final AudioItem item;
	
	AudioLoadListener(Audio618692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo a_info)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		
		if (a_info != null)
		{
			owner.trackInfoArtist = a_info.artist;
			owner.trackInfoAlbum = a_info.album;
			owner.trackInfoYear = a_info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
