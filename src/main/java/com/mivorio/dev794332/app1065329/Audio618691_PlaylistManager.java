/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. A load reads a saved file and
 * checks its age, an expand rebuilds the current playlist with tracks taken from string-array
 * resources, and a save writes the current playlist to a file. The static currentPlaylist links
 * these steps, so expand and save act on whatever the last successful load or expand stored. Every
 * status change is also written to SharedPreferences, so other components can query progress
 * through getStatus without a bound service. Cancel requests skip the queue: onStartCommand flags
 * the running loader or builder at once.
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

//////////////////////////////////////////////////////////////////////////////////////
///  Playlist Manager
//////////////////////////////////////////////////////////////////////////////////////
public class Audio618691_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of the service and outlives it; it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError copies this value into the STATUS extra, so setStatus must run before each
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio618691_PlaylistManager() { super("Audio618691_PlaylistManager"); }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for writing, so while SAVING the loader is left
		// untouched and the write goes on.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isRunning() || builder.isActive()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String ACTION = intent.getAction();
			
			// Handled here rather than in onHandleIntent because a queued intent would only run
			// after the current job has finished.
			if (ACTION_CANCEL.equals(ACTION))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
					
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent, and that includes ACTION_CANCEL,
		// which is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String ACTION = intent.getAction();
			
			if (ACTION_LOAD.equals(ACTION))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which turns the age
				// check off.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// With a null name the error broadcast carries no FILENAME extra.
				if (FILENAME == null || "".equals(FILENAME))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
				
				// Cancellation is checked after loadPlaylist returns, because a cancelled load
				// leaves the status at LOADING and returns null. The builder may still hold one
				// from an earlier expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
				}
				else
				{
					// The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					if (playlist == null)
					{
						final Intent BROADCAST = new Intent();
						BROADCAST.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
						BROADCAST.putExtra(EXTRA_STATUS, status.name());
						BROADCAST.putExtra(EXTRA_FILENAME, FILENAME);
						broadcastManager.sendBroadcast(BROADCAST);
					}
					else
					{
						final Intent BROADCAST = new Intent();
						BROADCAST.setAction(BROADCAST_PLAYLIST_LOADED);
						BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						BROADCAST.putExtra(EXTRA_FILENAME, FILENAME);
						BROADCAST.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							
						broadcastManager.sendBroadcast(BROADCAST);
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(ACTION))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A local copy keeps the base fixed even if setCurrentPlaylist is called while the
				// build runs.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = basePlaylist.playlistId;
				
				// All four ids must name string-array resources, because each is passed to
				// getStringArray unchecked and the default is 0.
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					final Resources RESOURCES = getResources();
					
					if (RESOURCES != null)
					{
						// The builder is given the base playlist's id, name, link, folder, source
						// and owner, then adds the resource tracks.
						builder = new Playlist.PlaylistBuilder(playlistId, basePlaylist.playlistName);
						
						if (builder != null)
						{
							final String[] FILES = RESOURCES.getStringArray(FILES_RES_ID);
							final String[] TITLES = RESOURCES.getStringArray(TITLES_RES_ID);
							final String[] DESCRIPTIONS = RESOURCES.getStringArray(DESCRIPTIONS_RES_ID);
							final String[] TRACK_TYPES = RESOURCES.getStringArray(TRACK_TYPES_RES_ID);
							
							builder.link = basePlaylist.link;
							builder.folder = basePlaylist.folder;
							builder.source = basePlaylist.source;
							builder.ownerClassName = basePlaylist.ownerClassName;
							
							// The arrays are passed in the order files, titles, descriptions,
							// track types.
							playlist = builder.withArrays(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
						}
					}
				}
				
				if (cancelled)
				{
					// A cancel before the build was reported above, so nothing more is sent.
				}
				else if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					
					final Intent BROADCAST = new Intent();
					BROADCAST.setAction(BROADCAST_PLAYLIST_EXPANDED);
					BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					BROADCAST.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(BROADCAST);
					
					// The save runs on the same worker thread after the EXPANDED broadcast, so the
					// status then moves on to SAVING and then SAVED or ERROR_SAVING.
					if (SAVE_AFTER_EXPANDING)
					{
						savePlaylist(playlist, FILENAME);
					}
				}
			}
			else if (ACTION_SAVE.equals(ACTION))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or expanded yet, savePlaylist gets null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, FILENAME);
			}
			else if (ACTION_CANCEL.equals(ACTION))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is read; on a stale file, an error, a missing file or a
	 * cancel it returns null, with the status set to say which. Age is the time captured before
	 * load minus the file's lastModified. For example, with a maximum of 86,400,000 and a file two
	 * hours old, the age is 7,200,000, so the file is read and marked FRESH. A negative age, from
	 * a timestamp in the future, counts as STALE unless the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				final long CURRENT_TIME_MILLISECS = System.currentTimeMillis();
				loader.load(this, FILENAME);
				
				// A cancel without an error sets nothing here, and onHandleIntent reports it.
				if (!loader.isCancelled() && !loader.hasError())
				{
					final long PLAYLIST_AGE_MILLISECS = CURRENT_TIME_MILLISECS - loader.lastModified;
					
					if (MAX_AGE_MILLISECS <= 0 || (PLAYLIST_AGE_MILLISECS >= 0 && PLAYLIST_AGE_MILLISECS <= MAX_AGE_MILLISECS))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A save error is reported with the filename and no playlist id, and this also happens when
	 * the playlist or the name is missing.
	 */
	private void savePlaylist(Playlist playlist, final String FILENAME)
	{
		boolean saved = false;

		if (playlist != null && FILENAME != null && !"".equals(FILENAME))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field so that onDestroy sees this writer while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.write(this, FILENAME);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(FILENAME);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
		}
		
	}
	
	/**
	 * The value is kept both in memory for broadcasts and in preferences for getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_PROCESS_STATUS, status);
	}
	
	private void saveStatus(final String KEY, final PlaylistStatus STATUS)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(KEY, STATUS.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value; this is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored value rather than the field, so it works from any context even when the
	 * service is not running; it returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			if (preferences.contains(KEY_PROCESS_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(KEY_PROCESS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus STATUS = getStatus(context);
		return (STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus STATUS = getStatus(context);
		return (STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Generate an intent to load a playlist.
	 * @param serviceContext The context
	 * @param filename The filename of the playlist on the device
	 * @return An intent to pass to {@link Context#startService(android.content.Intent)}
	 */
	static Intent createLoadIntent(Context serviceContext, String filename)
	{
		// A max age of 0 skips the freshness check, so any saved file is loaded whatever its age.
		Intent intent = new Intent(ACTION_LOAD, null, serviceContext, Audio618691_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void broadcastSaved(final String FILENAME)
	{
		final Intent BROADCAST = new Intent();
		BROADCAST.setAction(BROADCAST_PLAYLIST_SAVED);
		BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
		BROADCAST.putExtra(EXTRA_FILENAME, FILENAME);
		
		broadcastManager.sendBroadcast(BROADCAST);
	}
	
	/**
	 * The status extra is always added, while the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String FILENAME, final String PLAYLIST_ID)
	{
		final Intent BROADCAST = new Intent();
		BROADCAST.setAction(BROADCAST_ERROR);
		BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
		BROADCAST.putExtra(EXTRA_STATUS, status.name());
		
		if (FILENAME != null)
			BROADCAST.putExtra(EXTRA_FILENAME, FILENAME);
		
		if (PLAYLIST_ID != null)
			BROADCAST.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		
		broadcastManager.sendBroadcast(BROADCAST);
	}
	
	public static String getActionPrefix() { return "com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager."; }
	/**
	 * The key is stored inside the service's own preferences file, not under the action prefix.
	 */
	private static final String KEY_PROCESS_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * 24 × 3,600,000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000L; // 1 day (in milliseconds)
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
