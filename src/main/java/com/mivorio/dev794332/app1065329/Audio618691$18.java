package com.mivorio.dev794332.app1065329;

final class Audio618691$18 implements Runnable {
	final Audio618691 owner;
	final AudioItem item;

	Audio618691$18(Audio618691 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the item with no track details. The fields are filled before
		// updateTrackInfoViews so the views show this item.
		this.owner.removeDialog(3);
		Audio618691.clearTrackInfoState(this.owner);
		Audio618691.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio618691.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
