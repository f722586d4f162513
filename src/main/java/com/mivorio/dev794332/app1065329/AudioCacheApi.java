/*
 * Declares only the StateListener callback, which AudioCacheMap.setState calls with the URI and
 * its new state.
 */
package com.mivorio.dev794332.app1065329;

/**
 * The download cache as its clients see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

	/**
	 * Told of every state change of a cache entry.
	 */
	interface StateListener {
		void onStateChanged(String fromUri, CacheItem.CacheState newState);
	}
}
