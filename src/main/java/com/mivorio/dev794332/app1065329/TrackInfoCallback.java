/*
 * A single-method callback, so a lambda or a class such as TrackTagsLoadedCallback can implement
 * it.
 */
package com.mivorio.dev794332.app1065329;

/**
 * Receives the tags that AssetInfoTask or ArtworkTask read, on the main thread; null when the
 * file could not be read.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
