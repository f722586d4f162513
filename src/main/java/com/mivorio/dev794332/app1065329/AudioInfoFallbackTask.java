/*
 * Runnable that ends a pending info request on Audio618692 without tags: it removes dialog 3,
 * clears pendingTask and pendingItem, fills the trackInfo fields from the item's title and
 * description with the rest empty, and shows dialog 2.
 */
package com.mivorio.dev794332.app1065329;

final class AudioInfoFallbackTask implements Runnable
{
	final Audio618692 owner;
	final AudioItem item;
	
	AudioInfoFallbackTask(Audio618692 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows the same dialog as AudioLoadListener with only the item's title and description.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
