/*
 * Reads tags from a slice of an asset file: doInBackground points a MediaMetadataRetriever at the
 * descriptor's file, start offset and length and then builds a TrackInfo, and onPostExecute
 * forwards the result, or null after any failure, to the callback given at construction.
 */
package com.mivorio.dev794332.app1065329;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the assets, given by its descriptor, which it closes,
 * and hands them to the callback.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
			} finally {
				// Runs whether or not setDataSource throws, so the descriptor is closed on every
				// path; an IOException from close lands in the outer catch and the result is null.
				descriptor.close();
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException | IOException e) {
			// A file that can't be read has no tags to show
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
