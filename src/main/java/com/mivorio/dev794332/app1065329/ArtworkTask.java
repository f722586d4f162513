/*
 * Runs one tag read per execution: doInBackground opens uris[0] in a MediaMetadataRetriever with
 * an empty header map and builds a TrackInfo from it, and onPostExecute forwards whatever it
 * receives, null after any failure included, to the callback given at construction.
 */
package com.mivorio.dev794332.app1065329;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or cached audio file, given by its URI or path, and hands them to
 * the callback.
 */
final class ArtworkTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	ArtworkTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException | IOException e) {
			// A file that can't be reached or read has no tags to show
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
