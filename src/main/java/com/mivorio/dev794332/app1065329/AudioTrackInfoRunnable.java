package com.mivorio.dev794332.app1065329;

/**
 * Shows the item with empty track fields. Unlike AudioTrackInfoListener, updatePlaybackUi runs
 * here before the fields are set.
 */
final class AudioTrackInfoRunnable implements Runnable {

    final Audio618685 owner;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio618685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio618685.DIALOG_GETTING_TRACKINFO);

        owner.trackInfoTask = null;
        owner.trackItem = null;
        owner.updatePlaybackUi();

        // Show the item without any track information
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio618685.DIALOG_TRACKINFO);
    }
}
