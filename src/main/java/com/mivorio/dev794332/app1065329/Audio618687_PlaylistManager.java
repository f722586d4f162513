/*
 * Runs playlist work on the background worker thread of an IntentService: loading a playlist from
 * a file, expanding the current playlist with track arrays from resources, and saving it back to a
 * file. The result of each step is published through local broadcasts. The loaded or expanded
 * playlist is kept in a static field that the next expand or save reads, so a save or expand only
 * has data after a load or expand has succeeded. Every status change is stored in shared
 * preferences, so other components can poll progress through the static readers. A cancel request
 * is handled on the main thread and stops the loader or builder the worker is using.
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

public class Audio618687_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Loaded, not-loaded, saved, expanded and error broadcasts all share this prefix under the
	 * action prefix.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1065329.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
	+ "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
	+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
	+ "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
	+ "extra.PLAYLIST_ID";
	/**
	 * Drops the trailing dot from the action prefix, so the preferences file is named after the
	 * class path without the final separator.
	 */
	private static final String PREF_FILE_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	/**
	 * Broadcast action names are built from this prefix, so receivers can use it to match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio618687_PlaylistManager() {
		super("Audio618687_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance and holds the last playlist that was loaded or
	 * expanded, whichever came later; expand and save both read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio618687_PlaylistManager.currentPlaylist = playlist;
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
		// A loader that is still in use while the status is SAVING is left alone; any other
		// pending or running loader is marked cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isActive() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel can reach a loader or builder that the worker is busy with. The cancel intent is
	 * still passed to super and queued.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// A cancel may come from the flag set in onStartCommand or from the loader or
					// builder itself, so all three are checked before success is reported.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						// Inform listeners that the playlist has
						// been loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is updated before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Otherwise inform listeners that the playlist
						// could not be obtained.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as a
					// loading error.
					setStatus( PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;

				// Expanding works on the playlist left by an earlier load or expand; with none,
				// control goes to the error branch at the end.
				Playlist source = currentPlaylist;
				if (source != null) {
					playlistId = source.playlistId;

					// Missing resource id extras default to 0.
					final int resIdFiles = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving is requested only when the filename is not empty; a null filename
					// still passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.playlistId);
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The new builder keeps the source id and title, and the lines below
							// copy the rest of its metadata, so the expanded playlist differs only
							// in its tracks.
							builder = new Playlist.PlaylistBuilder(source.playlistId, source.title);

							if (builder != null) {
								final String[] files = res
										.getStringArray(resIdFiles);
								final String[] titles = res
										.getStringArray(resIdTitles);
								final String[] descriptions = res
										.getStringArray(resIdDescriptions);
								final String[] trackTypes = res
										.getStringArray(resIdTrackTypes);

								builder.description = source.description;
								builder.author = source.author;
								builder.link = source.link;
								builder.imageUrl = source.imageUrl;
								builder.folder = source.folder;
								builder.ownerClassName = source.ownerClassName;
								playlist = builder.withArrays(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					if (cancelled) {
						// A cancel before the build was reported above, so nothing more is sent.
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast is
						// sent.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							// Inform listeners that the playlist has been
							// expanded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
							// save request the stored status ends on the save result rather than
							// EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast( null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded or expanded, the playlist is null and savePlaylist
				// sends an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded without error or cancel and is fresh enough;
	 * otherwise it returns null and the outcome is left in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTimeMilliseconds = System
						.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = currentTimeMilliseconds - loader.lastModified;
					// With a maximum age of 86400000 and a file changed two hours ago, age is
					// 7200000 and the file is fresh. A timestamp in the future gives a negative
					// age and the file counts as stale. A maximum of zero or less accepts any age.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced by a write loader, and the SAVING status set above
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set before anything is broadcast because sendErrorBroadcast reads it; callers
	 * must therefore call setStatus before reporting an error.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		storeStatus("STATUS", status);
	}
	
	private void storeStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	/**
	 * These checks read the last stored status, not the live field, so they answer from any
	 * component. After the service stops they keep returning whatever status was stored last.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean isExpanding = false;
		
		final PlaylistStatus status = Audio618687_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		
		final PlaylistStatus status = Audio618687_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		
		final PlaylistStatus status = Audio618687_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}

	/**
	 * Builds an explicit intent for this service that asks it to load the given file.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio618687_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name goes into every error broadcast, so receivers can tell a cancel from
	 * a not-found or a failed save. The filename and playlist id are added only when not null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
