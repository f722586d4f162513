/*
 * Holds the fields that MetadataTask fills in. The shared EMPTY instance must stay unmodified,
 * since every caller of empty() gets that same object.
 */
package com.mivorio.dev794332.app1065329;

/**
 * A live stream's Shoutcast status, as MetadataTask reads it. empty() is the one instance that
 * stands for no status; the screens compare it by identity.
 */
final class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo();

	/** Non-zero while the stream is on the air. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;
	String songTitle = "";

	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
