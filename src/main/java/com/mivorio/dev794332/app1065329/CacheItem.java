/*
 * A mutable record of one track's cache entry: its file name, temporary path, state, cached flag
 * and playback position. empty() hands out one shared instance, with an empty file name, for any
 * URI the cache lacks.
 */
package com.mivorio.dev794332.app1065329;

/**
 * One entry of an AudioCacheMap: the download and playback state of a track, kept under its URI.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
	}

	/**
	 * Every empty() call returns this one object, so a change to its public mutable fields shows
	 * up in all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/**
	 * The name of the cached file in the cache directory. AudioCacheMap.getFilePath takes it as it
	 * takes the URI.
	 */
	public final String fileName;
	public String tempPath = "";
	public CacheState state = CacheState.NONE;
	/**
	 * True while the file is in the cache.
	 */
	public boolean cached;
	/**
	 * The playback position, in milliseconds.
	 */
	public int progress;

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The entry of a URI the cache does not hold.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
