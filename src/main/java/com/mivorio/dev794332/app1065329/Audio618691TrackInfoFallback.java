/*
 * Runnable that ends a pending info request on Audio618691 without tags: it clears metadataTask
 * and pendingItem, takes the title and description from the item, empties artist, album, year and
 * stream status, and resets the scroll position.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618691TrackInfoFallback implements Runnable {
	final Audio618691 owner;
	final AudioItem item;

	Audio618691TrackInfoFallback(Audio618691 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the item with no track details. The fields are filled before
		// showDialog(2) so the views show this item.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
