/*
 * Captures the title, artist, album and year tags from a MediaMetadataRetriever whose data source
 * the caller has already set. read copies the four strings and then releases the retriever. After
 * that the retriever must not be used, and the TrackInfo keeps no reference to it.
 */
package com.mivorio.dev794332.app1065329;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * The tags of an audio file. A field is null where the file has no such tag.
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;

	private TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Reads the tags of the data source set on retriever, then releases it.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) throws IOException {
		TrackInfo trackInfo = new TrackInfo(retriever);
		// Release comes after the constructor, since extractMetadata needs the retriever still
		// open.
		retriever.release();
		return trackInfo;
	}
}
