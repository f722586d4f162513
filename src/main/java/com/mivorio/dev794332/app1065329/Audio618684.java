/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers. onStop saves an expandable playlist,
 * unbinds the services and unregisters the receivers, so each start and stop pair stays balanced.
 * The playlist is either built at once from four parallel resource arrays or, when expandable,
 * loaded or expanded by Audio618684_PlaylistManager; its broadcasts replace the playlist field and
 * hand the result to the service. Service broadcasts drive the seek bar, title, play and pause
 * buttons and the paused blink, while context menu actions set sounds after permission checks,
 * share, download, and open the track info dialogs 2 and 3.
 */
package com.mivorio.dev794332.app1065329;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio618684 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	/**
	 * Context menu group ids. onCreateItemContextMenu uses one as the group and the track position
	 * as the item id, and onContextItemSelected reads both back. The three sound ids also serve as
	 * permission request codes, so they must stay distinct from other request codes handled by the
	 * superclass.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK_FROM_PLAYLIST = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Preferences file for REPEAT_MODE and PLAYLIST_MODE. The list scroll position goes to
	 * getPreferences instead, which is a different file.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev794332.app1065329.AudioActivity";

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not read yet. onCreate fills it from AppColors, and it picks the app name used in
	 * fallback share text.
	 */
	int colorIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, and updateControls and the
	 * service receiver compare it with the no_track string to decide whether to replace the title.
	 */
	private String statusText;
	/**
	 * Both colors start as this fixed value and are replaced in applyThemeColors; themeColor marks
	 * active controls and dimColor inactive mode indicators.
	 */
	private int themeColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;
	private int swatchColor;
	/**
	 * Null until onCreateOptionsMenu keeps a refresh item. startRefreshAnimation falls back to
	 * startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
	 * false. It is saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the
	 * spinner and startRefreshAnimation clears the flag again.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * When set, the next service connection or refreshPlaylistAdapter call may start track 0 and
	 * then clears it.
	 */
	private boolean reloadPlaylist;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. Either onServiceConnected or
	 * refreshPlaylistAdapter consumes it once, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when state is retained for a configuration change and cleared again in onPause.
	 */
	private boolean inConfigChange;
	/**
	 * Sound request (one of the three sound menu ids) and track position waiting on a permission,
	 * -1 when none. Every path that completes or abandons the request resets both to -1.
	 */
	private int pendingRequest = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart and passed to the service by ordinal in the bind and
	 * play intents.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	/**
	 * Track info dialog contents. They are written by fillStreamInfo or the info callbacks and
	 * saved in the bundle, so dialog 2 can be redrawn after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is fetching. Saved as a Parcelable, so a non-null value on
	 * recreation means a fetch was interrupted and is restarted.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isTrackChanged; a live stream with this uri skips the metadata fetch and
	 * shows empty stream info.
	 */
	volatile String lastBadHtml;
	private boolean cacheBound;
	/**
	 * Running cache reconciliation started on cache connection; onStop cancels it and drops the
	 * reference.
	 */
	private CacheRefreshTask refreshTask;
	private AudioCacheApi cacheApi;
	/**
	 * One Toast reused by showToast, so rapid mode taps replace its text instead of queueing more
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Feature switches, all true here. The first four gate context menu entries and their
	 * handlers, and shareMenuEnabled keeps or removes the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the next blink tick applies to the elapsed time label; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs it;
	 * background task results reach the views through it.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set on connection and cleared on disconnection or in onStop; onStart and playTrack check it
	 * before binding.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart doesn't issue a second bind while one is in
	 * flight, and onStop undoes one that hasn't connected yet.
	 */
	private boolean serviceBinding = false;

	/**
	 * On connection the service is read from LocalBinder's serviceReference. If the service
	 * already holds a non-empty playlist that isSamePlaylist as the local one, the activity adopts
	 * the service's instance so both see one current index; if the service holds none, it receives
	 * the local playlist. A different non-empty service playlist is left in place. Afterwards a
	 * pending autoPlayTrack, or failing that reloadPlaylist, starts playback once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get connection
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// The elapsed time blinks while this playlist is paused; playing or stopped states
				// leave it steady.
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist selectedPlaylist = audioService.getPlaylist();
				if (selectedPlaylist != null && selectedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(selectedPlaylist)) {
						// From here on the local field and the service share one Playlist object,
						// so index and mode changes on either side are seen by both.
						playlist = selectedPlaylist;
						audioService.waitOperation = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(selectedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.waitOperation = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack takes precedence over reloadPlaylist, and both are cleared so a
				// later connection, for example after onStop and onStart, does not start the track
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPlaylist = false;
				} else if (reloadPlaylist) {
					playTrack(0);
					reloadPlaylist = false;
				}
			}
			// Runs last so the indicators reflect the playlist the activity may have just adopted
			// from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service gets its file names and a CacheRefreshTask is started to
	 * reconcile each playlist item's cache state; disconnection drops the bound flag and cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get connection
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file is set first, and then the entries from this activity's own cache
			// file are loaded and merged.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio618684_cache.dat");
			refreshTask = new CacheRefreshTask();
			// owner must be set before execute, because doInBackground reads the playlist and both
			// services through it.
			refreshTask.owner = Audio618684.this;
			refreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	// Blinks the elapsed time label while paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The label may not have been looked up yet, in which case the tick does nothing but
			// also leaves blinkVisible unchanged.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service once a second. It reposts itself only
	 * while the service reports playing, so a pause or stop ends the loop until updateControls
	 * posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			int position;
			if (seekBar != null) {
				position = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// Show 0:00
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Asks the shared ParentChecker, keyed "material", whether this activity's parent can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio618684_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores the track info and menu flags from the bundle, reads
	 * AutoPlayTrack only on first creation, then either asks the PlaylistManager service for the
	 * playlist or builds it directly. Services are bound later in onStart, so audioService is
	 * normally still null here and any autoplay waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Audio618684_activity_title);

		// Controls
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			// NO_ID leaves the inflated root with its own id instead of the stub's; a null result
			// hides the stub.
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			// Button references are cached in fields; updatePlayPauseButtons looks them up again
			// if they are still null.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null) {
			control.setOnClickListener(this);
		}

		// Next button
		control = (ImageButton) findViewById(R.id.next);
		if (control != null) {
			control.setOnClickListener(this);
		}

		// Shuffle indicator
		control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setOnClickListener(this);
		}

		// Repeat indicator
		control = (ImageButton) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setOnClickListener(this);
		}

		// Recycler view with playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorIndex == -1) {
			colorIndex = AppColors.getColorIndex(this);
		}

		boolean restoringTrackInfo;
		// A non-null GettingTrackInfo item counts as restoring track info even when the dialog was
		// not showing, because dialog 3 will refetch it.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Read data passed in the intent's extras
		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation keeps autoPlayTrack at -1 and does
		// not restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPlaylist = false;

		// With no load running, expandability is checked and a load is requested; the result
		// arrives later through PlaylistManagerReceiver. If a load is already running, its
		// broadcast will deliver the playlist, so only the flags and the spinner are set here.
		if (!Audio618684_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio618684_track_types, R.array.Audio618684_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero limit is passed instead while track info is shown or being restored.
				long maxPlaylistAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxPlaylistAgeMilliseconds = 0;
				}
				loadPlaylist(maxPlaylistAgeMilliseconds);
			} else {
				// Non-expandable case: the playlist is built synchronously from the four parallel
				// arrays in folder "Audio618684/playlist_0" with the saved shuffle and repeat
				// modes, and the adapter is set at once.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.folder = "Audio618684/playlist_0";
				Playlist.PlaylistBuilder tracks = b.addTracks(this, R.array.Audio618684_track_files,
						R.array.Audio618684_track_titles,
						R.array.Audio618684_track_descriptions,
						R.array.Audio618684_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Without a saved state, check if the playlist is expandable
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio618684_track_types, R.array.Audio618684_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu does not exist yet, so startRefreshAnimation only records
			// startProgressWhenReady and onCreateOptionsMenu starts the spinner.
			if (Audio618684_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume controls to change audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start ad loading
		LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same banner request into the same layout.
		AdHelper.loadBannerAd(this, bannerAdLayout);

		// Get display rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its color from the toolbar theme instead of a given
		// value.
		applyThemeColors(-1);
	}

	/**
	 * theme -1 derives themeColor from the toolbar style when that attribute resolves; any other
	 * value is used as given. dimColor starts equal to themeColor and is dimmed only when the
	 * attribute resolves. Transport buttons and time labels get themeColor; the shuffle and repeat
	 * indicators are tinted dim here whatever the mode, and updateShuffleIndicator and
	 * updateRepeatIndicator later give active modes themeColor.
	 */
	private void applyThemeColors(int theme) {
		if (theme == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, resId));
			}
		} else {
			themeColor = theme;
		}

		// Shuffle and repeat use a dimmed theme color
		dimColor = themeColor;
		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, resId), themeColor);
		}

		// Play button
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		// Time elapsed
		TextView timeLabel = (TextView) findViewById(R.id.time_current);
		if (timeLabel != null) {
			timeLabel.setTextColor(themeColor);
		}

		// Previous button
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		TextView durationLabel = (TextView) findViewById(R.id.time_total);
		if (durationLabel != null) {
			durationLabel.setTextColor(themeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the control background unchanged; the other controls are recolored
	 * either way, with theme -1 handled by applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int theme) {
		// Use swatch color under music controls
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		// Set colors of other controls
		applyThemeColors(theme);
	}

	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, binds both services unless a bind is active or pending, registers
	 * each receiver only if its field is null, and refreshes the controls. onStop reverses each
	 * step and nulls the fields, so every start registers each receiver exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together under the one serviceBinding flag, and onStop unbinds
		// them together.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to Service, create service if necessary
			Intent intent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this, AudioService.class);
			// The player type travels by ordinal, so the service must map it back with the same
			// enum order.
			intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Before the first connection audioService is null, so this shows the disabled "no track"
		// state.
		updateControls();
	}

	/**
	 * Only expandable playlists react here. A manager status of EXPANDED starts a new expansion,
	 * SAVED reloads the saved file with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio618684_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxPlaylistAgeMilliseconds);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and playlist state on every pause, so restoreListPosition can
	 * return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		inConfigChange = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Start ad loading
		LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, bannerAdLayout);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
	 * unbinds both services when bound or still binding, and unregisters every receiver.
	 * trackTitleView and seekBar are cleared so the next updateControls looks them up again and
	 * refreshes the title.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio618684_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch and drops the pending item, so no callback opens a dialog for a
	 * destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks the configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		inConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; the track info
	 * strings and flags are always saved, even when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Passes the manager a fresh playlist holding only folder, modes and owner class through its
	 * static current playlist, plus the four array resource ids and the JSON file name.
	 * setCurrentPlaylist must run before startService, since the service reads it from there. The
	 * result comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to write
	 * the file as well.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio618684_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.folder = "Audio618684/playlist_0";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = this.getClass().getName();
		Audio618684_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio618684_track_files);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio618684_track_titles);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio618684_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio618684_track_types);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618684_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. With a bound service, autoPlayTrack plays only if the service is stopped,
	 * or paused on a different playlist; for example autoPlayTrack 2 while this same playlist is
	 * paused plays nothing but is still cleared. Without a service both requests stay pending for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio618684));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// reloadPlaylist is cleared even when nothing was played; the early return keeps it
		// untouched only when neither request is pending.
		if (playlist != null && audioService != null) {
			boolean itemPlayed = false;
			if (autoPlayTrack >= 0) {
				itemPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !itemPlayed)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (reloadPlaylist) {
				itemPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !itemPlayed)) {
					playTrack(0);
				}
			} else {
				return;
			}
			reloadPlaylist = false;
		}
	}

	// Start playing the selected track
	// Called from the playlist when the user selects a track
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	// Start the player service on the given track
	private void playTrack(int position) {
		// Save selected track
		if (playlist != null) {
			// The current index is set first so the service, handed this playlist below, starts
			// from it; the index changes even when nothing can be played.
			playlist.setCurrentIndex(position);
		}

		// If track was selected, create intent and start service
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so with no adapter set, or no service yet, no play
		// intent is sent.
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.waitOperation = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view reference makes the next updateControls show the service's now
			// playing text.
			trackTitleView = null;
			// Bind to the service if not bound yet
			if (!serviceBound) {
				// Binding with the play intent covers the case where playback starts before the
				// first connection; onStop undoes it through serviceBinding.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order; commit writes synchronously. Menu callers pass null to show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE reshuffles the local playlist. The service's playlist gets the new mode too, and it
	 * is shuffled as well only when there is no local playlist or hasSameOrder reports a different
	 * order from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
	 * OFF fallbacks apply only when it returns null, which happens when no preferences object is
	 * available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode m = getSavedRepeatMode();
		if (m == null) {
			if (playlist != null) {
				m = playlist.repeatMode;
			} else if (audioService != null) {
				m = audioService.getRepeatMode();
			} else {
				m = Playlist.RepeatMode.OFF;
			}
		}
		return m;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode m = getSavedShuffleMode();
		if (m == null) {
			if (playlist != null) {
				m = playlist.shuffleMode;
			} else if (audioService != null) {
				m = audioService.getShuffleMode();
			} else {
				m = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return m;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a constant of RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode m = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default name makes an empty preferences file read as OFF.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			m = Playlist.RepeatMode.valueOf(name);
		}
		return m;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode m = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			m = Playlist.ShuffleMode.valueOf(name);
		}
		return m;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list, which is stored as 0.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned as an action with its own icon, or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed starts now
	 * that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow
	 * getShuffleMode and getRepeatMode. Any shuffle mode other than SEQUENTIAL checks the "on"
	 * entry, and any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check correct shuffle setting
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu s = shuffleItem.getSubMenu();
			if (s != null) {
				int id = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem m = s.findItem(id);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		// Check correct repeat setting
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu s = repeatModeMenuItem.getSubMenu();
			if (s != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem m = s.findItem(id);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; the shuffle cases leave returnValue false, so super also
	 * receives them. Repeat changes need a local playlist, and stop needs a bound service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		// Only shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			returnValue = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			break;
		// Share text comes first from the service's now playing text, unless it is the no_track
		// placeholder, with a stream's uri appended after a space. Otherwise the local current
		// item goes through buildShareText, and finally the app name is used. For a stream titled
		// "X" with uri U the text is listening_to("X") + " " + U.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				// If playing, use title of current track
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				// If streaming, add URL
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			// An empty result here also covers a current item with neither title nor uri.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppColors.getAppName(this, colorIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			returnValue = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			returnValue = true;
			break;
		default:
			break;
		}
		return returnValue || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service's playlist isSamePlaylist as this one; playback
	 * state is not checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds entries only for a valid position: track info when the item exists, ringtone only with
	 * telephony, then notification, alarm and share according to their switches.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action. A position of -1, or an
	 * unknown group, goes to super; every handled group returns true even when its guard skips the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Sound entries first need WRITE_SETTINGS; without it requestWriteSettingsPermission
			// stores the request and onActivityResult resumes it with the storage check.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound requires WRITE_SETTINGS permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSetSound(CONTEXT_MENU_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					// Setting a sound requires WRITE_SETTINGS permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSetSound(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmEnabled) {
					// Setting a sound requires WRITE_SETTINGS permission
					if (canWriteSettings()) {
						checkStoragePermissionAndSetSound(CONTEXT_MENU_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppColors.getAppName(this, colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Builds a PendingIntent that will play this track on AudioService, carrying index,
			// player type, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the saved playlist file. It goes to the bound cache service with the
			// download, or inside an AUTOPLAY download intent when the cache service is not bound.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Only remote items that are not live streams can be downloaded.
						int requestCode = IdGenerator.nextId();
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY",
								null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
						serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID",
								playlist.playlistId);
						serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX",
								Audio618684_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
						}
						Intent loadIntent = Audio618684_PlaylistManager.createLoadIntent(this,
								"Audio618684_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						// Fresh request codes from IdGenerator keep separate downloads from
						// matching one existing PendingIntent; with flags 0, a match would return
						// the earlier PendingIntent with its old extras.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadServiceIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI",
										audioItem.uri);
								downloadServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
								downloadServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadServiceIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// A bound cache service downloads directly; otherwise the request goes to
			// AudioCacheService as a DOWNLOAD intent with AUTOPLAY false.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadServiceIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI",
									audioItem.uri);
							downloadServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
							startService(downloadServiceIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_PLAY_TRACK:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PLAY_TRACK_FROM_PLAYLIST:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause playback
					audioService.waitOperation = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Stop playback
					audioService.waitOperation = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// The current track of the service's playlist seeks to 0 and has its cached position
			// reset; any other track only has its cached position reset, which needs the bound
			// cache service. The list is redrawn only after a reset.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean cacheUpdated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// Restart this track
						audioService.waitOperation = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						}
						cacheUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						cacheUpdated = true;
					}
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes through the bound cache service, or through a DELETE intent when it is not
			// bound.
			case CONTEXT_MENU_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteServiceIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteServiceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI",
									audioItem.uri);
							startService(deleteServiceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either the
	 * rationale dialog or the system request follows, with the request type as request code, and
	 * onRequestPermissionsResult finishes the job. With the permission granted, the sound is set
	 * at once and the pending fields are cleared.
	 */
	private void checkStoragePermissionAndSetSound(int requestType, int selectedItem) {
		pendingRequest = requestType;
		pendingIndex = selectedItem;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequest still holds requestType here, so the result
									// arrives under the same request code as the direct request
									// below.
									ActivityCompat.requestPermissions(Audio618684.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequest = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}
		switch (requestType) {
		case CONTEXT_MENU_SET_RINGTONE:
			setSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
			break;

		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			setSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case CONTEXT_MENU_SET_ALARM_SOUND:
			setSound(selectedItem, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequest = -1;
		pendingIndex = -1;
	}

	// Show permission dialogs
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Uses pendingIndex saved before the request. pendingIndex is not in the bundle, so after
	 * recreation it is -1 here. Pending fields are cleared for every code, including those passed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_SET_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case CONTEXT_MENU_SET_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);
			break;
		}
		}
		pendingRequest = -1;
		pendingIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package after a confirmation dialog. Its
	 * result returns through onActivityResult with REQUEST_WRITE_SETTINGS, where the pending
	 * request continues with the storage check.
	 */
	private void requestWriteSettingsPermission(int requestType, int selectedItem) {
		pendingRequest = requestType;
		pendingIndex = selectedItem;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
					Audio618684.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequest = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(message,
				positiveListener,
				cancelListener);
	}

	/**
	 * From API 23, writing system settings needs an explicit user grant that
	 * Settings.System.canWrite reports; below that this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Called by the info task callbacks, so the dialog work is posted to the handler. The task and
	 * pending item are cleared at once, so a later cancel or onDestroy does not touch a finished
	 * task. The post closes progress dialog 3, fills the fields, resets the scroll and opens
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, true otherwise.
	 */
	boolean isTrackChanged(String trackUrl) {
		if (trackUrl == null || trackUrl.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Dialog 2 inflates the info view once and keeps it in trackInfoView for onPrepareDialog; OK
	 * or cancel clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// removeDialog runs only when a task was running, which makes the next showDialog(3)
			// create a new dialog and fetch again.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Case 2 copies the saved strings into the view and hides each section whose string is null or
	 * empty; an empty title shows track_has_no_title. Case 3 starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing is filled when the dialog is no longer meant to show or the view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) (trackInfoView.findViewById(R.id.description_text));
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					{
						// The scroll is restored after layout, since scrollTo before the text is
						// measured would be clamped; it runs only when a description is shown.
						final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Starts the fetch for pendingTrackItem. Live streams fetch stream metadata. Assets
			// are opened from folder + "/" + uri; for example, folder "Audio618684/playlist_0" and
			// uri "a.mp3" give "Audio618684/playlist_0/a.mp3". Other items go to ArtworkTask by
			// uri. With nothing pending, Audio618684TrackInfoFailure is posted. Because
			// pendingTrackItem is saved in the bundle, a recreated activity can start the fetch
			// again here.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the metadata fetch and
					// shows empty stream info instead.
					if (isTrackChanged(item.uri)) {
						pendingTrackItem = item;
						Audio618684MetadataListener responder = new Audio618684MetadataListener(this, item);
						MetadataTask task = new MetadataTask(responder);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					Audio618684TrackInfoCallback trackInfoCallback = new Audio618684TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							// With no local playlist the default folder is used; an empty or null
							// folder leaves the uri as a bare asset path.
							String musicFolder = playlist != null ? playlist.folder : "Audio618684/playlist_0";
							if (musicFolder != null && !"".equals(musicFolder)) {
								uri = musicFolder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio618684TrackInfoFallback(this, item));
							}
						}
					} else {
						ArtworkTask task = new ArtworkTask(trackInfoCallback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio618684TrackInfoFailure(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * When the settings screen returns with the permission, the stored request continues with the
	 * storage check; when it returns without it, the request is dropped. super runs for every
	 * request code afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Got WRITE_SETTINGS permission?
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingIndex != -1) {
					checkStoragePermissionAndSetSound(pendingRequest, pendingIndex);
				}
			} else {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A phone type of PHONE_TYPE_NONE means a device without a voice radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		if (telephonyManager == null) {
			return true; // Couldn't get telephony manager, so we'll assume telephony exists
		}
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone has telephony; each failed check shows a message
	 * and stops. Then SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setSound(int selectedItem, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(selectedItem)) {
					audioItem = playlist.getItem(selectedItem);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone can't be set on devices without telephony
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The result comes back as a RINGTONE_SET or ERROR broadcast to
					// SetRingtoneReceiver.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are named; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED, so a read-only mount counts as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present and appends the uri for streams.
	 * Title "Song" with artist "Band" gives "Song (Band)"; adding album "Disc" gives "Song (Disc,
	 * Band)". Without a title the uri alone is used. The result passes through the listening_to
	 * string, except "" when there is neither title nor uri.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// With only a year, title "Song" and year "1999" give "Song (1999)"; with all
				// three parts the order is album, artist, year.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}
				shareText = title;
				// Here a stream's uri ends up inside the listening_to text, whereas the options
				// menu share path appends it outside.
				if (item.isStream()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
	}

	/**
	 * Play hands the service the local playlist and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * only the local index moves and the list redraws. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play, pause and stop all need a bound service and do nothing without one.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.waitOperation = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// isCurrentPlaylistPlaying already checked that audioService is not null.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Replaces the refresh icon with the progress layout. Without the menu item the request is
	 * stored, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when there is no item, so a deferred spinner does not start after
	 * the work already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call because onStop clears it. When the service plays this
	 * playlist the bar is enabled, sized to the duration, set to the position, given a seek
	 * listener, and progress polling starts if playing. Otherwise everything resets to the
	 * disabled "no track" state, blinking stops and the list redraws.
	 */
	void updateControls() {
		SeekBar bar = seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (bar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				bar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int duration = 0;
					int progress = 0;
					bar.setMax(duration = audioService.getDuration());
					// The title is refreshed when the view was reset, no status exists yet, or the
					// placeholder is showing; otherwise a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					progress = audioService.getCurrentPosition();
					if (progress != -1) {
						bar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						bar.setProgress(0);
						setCurrentTime("0:00");
					}
					// The duration is read again for the label, where -1 shows 0:00.
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						bar.postDelayed(progressRunnable, 1000);
					}
				} else {
					bar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is the service's; the label
				// follows the thumb either way.
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Runs whenever the service is not playing this playlist, including before the
				// first connection.
				bar.setEnabled(false);
				bar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeLabel();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the JSON file if it is no older than maxAgeMilliseconds.
	 * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver expands
	 * the playlist on the latter.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.action.LOAD", null,
				this, Audio618684_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618684_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static field before the SAVE intent
	 * starts, since the service reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.action.SAVE", null,
				this, Audio618684_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618684_playlist.json");
		Audio618684_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only when playing and
	 * the service's playlist is this one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		ImageButton btn;
		boolean isCurrentPlaying = isPlaying && isCurrentPlaylistPlaying();
		btn = playButton;
		if (btn == null) {
			playButton = btn = (ImageButton) findViewById(R.id.play);
		}
		if (btn != null) {
			if (isCurrentPlaying) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}
		}
		btn = pauseButton;
		if (btn == null) {
			pauseButton = btn = (ImageButton) findViewById(R.id.pause);
		}
		if (btn != null) {
			if (isCurrentPlaying) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL, and any other mode, set the shuffle drawable with the dim tint; SHUFFLE only
	 * changes the tint to themeColor and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the repeat drawable dimmed; ONE_TRACK shows the repeat-one
	 * drawable and ALL_TRACKS the repeat drawable, both in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing; the first call creates the shared toast, and later calls
	 * only replace its text.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The view is looked up once and cached; unlike seekBar and trackTitleView, onStop does not
	 * clear it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Also stores the text as the status text
	private void setTrackTitle(String text) {
		// The view reference is found lazily; onStop and playTrack clear it, which also tells
		// updateControls to refresh the title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops blinking and leaves the label visible. It needs currentTimeView already found by
	 * setCurrentTime; otherwise blinking continues.
	 */
	private void showTimeLabel() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise true only if the
	 * file exists at the path the service gives for it.
	 */
	boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * StreamInfo.empty() is compared by reference, so only that shared instance counts as no data.
	 * With a song title, the title becomes the item title, a blank line and the song title. The
	 * stream block has five lines: online or offline from a non-zero status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are cleared so dialog 2 hides
	 * their sections.
	 */
	void fillStreamInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The seek bar is looked up if onStop had cleared it; the label always resets to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts the blink ticks that toggle the elapsed time label; showTimeLabel stops them.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	// Keeps the service's current track when a newly loaded playlist replaces the old one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers have already set the playlist field to newPlaylist, so the comparison below
		// is against the new playlist. When the service plays a different playlist the method
		// returns before handing anything over. Otherwise, if the service's copy is not isEqualTo
		// the new one, the new playlist takes the service's current index, or finds the current
		// item by item and then by uri when that index no longer matches the service's item.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if index 3 no longer holds the service's current item and the
					// new playlist has that item at 5, the index becomes 5; a result of -1 leaves
					// the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state whenever the service has a
				// playlist at all.
				newPlaylist.playerState = audioService.getState();
			}
			// Without a service playlist the early checks are skipped and the new playlist is
			// simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.waitOperation = 0;
		}
	}

	/**
	 * Both indicators read the effective modes, so saved preferences win over the playlist's own
	 * fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the new playlist from the manager's static field, apply the
	 * current modes, sync it to the service and refresh the list and indicators. LOADED also saves
	 * it again and refreshes controls and blinking; EXPANDED stops the spinner. NOT_LOADED starts
	 * an expansion, and of the error statuses only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// plays the old one, and only ever true when audioService is not null.
				boolean isCurrentPlaylistSame = false;
				if (audioService != null) {
					isCurrentPlaylistSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Modes are read before the replacement so the loaded file's own mode fields are
				// overwritten by the effective ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio618684_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if (isCurrentPlaylistSame) {
						audioService.setPlaylist(playlist);
						audioService.waitOperation = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved file falls back to building the playlist by
				// expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylistSame = false;
				if (audioService != null) {
					isCurrentPlaylistSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio618684_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isCurrentPlaylistSame) {
						audioService.setPlaylist(playlist);
						audioService.waitOperation = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev794332.app1065329.Audio618684.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * updates buttons, title, progress and blinking by state and then redraws the list;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			// Broadcast triggered when service changes state
			if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(playerStateName)) {
				// While preparing, the pause button shows and progress resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showTimeLabel();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// The title is blanked only if a real title was showing; the placeholder stays.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showTimeLabel();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updateControls reloads duration and position and restarts progress polling.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					showTimeLabel();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the placeholder; a real text is blanked while the service
				// is stopped and a real title is already showing.
				String text = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Updates the cache state of each playlist item
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set before execute; all playlist and service state is read through it.
		 */
		Audio618684 owner;

		/**
		 * Returns true if any cache flag or state changed. With a player service, each item's flag
		 * is checked against file existence, with a disabled cache counting as not cached;
		 * DOWNLOADED items become flagged or NONE, queued remote items download when auto download
		 * is on, stale PLAYING or STREAMING items become STOPPED, and the current track gets
		 * STREAMING, PLAYING or PAUSED. Without a service only the file check runs. Cancellation
		 * is checked before each item.
		 */
		@Override
		protected final Object doInBackground(Object... arguments) {
			boolean changed = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist the placeholder item is used, and
					// currentPlaylist keeps the current-track branch below from running anyway.
					AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameItem(currentItem);

							if (owner.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean cached = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
									if (!cached) {
										owner.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item whose file exists is flagged as cached;
									// one whose file is gone drops back to NONE.
									boolean cached = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
									if (cached) {
										owner.audioCacheService.setFlag(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isCurrentTrack)) {
									// An item still marked as playing or streaming but no longer
									// the service's current track is set to STOPPED.
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (currentPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A stopped current track is skipped without marking a change.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Only the cached flag and DOWNLOADED state are reconciled here; rows that are
					// already consistent continue without marking a change.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean cached = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
									if (cached) {
										continue;
									}
									owner.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean cached = cacheEnabled && owner.isCachedFile(cacheItem.fileName);
									if (cached) {
										owner.audioCacheService.setFlag(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only if the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
