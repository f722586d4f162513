/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each result as a local broadcast, and writes every status change to shared preferences
 * so the static is... helpers can poll it from any context. The static currentPlaylist links the
 * steps: a successful load stores it, an expand reads it, rebuilds its tracks from resource string
 * arrays and stores the result, and a save writes whichever playlist is current. A CANCEL intent
 * is acted on at once in onStartCommand on the main thread. It sets the volatile fields that the
 * worker checks after each step, and onDestroy cancels a running load or build in the same way. An
 * expand therefore needs an earlier load or setCurrentPlaylist call, or it ends in
 * ERROR_EXPANDING.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist per queued intent on its worker thread.
 * Each step's PlaylistStatus is stored in shared preferences so other components can poll it through
 * the static is... helpers.
 */
public class Audio618692_PlaylistManager extends IntentService
{
	/**
	 * The service writes to this preferences file and the static readStatus reads from it, which
	 * is how components outside the service see the status.
	 */
	static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager";
	/**
	 * Action and broadcast names all start with this prefix, and getActionPrefix exposes it to
	 * receivers.
	 */
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager."; 
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev794332.app1065329.PlaylistManager.";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * These two extras are package-visible because the LOADED, EXPANDED, SAVED and ERROR
	 * broadcasts carry them back to receivers.
	 */
	static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFKEY_STATUS = "STATUS";
	
	// Volatile values to safely synchronize across multiple threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; nothing in this
	 * class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the reader during a load and the writer during a save; each call to loadFromFile or
	 * savePlaylist replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created fresh for each expand and stored here before building, so onStartCommand or
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	// The current playlist, kept here so the UI can always query it
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate, before any intent is handled; every broadcast from this service goes
	 * through it and so stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Audio618692_PlaylistManager
	 */
	public Audio618692_PlaylistManager()
	{
	    // The name is given to the worker thread that runs onHandleIntent.
	    super("Audio618692_PlaylistManager");
	}

	/** 
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Return the current playlist (loaded, expanded, etc.)
	 * 
	 * @return the current Playlist, or null
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the v4.content.LocalBroadcastManager instance
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the writer made by savePlaylist, so it is left
		// running; the builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel a load that is still in progress
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isActive() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is handled here because onHandleIntent runs queued intents one at a time, so it
		// would only see the cancel after the running load or expand had finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super; the CANCEL branch in onHandleIntent
		// then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an intent for loading a playlist file
	 * 
	 * @param context
	 * @return an intent for starting this service with a LOAD action
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio618692_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadFromFile, so these loads accept a
		// file of any age; an intent without this extra gets the 24-hour default instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours
			// A null or empty name ends as ERROR_LOADING. broadcastError leaves out the filename
			// extra only for null, so an empty name is still sent.
			if ((filename == null) ||
				"".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadFromFile sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns a playlist only in the FRESH case.
			Playlist playlist = loadFromFile(filename, maxAgeMillis);
			// Cancellation is checked first, because a cancel from the main thread can arrive
			// while the load runs and then outranks any result.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on a successful load; a failed or stale load keeps
				// the previous playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status that loadFromFile left lets a receiver tell a STALE file from a
				// missing or unreadable one.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The field is read once into a local, because setCurrentPlaylist can replace the
			// static while the expand runs.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				String playlistId = playlist.playlistId;
				// The caller must supply all four array IDs, since each one goes to
				// getStringArray; the value 0 is not a valid resource ID.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename  = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename always turns saving off. Otherwise the extra decides, with a
				// default of false; a null filename together with true still reaches savePlaylist,
				// which then reports ERROR_SAVING.
				boolean save = true;
				if ("".equals(filename))
				{
					save = false;
				}
				else
				{
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				}
				else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder is stored in the field before the slow build, so a
							// cancel that arrives during withArrays(...).build() can reach it.
							builder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
							if (builder != null)
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								// Playlist metadata is copied from the loaded playlist, while the
								// track lists come only from the four resource arrays.
								builder.description = playlist.description;
								builder.link = playlist.link;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.folder = playlist.folder;
								builder.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = builder.withArrays(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
				}
				// Results are checked in this order: a cancel that was already reported, then a
				// builder cancelled mid-build, then success or failure.
				if (cancelled)
				{
					// A cancel before the build was reported above, so nothing more is sent.
				}
				else if ((builder != null) && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(expandedPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before the save, so a later SAVE
					// intent also writes the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
					broadcastManager.sendBroadcast(broadcast);
					if (save)
					{
						// The save runs on the same worker thread, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING before the next intent is handled.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// No playlist was loaded or set, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again itself and turns a null playlist or filename into
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null unless the file loads with no cancel and no error and passes the age check.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when this load
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancel the status stays LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError())
				{
					// A cancel is reported by the caller; an error is ERROR_LOADING
					if (loader.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// See if the playlist is fresh enough to use
					long lastModifiedOrCheckedMillis = loader.lastModified;
					// With maxAgeMillis 86400000 and lastModified 25 hours ago, ageMillis is
					// 90000000, which is larger, so the result is STALE. A negative age, meaning a
					// timestamp in the future, is STALE too, and maxAgeMillis 0 skips the check.
					long ageMillis = currentTimeMillis - lastModifiedOrCheckedMillis;
					if (maxAgeMillis > 0 &&
							(ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
						
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save the playlist
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer takes over the loader field; onDestroy sees SAVING and does not cancel
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.write(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastSaved(filename);
	            // Returning here skips the error reporting below, which every other path reaches,
	            // invalid arguments included.
	            return;
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// ===============================================================================
	// Audio618692_PlaylistManager Status storage
	// ===============================================================================
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated as well as the preferences because broadcastError reads the field
		// for its EXTRA_STATUS value.
		status = newStatus;
		saveStatus(PREFKEY_STATUS, newStatus);
	}
	
    private void saveStatus(String key, PlaylistStatus value)
    {
        // Store the PlaylistStatus value in app preferences
        SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefs = sharedPrefs.edit();
            if (prefs != null)
            {
                prefs.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the worker goes
                // on to the next step.
                prefs.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name must match a PlaylistStatus
     * constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // Read the PlaylistStatus value in from app preferences
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Without the key, UNKNOWN is returned and valueOf is never called.
            if (sharedPrefs.contains(PREFKEY_STATUS))
            {
                String defaultValueString = PlaylistStatus.UNKNOWN.name();
                String readValue = sharedPrefs.getString(PREFKEY_STATUS, defaultValueString);
                readStatus = PlaylistStatus.valueOf(readValue);
            }
        }
        return readStatus;
    }

    // ===============================================================================
	// Audio618692_PlaylistManager Broadcast notifications
	// ===============================================================================

    private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Each caller sets the status before calling this method, so the broadcast carries the
		// outcome it is reporting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the stored preference, not the field, so they work without a service
		// instance, and the last status written stays readable after the service stops.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Make access to the playlist manager prefix available
	 * 
	 * @return the Playlist Manager's action prefix
	 */
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
}
