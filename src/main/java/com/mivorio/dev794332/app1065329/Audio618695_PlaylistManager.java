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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio618695_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Service Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast Actions
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    
    // Params
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1065329.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Other Extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preferences file holding the persisted status
    private static final String PREFS_NAME = "com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager";

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The field is static, so it outlives each service instance and stays readable after the
     * service stops.
     */
    static private Playlist currentPlaylist;

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's background thread.
     */
    public Audio618695_PlaylistManager() {
        super("Audio618695_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Audio618695_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return Audio618695_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader created in savePlaylist, so it is
        // not cancelled here; a pending or running expansion is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
	        if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
	            // Request load Cancellation as early as possible
	        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isActive())) {
            // Request expand Cancellation as early as possible
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as the intent arrives, even while the worker is busy.
     * The flags set here are seen by the request in progress rather than waiting in the queue
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
        	action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so every later request handled by this service
                // instance sees it as cancelled.
                this.cancelled = true;
                // Request load Cancellation as early as possible
	            if (this.loader != null) {
	            	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            // Request expand Cancellation as early as possible
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
        	}
        }
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// is reached.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; createLoadIntent always passes
                // 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	            	// broadcast ERROR with status and filename
                    broadcastError(filename, null);
	            	return;
	            } else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			        // Cancellation is checked only after the load returns. A cancel from any
			        // source turns the result into CANCELLED_LOADING, even when a playlist was
			        // read.
			        if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
	            		if (playlist != null) {
							// Success
						    Intent localIntent = new Intent();
						    // The Intent contains the custom broadcast action
						    localIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    setCurrentPlaylist(playlist);
						    // Put filename and playlist id in the Intent
						    localIntent.putExtra(EXTRA_FILENAME, filename);
						    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						    // Broadcasts the Intent to receivers in this app.
						    this.broadcaster.sendBroadcast(localIntent);
			            } else {
							// The status says why there is no playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent localIntent = new Intent();
							// The Intent contains the custom broadcast action
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
							// Put loading status and filename in the Intent
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcasts the Intent to receivers in this app.
							this.broadcaster.sendBroadcast(localIntent);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		// broadcast ERROR with status and filename
	            		broadcastError(filename, null);
	            	}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            this.setStatus(PlaylistStatus.EXPANDING);
	            // Expansion works on the playlist stored by an earlier successful load or by
	            // setCurrentPlaylist.
	            Playlist currentPlaylist = getCurrentPlaylist();
	            if (currentPlaylist == null) {
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            String playlistId = currentPlaylist.playlistId;
	            Playlist playlist = null;
	            // All four array ids must be supplied, because getStringArray throws
	            // Resources.NotFoundException for id 0.
	            int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Only an empty filename disables saving. A null filename still passes this check,
	            // and savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
		            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currentPlaylist.playlistId);
				} else {
					Resources res = getResources();
					if (res != null) {
	    				// The builder is stored in the field before the tracks are added, so
	    				// onStartCommand and onDestroy can cancel it midway.
	    				this.expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.playlistName);
	    				if (this.expander != null) {
	    	    			String[] filesArray = res.getStringArray(filesStringArrayResId);
	    	    			String[] titlesArray = res.getStringArray(titlesStringArrayResId);
	    	    			String[] descriptionsArray = res.getStringArray(descriptionsStringArrayResId);
	    	    			String[] trackTypesArray = res.getStringArray(trackTypesStringArrayResId);
	    	    			// The tracks come from the resource arrays; everything else is copied
	    	    			// from the current playlist.
	    	    			this.expander.date = currentPlaylist.date;
	    	    			this.expander.category = currentPlaylist.category;
	    	    			this.expander.title = currentPlaylist.title;
	    	    			this.expander.description = currentPlaylist.description;
	    	    			this.expander.folder = currentPlaylist.folder;
	    	    			this.expander.ownerClassName = currentPlaylist.ownerClassName;
	    	    			playlist = this.expander.withArrays(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	    				}
				    }
				}
			    // Cancellation is checked before the result, so a cancelled build is reported as
			    // cancelled even if it returned a playlist.
			    if (this.cancelled) {
			        // A cancel before the build was reported above, so nothing more is sent.
			    } else if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
			    } else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
				    // Success
				    Intent localIntent = new Intent();
				    // The Intent contains the custom broadcast action
				    localIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
				    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
				    // Put playlist id in the Intent
				    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				    // Broadcasts the Intent to receivers in this app.
				    this.broadcaster.sendBroadcast(localIntent);
			        // The save runs after the expanded broadcast, so the status moves from
			        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			        if (saveAfterExpanding) {
			    		savePlaylist(playlist, filename);
			        }
				} else {
				    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				}
	        } else if (ACTION_SAVE.equals(action)) {
	            this.setStatus(PlaylistStatus.SAVING);
	            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand
	        }
    	}
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before the file is read, so the age is measured from the start
				// of the request.
				long currentTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
		        if (!this.loader.isCancelled() && !this.loader.hasError()) {
					long loadedMillisecs = this.loader.lastModified;
					long ageMillisecs = currentTimeMillisecs - loadedMillisecs;
					// A max age of zero or less accepts any age. A timestamp in the future gives a
					// negative age, which counts as stale. For example, a max age of 86,400,000
					// and an age of 90,000,000 gives STALE, and an age of -1,000 also gives STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
	        		} else {
			    		this.setStatus(PlaylistStatus.STALE);
        			}
		        } else if (this.loader.hasError()) {
		        	this.setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
		        e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	        this.setStatus(PlaylistStatus.SAVING);
	        // This replaces the field that loadPlaylist used, which is why onDestroy checks for
	        // SAVING.
	        this.loader = new Playlist.PlaylistLoader(playlist);
	    	if (this.loader != null) {
				try {
					this.loader.write(this, filename);
			        this.setStatus(PlaylistStatus.SAVED);
			    	broadcastSaved(filename);
			    	return; // saved ok
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // Reached for a null playlist, a null or empty filename, or an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast ERROR with status and filename
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in memory for the broadcasts and in shared preferences for readStatus.
	 * The stored value remains after the service stops.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    persistStatus("STATUS", status);
	}
    
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a
     * PlaylistStatus name; only name() values are written here.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio618695_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }

	private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        // The Intent contains the custom broadcast action
        localIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        // Put filename in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        this.broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The status is taken from the field, so callers set it before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        // The Intent contains the custom broadcast action
        localIntent.setAction(ACTION_ERROR_BROADCAST);
        // Put status, filename and playlist id in the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        this.broadcaster.sendBroadcast(localIntent);
	}

}
