package com.mivorio.dev794332.app1065329;

/**
 * AudioTrackInfoListener
 * <p>
 * Fills in the track information of Audio618685 once it is available.
 */
final class AudioTrackInfoListener implements TrackInfoCallback {

    final Audio618685 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio618685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(Audio618685.DIALOG_GETTING_TRACKINFO);

        owner.trackInfoTask = null;
        owner.trackItem = null;

        // Present the track information to the user
        // if we were able to obtain it.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        owner.showDialog(Audio618685.DIALOG_TRACKINFO);
    }
}
