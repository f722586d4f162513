/*
 * Connects a metadata request for one AudioItem to the Audio618691 screen: success hands the
 * StreamInfo and the item to showTrackInfo, while onError touches only lastBadHtml, queuing no
 * runnable and removing no dialog.
 */
package com.mivorio.dev794332.app1065329;

final class Audio618691MetadataListener implements MetadataTask.Listener {
	final Audio618691 owner;
	final AudioItem item;

	Audio618691MetadataListener(Audio618691 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo streamInfo) {
		this.owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only for error codes -3 and -1 is the html kept on the activity. Other errors are
		// ignored.
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
