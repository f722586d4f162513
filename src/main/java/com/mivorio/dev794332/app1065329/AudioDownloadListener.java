package com.mivorio.dev794332.app1065329;

/**
 * AudioDownloadListener
 * <p>
 * Passes download results for an audio item back to Audio618685.
 */
final class AudioDownloadListener implements MetadataTask.Listener {

    final Audio618685 owner;
    final AudioItem item;

    AudioDownloadListener(Audio618685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only remember the url for error codes -1 and -3
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code leaves lastBadHtml unchanged.
            owner.lastBadHtml = url;
        }
        owner.runOnUiThread(new AudioTrackInfoErrorRunnable(owner));
    }
}
