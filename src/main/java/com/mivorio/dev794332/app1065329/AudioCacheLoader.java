/*
 * IntentService that handles one load request at a time on its worker thread: it builds a map with
 * the default capacity, fills it from the file and registers it, and it always answers with
 * exactly one local broadcast whose action tells the outcome.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the file extra.FILENAME of the app's files folder and registers it
 * under that name before it answers LOADED. A missing file answers FILE_NOT_FOUND, any other failure
 * ERROR. Each answer carries the request's extras, MERGE_AND_DELETE among them: AudioCacheService
 * then merges the map and deletes the file.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
		String action = "com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.LOADED";
		try {
			// No delete callback is given: if the file holds more entries than the default
			// capacity, the oldest are evicted during load and the files of those marked cached
			// are deleted without any report.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cacheMap.load(getFileStreamPath(filename));
			// Registered only after a complete load, so a failed read never leaves a partly filled
			// map registered.
			AudioCacheService.registerMap(filename, cacheMap);
		} catch (FileNotFoundException e) {
			action = "com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
