/*
 * Runs playlist requests one at a time on a background worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist's tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist passes
 * data between them: a successful load or expand replaces it, and expand and save read it. Each
 * step records a PlaylistStatus in a volatile field and in shared preferences, so other components
 * can poll it through the static helpers. Results go out as local broadcasts.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles the loading, expanding and saving of playlists.
 */
public class Audio618694_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build names from it.
	 */
	static public String getActionPrefix()
	{
		return "com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager."; 
	}

	// The current playlist
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
	 * on the main thread, read them to cancel work; savePlaylist also puts a writer in loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load and both before and after an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts send its name,
	 * and onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio618694_PlaylistManager() {
		super("Audio618694_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Fetched here because the service context is attached only by onCreate; every broadcast
		// method uses this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, while a load or expand that is pending or running
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isActive() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
			// even while onHandleIntent is busy; the intent is still queued and later reaches the
			// empty CANCEL branch.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (24*60*60*1000 = 86,400,000 ms) when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading, so a cancel that arrived during the read is reported even
				// if the read succeeded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
				// which the not-loaded broadcast sends as its STATUS extra.
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expand works on one playlist even if
				// currentPlaylist is reassigned meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.playlistId;
				
				int filesResId = intent.getIntExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// If cancelled, abort
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.playlistId);
					playlist = null;
				} else
				{
					// Expand the current playlist
					if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so CANCEL or onDestroy can cancel it while build
							// runs; the copied metadata means only the track list differs from the
							// original.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.playlistName);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.folder = playlistToExpand.folder;
								expander.ownerClassName = playlistToExpand.ownerClassName;

								playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				// If expanding was cancelled, abort; a cancel before the build was reported above
				if (cancelled)
					return;
				// A cancel that reached only the builder, for example from onDestroy, is reported
				// with the id read before expanding.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Broadcast whether expanded or not
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before listeners get the broadcast
					// and before any save.
					AudioService.playlistExpanded(playlist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null for errors, cancellation, stale files and missing files, setting a matching
	 * status for each except cancellation. The clock is read before load, so time spent loading
	 * does not count toward the age. Example: with maxAgeMilliSecs 86,400,000 and a file modified
	 * 25 hours earlier, age is 90,000,000, which is over the limit, so STALE is set; a
	 * modification time in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stored in the field before loading, so onStartCommand can mark it cancelled mid-read.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		try
		{
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError())
				return null;
			long age = now - loader.lastModified;
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from write ends in ERROR_SAVING
	 * and an error broadcast; only a completed write sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with a writer; onDestroy leaves it alone because status is
			// SAVING by now.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist was saved
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		saveStatusPreference("STATUS", status);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; needs only a context, not a running
	 * service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 means the file is accepted whatever its modification time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio618694_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio618694_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * STATUS is always sent from the current status field; filename and id are added only when
	 * non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
