/*
 * Runs an Android service that keeps the current in-memory audio cache map, keyed by source URI,
 * and delegates the actual work to separate downloader, loader, saver and updater services that it
 * starts with intents. Their results come back as local broadcasts to four receivers registered in
 * onCreate, which update the map, rebroadcast app-level events and keep a count of active
 * downloads behind one foreground notification. Every map state change stamps lastUpdateTime, and
 * each confirmed save stamps lastSaveTime; comparing the two decides whether a save is needed.
 * Maps are published in a static registry by cache filename so they outlive a single service
 * instance. One save and one load are tracked at a time by name, and a load can wait until a save
 * ends.
 */
package com.mivorio.dev794332.app1065329;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static registry from cache filename to map, created lazily by registerMap and shared by
	 * every instance of the service; findMap yields null until something is registered, and a map
	 * stays here after the instance that made it is destroyed.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Incremented once per download started under the foreground notification, and decremented by
	 * each finish, cancel or error report for a pending or current-cache download; it is clamped
	 * at zero, and reaching zero triggers a conditional save and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the save in progress; startSaver will not start a second save under the same name,
	 * and the saver receiver ignores replies for any other name. It is empty when no save is
	 * running.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, with the same role for startLoader and the loader receiver as
	 * savingFileName has for saves.
	 */
	private String loadingFileName;
	/**
	 * Cache filename the current map belongs to; empty means no file chosen yet. It is the default
	 * name for save and load requests and travels with each download so replies can be matched to
	 * this cache.
	 */
	private String currentKey = "";
	/**
	 * URIs with an outstanding download. It is reset to null whenever the last entry is removed,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Load deferred until the current save ends; each saver reply that clears savingFileName
	 * starts it and then empties it.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Both stamps come from System.currentTimeMillis, but lastSaveTime is the start time the saver
	 * echoes back, not the time its reply arrives.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;
	private AudioCacheApi.StateListener listener;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();    // Always call the superclass

		// Every receiver registration and every outgoing broadcast goes through this manager, so
		// all of them stay inside the app process.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on O and later; the id must match the one passed to
		// NotificationCompat.Builder in getNotificationBuilder, or the download notification gets
		// no channel there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			// Low importance keeps the progress notification silent and out of the way, together
			// with the disabled lights, vibration and badge below.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			// configure the notification channel.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already created a map, so this replaces it only when it is
		// null or the AudioCacheMap.EMPTY_MAP instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		// The initializer map is built before cacheChangeListener exists, so the listener is
		// attached here; without it no change would stamp lastUpdateTime and no save would ever
		// count as pending.
		cacheMap.stateListener = cacheChangeListener;

		// Each receiver is registered once per instance and set back to null in onDestroy after
		// being unregistered, which keeps the register and unregister calls paired.
		if (downloaderReceiver == null) {
			// Create an IntentFilter to filter for accepted actions
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			// Register the receiver with the IntentFilter
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			// Create an IntentFilter to filter for accepted actions
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			// Register the receiver with the IntentFilter
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Starts with no save in progress so the first startSaver call is not blocked by a
			// leftover name.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			// Create an IntentFilter to filter for accepted actions
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			// Register the receiver with the IntentFilter
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			// Create an IntentFilter to filter for accepted actions
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			// Register the receiver with the IntentFilter
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action; the equals calls below would throw on a null
		// action.
		final String action = intent.getAction();

		// START and SET_ITEM only make sure the service exists, which runs onCreate and registers
		// the receivers.
		if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentKey; if both are empty, startSaver
			// ignores the call.
			if (filename == null || filename.length() == 0) {
				if (currentKey != null && currentKey.length() > 0) {
					filename = currentKey;
				}
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; for
			// example lastUpdateTime 5000 against lastSaveTime 4000 saves, while 4000 against 5000
			// does not.
			if (!onlyIfChanged || hasPendingSave()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			// startLoader ignores an empty name and a name that is already loading.
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.OVERWRITE", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT");
			// The boolean result of enqueueDownload is dropped here; a refused request only shows
			// up through the absence of later broadcasts.
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// The system will not recreate the service after killing it, so requests that were in
		// flight then have to be made again.
		return START_NOT_STICKY;
	}

	/**
	 * Every call must be matched by one decrement in a receiver; the same notification id is later
	 * used for progress updates, so those updates replace this foreground notification instead of
	 * adding another.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves the current map under currentKey only when there are unsaved changes; an empty
	 * currentKey makes startSaver do nothing.
	 */
	private void saveIfChanged() {
		if (hasPendingSave()) {
			startSaver(currentKey, cacheMap);
		}

	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Refuses an empty name, a null map, or a name whose save is already running, so repeated
	 * requests for one file collapse into one save.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			// The intent carries only the name and a time, not the map itself; the map is
			// published in the static registry under that name just before the saver starts.
			registerMap(filename, cacheMap);
			saverIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
			// The saver hands the start time back, so changes made during the save stay pending.
			saverIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", System.currentTimeMillis());

			// Marked before the saver starts, so a second request for the same name that arrives
			// before the reply is refused.
			savingFileName = filename;

			// ContextCompat uses startForegroundService on O and later and plain startService on
			// earlier releases.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * A null map removes the entry for that name, and an empty or null name is ignored; the
	 * registry is created on first use.
	 */
	public static void registerMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}

	}

	/**
	 * Returns null for an empty name, when nothing has ever been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap findMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts at most one load per name at a time. When the started name is the deferred one, the
	 * deferral is dropped so the saver receiver does not start it a second time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
			loadingFileName = filename;

			startService(loaderIntent);
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. Names marked as not found and the current key are skipped; the
	 * LOADED reply with MERGE_AND_DELETE is then handled in the loader receiver, which merges the
	 * current map into the loaded one and removes the loaded file.
	 */
	public final void loadAndMerge(final String filename) {
		if (filename.length() > 0) {
			if (!isMarkedNotFound(this, filename)) {
				if (!filename.equals(currentKey)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
					loaderIntent.putExtra("com.mivorio.dev794332.app1065329.extra.MERGE_AND_DELETE", true);

					startService(loaderIntent);
				}
			}
		}
	}

	/**
	 * With no map registered under filename, a fresh empty map is registered, made current and
	 * filled later by the loader. An existing map gets both listeners rebound and, when
	 * mergeExisting is set, absorbs the current map.
	 */
	private void switchCache(String filename, boolean mergeExisting) {
		AudioCacheMap cacheMap = findMap(filename);

		if (cacheMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			cacheMap.stateListener = cacheChangeListener;
			registerMap(filename, cacheMap);
			// The loader replies later through the loader receiver, and its LOADED branch acts
			// only when the name equals currentKey, which is set below before that reply can be
			// handled.
			startLoader(filename);
		} else {
			// A map taken from the registry may have had its listeners cleared by an earlier
			// instance's onDestroy, so both are pointed at this instance again.
			cacheMap.fileDeleteListener = mapListener;
			cacheMap.stateListener = cacheChangeListener;
			if (mergeExisting && this.cacheMap != null && cacheMap != this.cacheMap) {
				// The registered map absorbs the entries of the map that was current until now.
				cacheMap.merge(this.cacheMap);
			}
		}
		this.cacheMap = cacheMap;
		currentKey = filename;
	}

	/**
	 * filename must not be null. If no key is set yet, the in-memory entries are merged into the
	 * new cache so they are kept. Otherwise the old cache is saved under its old key first, and
	 * the new one starts without a merge.
	 */
	public final void setCacheFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentKey)) { // nothing to do
					return;
				}
				if (currentKey == null || currentKey.length() <= 0) { // no current cache, merge into the new one
					switchCache(filename, true);
					return;
				}
				// The old map is registered and saved under the old key before switchCache
				// replaces cacheMap and currentKey; for example, going from "a" to "b" starts
				// saving "a" and then looks up or loads "b".
				saveCurrentCache();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * lastUpdateTime is set on every state change and on each load, and lastSaveTime to the start
	 * of each confirmed save. Both start at zero, so nothing counts as pending before the first change.
	 */
	private boolean hasPendingSave() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * With an empty currentKey both calls do nothing, since registerMap and startSaver each ignore
	 * an empty name.
	 */
	private void saveCurrentCache() {
		registerMap(currentKey, cacheMap);
		saveFile(currentKey);
	}

	/**
	 * Adding a URI that is already present changes nothing, because the collection is a set.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Plain download without overwrite or autoplay; it shares all checks with enqueueDownload.
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * One builder is kept for the life of the service and mutated by each caller, so every build
	 * reflects the setters applied most recently, including those from earlier downloads.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext()
					, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already downloading, already cached with its file on disk, or a
	 * download was started; it returns false when there is no map, the URI is null or empty, or
	 * caching is disabled.
	 */
	public final boolean enqueueDownload(final String fromUri, final boolean overwrite, final boolean autoplay
			, final PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder
				.setContentText("")
				.build();
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, an entry whose file still exists is marked READY and reported as
			// already cached instead of downloaded; if the map lists the file but it is gone from
			// disk, the code falls through to a new download.
			if (!overwrite) {
				if (cacheMap.hasFile(fromUri)) {
					final String path = cacheMap.getFilePath(fromUri);
					if (new File(path).exists()) {
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyCached(fromUri, path);
						return true;
					}
				}
			}
			if (CacheSettings.isCacheEnabled()) {
				// The foreground counter is raised before the download is started, and the
				// receivers lower it again when the download finishes, is cancelled or fails.
				startDownloadForeground(notification);
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

				File cacheDir = new File(cacheMap.getDirectory());
				// The result of mkdirs is not checked; an existing directory leaves it false.
				cacheDir.mkdirs();

				// The temporary path is recorded in the map, while the downloader is given the
				// final path from getFilePath.
				final String tempPath = cacheMap.createTempPath(fromUri);
				cacheMap.setTempPath(fromUri, tempPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
				final String path = cacheMap.getFilePath(fromUri);
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", path);
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", autoplay);
				// Downloader replies carry this name back, and the receiver compares it with
				// currentKey to decide whether the result belongs to the current cache or must go
				// to the updater.
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUDIO_CACHE_FILENAME", currentKey);
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the already-cached check above runs;
				// the downloader itself is always told false.
				downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app1065329.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);

				// The URI is marked pending only once the request has been sent, and it stays
				// marked until a finish, cancel or error reply removes it.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only queued or running downloads get a cancel request; any other state does nothing. A
	 * CANCELLED reply from the downloader is handled in FileDownloaderReceiver, which lowers the
	 * counter.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheState state = cacheMap.getState(fromUri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.mivorio.dev794332.app1065329.FileDownloader.action.CANCEL", null
							, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
					cancelIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUDIO_CACHE_FILENAME", currentKey);
					startService(cancelIntent);

				}
			}
		}
	}

	/**
	 * Returns true whenever there is a map, a non-empty URI and caching is enabled, even if there
	 * was nothing to delete. The file is deleted by DeleteFilesTask, and its callback resets the
	 * entry and broadcasts the result; a file already missing from disk is reset at once without a
	 * broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()) {
			if (cacheMap.hasFile(fromUri)) {
				final String filePath = cacheMap.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						final DeleteFilesTask.DeleteCallback deleteListener = new DeleteFilesTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean success) {
								if (success) {
									cacheMap.setFlag(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, filePath);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						};
						DeleteFilesTask deleteFilesTask = new DeleteFilesTask(deleteListener);
						deleteFilesTask.execute(filePath);
					} else {
						cacheMap.setFlag(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					}
				}
			}
			return true;
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no URI or text is known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev794332.app1065329.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes a persistent boolean flag under "notfound_" plus the name in private preferences;
	 * apply writes it asynchronously. loadAndMerge checks the flag and will not request that file
	 * again.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			return sharedPreferences != null
					&& sharedPreferences.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * After onDestroy sets cacheMap to null, these accessors fall back to an empty string, false
	 * or CacheItem.empty(), and the setters below do nothing.
	 */
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	/**
	 * Each AudioCacheMap created in this service gets this value as its size argument.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	public final boolean isCached(String fromUri) {
		return cacheMap != null ? cacheMap.contains(fromUri) : false;
	}

	public final boolean hasCachedFile(String fromUri) {
		return cacheMap != null ? cacheMap.hasFile(fromUri) : false;
	}

	public final void setFlag(String fromUri, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, value);
		}
	}

	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	/**
	 * Keeps the track's playback position in its cache entry; the screens' restart sets it to 0.
	 */
	public final void setPlaybackPosition(String uri, int positionMs) {
		// A position shares the progress slot that download progress also uses, so both values for
		// the same URI overwrite each other.
		setProgress(uri, positionMs);
	}

	public final void setState(String fromUri, CacheItem.CacheState value) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, value);
		}
	}

	public final void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressState(fromUri, progress, state);
		}
	}

	public final String getFilePath(String fromUri) {
		return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
	}

	public final String getTempPath(String fromUri) {
		return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
	}


	/**
	 * Declared before cacheMap because instance fields initialize in source order, so the map
	 * created by the next initializer gets a non-null delete callback.
	 */
	private AudioCacheMap.FileDeleteCallback mapListener = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onDeleteResult(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map exists from construction onward, so accessors work before onCreate; onCreate keeps
	 * it unless it is null or the empty sentinel.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	private AudioCacheApi.StateListener cacheChangeListener = new AudioCacheApi.StateListener() {
		@Override
		public void onStateChanged(String fromUri, CacheItem.CacheState newState) {
			// Stamping here marks the cache as unsaved until a save that started after this moment
			// is confirmed; a change at 2000 after a confirmed save started at 1500 leaves
			// hasPendingSave true.
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.dev794332.app1065329.extra.STATUS", newState.name());
			intent.putExtra("com.mivorio.dev794332.app1065329.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);

			// The optional external listener is told after the broadcast has gone out.
			if (listener != null) {
				listener.onStateChanged(fromUri, newState);
			}
		}
	};

	/**
	 * The receivers are unregistered first so no further replies call in. savingFileName is
	 * cleared before the final save, so an unfinished save of the same name cannot block it. The
	 * listeners are detached last because a map left in the static registry would otherwise keep
	 * calling into the destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save needs both cacheMap and currentKey, which is why it runs before cacheMap
		// is set to null; its reply is not seen, since the saver receiver is already gone.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.stateListener = null;
			cacheMap.fileDeleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Wraps the service for in-process clients that bind to it.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them had unbound.
		return true;
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Replies are acted on only for the name in savingFileName, so late replies for an older save
	 * are ignored. Every outcome clears the name and starts a deferred load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Uses the start time that the saver echoes back, so changes made while the
					// save was running still compare as newer and stay pending.
					lastSaveTime = intent.getLongExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", System.currentTimeMillis());
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each reply counts as current when its AUDIO_CACHE_FILENAME equals currentKey, or when the
	 * URI is present in the current map; other replies change nothing in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentKey);

			if ("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						final String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// For downloads enqueued here the set already holds the URI; adding it
						// here makes isPendingDownload true for any download reported as running.
						addPendingDownload(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						final String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH");
						// The flag goes true here and back to false after deleteCache removes the
						// file.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone, nothing to play
								}
							}
						}
						// Read before the URI is removed from the set just below; after the
						// removal isPendingDownload would always be false.
						boolean isPending = isCurrentCache || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);

						// Only pending or current-cache downloads lower the counter. For example,
						// with two downloads running the count goes 2 to 1, and the second reply
						// brings it to 0, which saves if needed and removes the notification.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
					// This runs independently of the branch above, so a URI present in the current
					// map but enqueued under another cache file is updated here and also handed to
					// the updater for its own file.
					if (!isCurrentCache) {
						// The download belongs to another cache file, let the updater record it there
						final String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.mivorio.dev794332.app1065329.AudioCacheUpdater.action.SET_DOWNLOADED"
									, null
									, getApplicationContext()
									, AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras, including autoplay ones, are copied
								// before the updater-specific key, path and cache filename are
								// set.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.mivorio.dev794332.app1065329.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						final long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app1065329.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app1065329.extra.TOTAL_BYTES", 0);

						final String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH");
						// Keeps only the last path segment for the notification text;
						// "a/b/track.mp3" gives "track.mp3", backslashes are tried when there is
						// no slash, and a path with neither is used whole.
						String filenameOnly = "";
						if (path != null) {
							int ofs = path.lastIndexOf('/');
							if (ofs < 0) {
								ofs = path.lastIndexOf('\\');
							}
							if (ofs >= 0) {
								filenameOnly = path.substring(ofs + 1);
							} else {
								filenameOnly = path;
							}
						}

						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification notification = builder
								.setContentText(filenameOnly)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);

					}
				}
			} else if ("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

						// Same counter and pending bookkeeping as for a finished download, but no
						// DOWNLOADED broadcast is sent.
						if (isCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
						// The downloader's own message is forwarded when present; otherwise the
						// generic error without a message is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev794332.app1065329.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						if (isCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}// else ignore
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles loader replies for plain loads started by startLoader and for merge loads started by
	 * loadAndMerge, which the MERGE_AND_DELETE extra tells apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean refreshCache = false;
						// A merge of the current key into itself is ignored, and so is a name with
						// no registered map; neither case sends LOADED.
						if (!filename.equals(currentKey)) {
							AudioCacheMap cacheMap = findMap(filename);
							if (cacheMap != null) {
								cacheMap.fileDeleteListener = mapListener;
								cacheMap.stateListener = cacheChangeListener;
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									cacheMap.merge(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// The loaded map, now holding the merged entries, takes over the
								// current key in the registry; its own name is dropped below, its
								// file deleted and the name marked not found, so loadAndMerge will
								// not request it again.
								registerMap(currentKey, AudioCacheService.this.cacheMap);
								refreshCache = true;

								// The cache file's location in the app's private files directory
								// is derived from its name.
								File saveFile = getFileStreamPath(filename);
								final String path = saveFile.getAbsolutePath();

								if (saveFile.exists()) {
									final DeleteFilesTask.DeleteCallback deleteCallback = new DeleteFilesTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
											// the result is not used
										}
									};
									DeleteFilesTask deleteFilesTask = new DeleteFilesTask(deleteCallback);
									deleteFilesTask.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if (refreshCache) {
							// Stamped so the merged entries count as unsaved, and the next
							// saveIfChanged writes them under currentKey.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied only if its name is still the current key; if
						// setCacheFile has moved to another file in the meantime, the reply is
						// ignored.
						if (filename.equals(currentKey)) {
							// Makes the registered map current and rebinds its listeners; it
							// merges only when that map is not already the current one.
							switchCache(filename, true);
							if (filename.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently; only the plain load currently
				// tracked in loadingFileName is reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles replies for downloads that were handed to the updater because they belonged to
	 * another cache file. Only SAVED reaches clients as a DOWNLOADED broadcast, and each outcome
	 * lowers the foreground counter only if the URI is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone, nothing to play
							}
						}
					}
					// When the DOWNLOADED branch of the downloader receiver has already removed
					// the URI, it is no longer pending here, so the counter is not lowered a
					// second time for the same download.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}

			}
		}
	}

}
