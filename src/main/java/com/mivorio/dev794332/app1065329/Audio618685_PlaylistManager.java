/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread. Loading reads a saved playlist
 * through PlaylistLoader, rejects it as stale when it is older than a maximum age, and keeps the
 * result in a static current playlist. Expanding rebuilds that current playlist from four
 * string-array resources through PlaylistBuilder and can then save it, and saving writes the
 * current playlist back through PlaylistLoader. Each step records a PlaylistStatus in a field and
 * in shared preferences, so static helpers can query progress from other components. Outcomes are
 * sent as local broadcasts carrying the filename, playlist ID or status name.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev794332.app1065329.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app1065329.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio618685_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.";

    /**
     * Name of the preferences file, which holds the single STATUS key written by
     * saveStatusPreference and read by readStatus.
     */
    private static final String PREFS_NAME_BASE =
            "com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it stays inside
     * the app process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts always carry EXTRA_STATUS with the status set just before, plus the
     * filename or playlist ID when one is known.
     */
    public static final String ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME";

    /**
     * When the extra is absent, a load uses one day. Zero or a negative value turns off the
     * staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four IDs must name string-array resources, because the expand step passes each one
     * straight to getStringArray, and 0 is used when an extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance; expand and save act on it, and only a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader playlistLoader;

    private volatile PlaylistBuilder playlistExpander;

    /**
     * Set by a cancel intent on the main thread and read by the worker. Once set, it stays true
     * for this instance, so load and expand requests still queued report as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio618685_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio618685_PlaylistManager");
    }

    /**
     * Lets other code in the package install the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio618685_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because the service's Context is only usable from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the writer created in savePlaylist, so it is left
        // alone and the write can finish.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {

            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isActive() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the work in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null) {

                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancellation checks on whatever
                // loader or builder is still active.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first makes isLoadingOrExpanding report true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename never reaches loadPlaylist. It ends as ERROR_LOADING,
                // and the error broadcast carries that filename when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist =
                        loadPlaylist(filename, maxAge);

                // Any of the three cancellation sources (the flag, the loader or the builder)
                // turns a finished load into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        Intent broadcastPlaylistLoaded = new Intent();
                        broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when a load succeeded and nothing
                        // was cancelled.
                        currentPlaylist = playlist;
                        broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastPlaylistLoaded);

                        return;
                    }

                    // ...otherwise it wasn't loaded...
                    Intent broadcastPlaylistNotLoaded = new Intent();
                    broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // does not change the source mid-build.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so that error broadcasts name the source playlist even after
                // currentPlaylist is replaced.
                final String playlistId = playlist.playlistId;

                final int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs a non-empty filename and the flag. A null filename passes this
                // test, but savePlaylist then records ERROR_SAVING and broadcasts an error.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist result;
                if (cancelled) {
                    result = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                }
                else {
                    Resources resources =
                            getResources();

                    if (resources != null) {
                        // The builder is stored in the field before the arrays are read, so
                        // onStartCommand and onDestroy can cancel it during the build.
                        playlistExpander =
                                new PlaylistBuilder(playlist.playlistId, playlist.title);

                        if (playlistExpander != null) {

                            String[] filenames =
                                    resources.getStringArray(filesResourceId);
                            String[] titles =
                                    resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] types =
                                    resources.getStringArray(typesResourceId);

                            // Header fields are copied from the source playlist; only the track
                            // list comes from the resource arrays.
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.title = playlist.title;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.ownerClassName = playlist.ownerClassName;

                            result = playlistExpander
                                    .withArrays(filenames, titles, descriptions, types)
                                    .build();
                        } else {
                            result = null;
                        }
                    }
                    else {
                        result = null;
                    }
                }

                if (cancelled) {
                    // A cancel before the build was reported above, so nothing more is sent.
                }
                else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.playlistExpanded(result);

                    Intent broadcastPlaylistExpanded = new Intent();
                    broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
                    broadcastManager.sendBroadcast(broadcastPlaylistExpanded);

                    // Saving happens after the expanded broadcast, so the stored status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // If no playlist is current, or the filename is missing, savePlaylist overwrites
                // this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it exists, loads without error or cancellation, and is fresh
     * enough. On any other outcome it returns null and leaves the reason in status, except after a
     * cancel, when status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        playlistLoader = new PlaylistLoader();

        Playlist result = null;

        try {

            // Taken before the load, so age is measured from the moment of the request.
            final long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // A cancelled load returns null without changing status; a failed one is ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return null;
            }

            // Example: with maxAge 86,400,000 (one day) and a file modified 25 hours earlier, age
            // is 90,000,000, which exceeds maxAge, so the result is STALE and null.
            final long age = now - playlistLoader.lastModified;

            // A negative age, meaning a modification time later than now, also counts as stale
            // when a maximum age is set.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                result =
                        playlistLoader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears only about fresh reads, not about stale, missing or failed
                // loads.
                AudioService.playlistLoaded(result);
            }
        }
        catch (FileNotFoundException ex) {
            // A missing file gets its own status, so receivers of the not-loaded broadcast can
            // tell it apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Writes the playlist to the named file, then sends either a saved broadcast or an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The writer replaces any earlier loader in the field, and this is why onDestroy checks
        // for SAVING before cancelling it.
        playlistLoader = new PlaylistLoader(playlist);

        try {
            playlistLoader.write(this,
                    filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError reads this field, so every error path calls setStatus first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPreference(PREFS_KEY_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME_BASE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor =
                    sharedPreferences.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit writes synchronously on the worker thread, so a component reacting to the
                // broadcast that follows reads the new status.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string goes to valueOf, so it
     * must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME_BASE, Context.MODE_PRIVATE);

        if (sharedPreferences != null &&
                sharedPreferences.contains(PREFS_KEY_STATUS)) {

            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a load request with a max age of 0, so the saved playlist is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio618685_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 accepts the saved playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Either extra is added only when it is non-null; the status extra is always present.
     */
    private void broadcastError(String filename,
                                String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

}
