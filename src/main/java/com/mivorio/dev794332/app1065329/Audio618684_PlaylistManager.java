/*
 * Runs playlist load, expand and save requests one at a time on a background worker, started
 * through intents and answered through local broadcasts. Each request sets a status that is kept
 * in a field and also in a private preferences file, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A successful load or expansion
 * replaces the static current playlist, and a later expand or save works on that playlist, so a
 * load has to come first. A cancel intent is handled on the main thread before it is queued: it
 * flags the running loader or builder and stops the service.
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
 * Intents are queued and handled in order by onHandleIntent, apart from cancels, which
 * onStartCommand acts on at once.
 */
public class Audio618684_PlaylistManager extends IntentService {

    // Name of the preferences file holding the status
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager";

    /**
     * Prefix for the request actions and for the broadcast actions sent back to local receivers.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.";

    /**
     * Extras use a prefix without the class segment, so EXTRA_FILENAME_RESULT below resolves to
     * the same key as EXTRA_FILENAME, and a receiver reads the filename with the request's key.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev794332.app1065329.PlaylistManager.";

    // Action to start loading a playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Action to start expanding a playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Action to save a playlist.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Action to cancel loading or expanding a playlist
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Parameter for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    // Parameter for ACTION_LOAD, defaults to 86400000
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Parameters for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Parameter for ACTION_EXPAND
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast when a playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast when playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when save is complete
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast when playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when there is an error
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Identifies the playlist in a broadcast
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Identifies the filename in a broadcast
    private static final String EXTRA_FILENAME_RESULT =
            EXTRA_PREFIX + "extra.FILENAME";

    // Identifies the status in error and not-loaded broadcasts
    private static final String EXTRA_PLAYLIST_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key of the single status entry inside the PREFS_NAME preferences file.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    // So we can cancel if necessary
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Builder of the running or most recent expansion; it stays set after the build, so its
     * cancelled state is still checked by later loads.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    // So we can cancel if necessary
    private volatile boolean cancelled = false;

    /**
     * Last status set by setStatus; it is put into error and not-loaded broadcasts, and onDestroy
     * reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current "active" playlist
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, so each broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio618684_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio618684_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with the rest of the
     * package; it has no locking.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist puts a writing loader in the loader field and status stays SAVING, so this
        // check lets a save finish while a load or pending load is still marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isActive()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker, which
            // is why the fields it touches are volatile. Once set, cancelled stays true for the
            // rest of this instance, and stopSelf leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms); createLoadIntent passes 0 instead, which
                // loadPlaylist treats as no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename gives ERROR_LOADING and an error broadcast without
                // touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel wins over the result: the service flag, the loader's state, or a
                    // leftover expander that was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Only a load that returns a playlist replaces the current playlist;
                        // loadPlaylist has already set FRESH and told AudioService.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME_RESULT, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Otherwise can't load or it never existed
                        Intent broadcastIntent = new Intent();
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, and the status name tells
                        // the receiver which one.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME_RESULT, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a load finishing elsewhere cannot change the playlist halfway
                // through this expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    // We don't have a playlist loaded, so we can't expand it
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The expanded playlist
                    Playlist playlist = null;
                    // Kept so the failure broadcasts below still name the playlist that was meant
                    // to be expanded.
                    final String oldPlaylistId = loadedPlaylist.playlistId;
                    // Callers must supply all four array ids; the default 0 names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then answers with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.playlistId);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Now do the actual expansion
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.playlistId,
                                                loadedPlaylist.playlistName);
                            // The four arrays are passed to withArrays as given, with no length
                            // check here.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The source paths, folder and owner carry over, so the expanded
                            // playlist keeps the loaded playlist's files.
                            expander.filesPath = loadedPlaylist.filesPath;
                            expander.titlesPath = loadedPlaylist.titlesPath;
                            expander.descriptionsPath = loadedPlaylist.descriptionsPath;
                            expander.trackTypesPath = loadedPlaylist.trackTypesPath;
                            expander.folder = loadedPlaylist.folder;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;
                            playlist = expander.withArrays(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    if (cancelled) {
                        // A cancel before the build was reported above, so nothing more is sent.
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancel that reached the builder during the build ends as
                        // CANCELLED_EXPANDING even though a playlist may have been returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // AudioService hears of the new playlist before the broadcast goes out,
                        // and the current playlist is replaced before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // The save sends its own SAVED or error broadcast after the expanded
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when the save is rejected, so onDestroy does not cancel the
                // loader during it.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel actions are handled in onStartCommand,
                // so there is nothing left to do here
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A fresh loader each time, published in the field so a cancel or onDestroy can flag it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the file is loaded, so the time spent loading does not add to the age.
            long timestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasError()) {
                // Get the playlist's age in milliseconds (which could be negative if dated in the future)
                long playlistAge = timestamp - loader.lastModified;
                // Example: timestamp 100000 and lastModified 40000 give an age of 60000; with
                // maxAge 50000 that is STALE, and with maxAge 0 the check is skipped. A
                // lastModified of 120000 gives an age of -20000, which is also STALE when maxAge
                // is positive.
                if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
                    // It's too old (or in the future) so we have failed
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // read runs only after the age check passes, so a stale file is not parsed and
                    // null is returned.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                // A cancelled loader without an error sets nothing here and the status stays
                // LOADING; the caller spots the cancel itself.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // It's not there (yet) so we have failed
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // The trace is printed but the request goes on: the status becomes ERROR_LOADING and
            // null is returned.
            e.printStackTrace();
            // It couldn't be read so we have failed
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null means not loaded for any reason; setStatus has already recorded which.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips the write and drops to the error
        // branch.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writing loader replaces the loader field, so a cancel now flags the writer
            // instead of any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Set only after the write and the SAVED broadcast, so an IOException from write
                // leaves it false.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // One error path covers rejected input and failed writes, both with ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the stored copy are always updated together.
        storeStatus(PLAYLIST_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences == null ? null : preferences.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call right after this sees the new
            // value.
            editor.commit();
        }
    }

    /**
     * Used by other components with their own context; it returns UNKNOWN when the file or key is
     * absent.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATUS)) {
                // The stored string only ever comes from storeStatus, which writes an enum name,
                // so valueOf finds a match.
                status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        // EXPANDING counts as saving too, since an expansion can end with a save.
        return status == PlaylistStatus.SAVING ||
                (status == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Creates an intent asking PlaylistManager to load a playlist with no age limit.
     * @param context the caller's Context.
     * @param filename the filename to load.
     * @return an intent for PlaylistManager to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio618684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME_RESULT, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included; filename and playlist id are added only when not null,
     * so receivers must allow for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME_RESULT, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
