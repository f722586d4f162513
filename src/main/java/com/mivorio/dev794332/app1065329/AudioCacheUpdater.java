/*
 * IntentService that marks one key as downloaded in a named cache file: it takes the map
 * registered under that name if there is one, or else a fresh map filled from the file, sets the
 * key's flag and state, and writes the whole map back.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file extra.AUDIO_CACHE_FILENAME, which is not the current
 * one, that extra.KEY is downloaded, and saves that file. It answers SAVED or ERROR, each with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the same foreground notification as AudioCacheSaver, under its own id.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getForegroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.KEY");
		String action = "com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.findMap(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// A missing file starts from an empty map, so the first update creates the file
				// with one entry.
				if (file.exists()) {
					cacheMap.load(file);
				}
			}
			// The flag is set before the state, so a state listener told of DOWNLOADED already
			// finds the entry flagged.
			cacheMap.setFlag(key, true);
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			// A registered map is written too, so its file matches what is held in memory.
			cacheMap.save(file);
		} catch (IOException e) {
			action = "com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
