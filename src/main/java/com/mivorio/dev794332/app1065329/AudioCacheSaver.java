/*
 * IntentService that saves one registered map per request on its worker thread: onStartCommand
 * first puts the service in the foreground, then onHandleIntent looks the map up by name, writes
 * it with AudioCacheMap.save, and sends one local broadcast naming the outcome.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to the file of that name in the app's files
 * folder. It answers SAVED, CANCELLED when no map is registered under the name, or ERROR, each with
 * the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a service that AudioCacheService starts with startForegroundService.
	 */
	static Notification getForegroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before super queues the intent, so a service started with
		// startForegroundService calls startForeground at once.
		startForeground(R.id.audio_cache_saver_notification, getForegroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
		String action = "com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.SAVED";
		AudioCacheMap cacheMap = AudioCacheService.findMap(filename);
		// A null lookup means there is nothing under that name to write, and no file is touched.
		if (cacheMap == null) {
			action = "com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				// save holds the map's lock while it writes, so updates from other threads wait
				// until the file is written.
				cacheMap.save(getFileStreamPath(filename));
			} catch (IOException e) {
				action = "com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
