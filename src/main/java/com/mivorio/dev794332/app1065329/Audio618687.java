/*
 * Runs the audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps each track's download state in step with a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays mark it expandable, loaded, expanded and saved by Audio618687_PlaylistManager. That
 * manager's results come back as local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver turns playback broadcasts into button, seek bar and title updates. onStart
 * binds both services and registers the receivers; onStop saves, cancels the cache refresh,
 * unbinds and unregisters, so all service and broadcast work happens between those two calls.
 * Setting a track as ringtone, notification or alarm sound passes through the write-settings
 * screen and the storage permission request, with pendingRequestCode and pendingTrackIndex
 * carrying the choice from step to step.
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
import android.content.res.Resources;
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

/**
 * The activity passes itself three times to PlaylistAdapter in refreshAdapter, so row clicks come
 * back to onItemClick and row context menus to onCreateItemContextMenu; control button clicks
 * reach onClick, which dispatches on the view id.
 */
public class Audio618687 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker instance is shared by every instance of this activity for the
	 * lifetime of the process.
	 */
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

	@Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key; the answer
        // depends entirely on ParentChecker.
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource, so changing them
        // needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618687_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout; every findViewById in this class, including the
        // ViewStub, recycler, seek bar and control buttons, looks into it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; broadcasts through it stay inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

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

    /**
     * Holds the last background swatch other than -1 that onToolbarSwatchReady applied to the
     * music controls.
     */
    private int toolbarSwatch;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel
     * clears it. onPrepareDialog fills the dialog only while it is true, and onSaveInstanceState
     * reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. It is set when Track info is chosen in the
     * context menu and cleared by showTrackInfo, by cancelling the progress dialog or by
     * onDestroy. It is parcelled across recreation, and a restored value makes onCreate load the
     * saved playlist with no age limit.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup started by onPrepareDialog for the progress dialog. Cancelling that
     * dialog or onDestroy cancels it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog for the info dialog and kept so onPrepareDialog can fill its text
     * views and onSaveInstanceState can read the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Compared against a stream uri in isNewHtml, and restored from and saved to the Bundle under
     * the "LastBad7Html" key. Being volatile, any thread reads its latest written value.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that Audio618687_PlaylistManager must
     * expand. When true, onRestart reloads or re-expands, onStop saves, and the refresh menu item
     * is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and a playlist are
     * available. onCreate clears it, and onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set while the activity hands over a configuration-change instance, and reset on every
     * onPause.
     */
    private boolean retaining;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the main content view
        setToolbarTitle(R.string.Audio618687_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
        // onToolbarSwatchReady later looks that root up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            // A null result from inflate hides the stub so it takes no layout space.
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change; each listener is attached only when the layout
        // contains the view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not cached. onClick tells them apart by view id,
        // and the indicators are looked up again whenever their images are updated.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so the layout must
        // contain R.id.recycler. setHasFixedSize tells it that adapter changes do not change its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the index as not yet computed; it is later passed to AppColors.getAppName when
        // the share text has no track to name.
        if (defaultColor == -1) {
            defaultColor = AppColors.getColorIndex(this);
        }

        boolean lookupRestored = false;
        // A non-null Bundle means recreation. The keys read here are those written in
        // onSaveInstanceState, and missing strings come back null.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            lastBadHtml = state.getString("LastBad7Html");

            // A restored lookup item sets lookupRestored, which makes the playlist load below
            // ignore the saved playlist's age.
            gettingTrackInfo = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                lookupRestored = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back through setTrackTitle stores it in statusText again and
            // shows it in the title view.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether a refresh spinner was requested before the options menu existed, so
            // onCreateOptionsMenu can show it again.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation the Bundle wins, so the
        // requested track is not started a second time. -1 means no track was requested.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already busy, no new load is requested here. The activity relies
        // instead on the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which
        // PlaylistManagerReceiver handles once onStart has registered it.
        boolean foundPlaylistManager = Audio618687_PlaylistManager.isLoadingOrExpanding(this);
        if (!foundPlaylistManager) {
            // Expandability is decided from the track types and files arrays, and
            // needRefreshAction follows it, so the refresh item appears only for expandable lists.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618687_track_types,
                    R.array.Audio618687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; requestLoadPlaylist passes it as
                // the maximum age of the saved playlist file.
                long expiryTimeMillis = 86400000L;
                if (showingTrackInfo || lookupRestored) {
                    // Load the playlist regardless of its age
                    expiryTimeMillis = 0L;
                }
                requestLoadPlaylist(expiryTimeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It uses the same asset folder as expandPlaylist and the asset lookup in
                // onPrepareDialog, and shuffle and repeat are taken from saved preferences first.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio618687/playlist_2";
                builder = builder.addTracks(this,
                        R.array.Audio618687_track_files,
                        R.array.Audio618687_track_titles,
                        R.array.Audio618687_track_descriptions,
                        R.array.Audio618687_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // On a fresh instance audioService is still null here, so refreshAdapter only
                // installs the adapter and restores the scroll position; playback starts later
                // from onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On recreation the expandable flag and the refresh need were already restored from
            // the Bundle, so they are computed only for a fresh start.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618687_track_types,
                        R.array.Audio618687_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio618687_PlaylistManager.isExpanding(this)) {
                // The PlaylistManager is already expanding, so put up the refresh indicator
                showRefreshAction();
            }
        }

        // Tell the system that this is the stream we want to control with our volume rockers
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same container is filled again from onDelayedAdLoad.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColors(-1);
    }

    /**
     * Derives activeColor and inactiveColor, then tints the controls. Play, pause, previous, next,
     * the title and both times get activeColor; the shuffle and repeat indicators get
     * inactiveColor, so they look off until updateShuffleIndicator or updateRepeatIndicator
     * recolors them. When toolbar_theme resolves to 0, activeColor keeps its previous value,
     * initially 0xDfffffff, and inactiveColor equals it.
     */
    private void applyColors(int swatch) {
        // -1 is the sentinel for no swatch; any other value is used directly as the active color.
        if (swatch == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, id));
            }
        } else {
            activeColor = swatch;
        }
        // inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme is
        // available.
        inactiveColor = activeColor;
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, id), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		// A -1 swatch leaves the control strip background untouched, but the text swatch is still
		// passed on; a -1 text swatch makes applyColors fall back to theme colors.
		if (swatch != -1) {
            toolbarSwatch = swatch;
            // The inflated stub root keeps the R.id.music_controls id, as set up in onCreate, and
            // must be a LinearLayout for this cast.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(textSwatch);
	}

    private static String getEventName() {
        // Produces "audio_event" from the lower-cased type name.
        return "Audio".toLowerCase() + "_event";
    }

    int defaultColor = -1;

    private AudioCacheApi cacheApi;

    /**
     * Together these carry a pending sound request across the settings screen, the permission
     * dialog and the permission result. The code is a context menu group (ringtone, notification
     * or alarm) and the index is a track position; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced from PodcastPreferences on each onStart and sent to the service as its ordinal, so
     * the enum order must match on the receiving side.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast for displaying shuffle/repeat messages
     */
    private Toast toast = null;

    /**
     * Show this color for active elements
     */
    private int activeColor = 0xDfffffff;

    /**
     * Show this color for inactive elements
     */
    private int inactiveColor = 0xDfffffff;

    /**
     * Service for playing audio
     */
    private AudioService audioService;

    /**
     * Binding callback for AudioService. On connect it takes the service from the binder,
     * refreshes the playback UI and resumes blinking if this list is paused. It then reconciles
     * the two playlists and carries out any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() may yield null; the checks on audioService below allow for that.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Set before updatePlaybackUi runs, so a later playTrack does not bind again.
            serviceBound = true;
            // Service connected, update the play button and seek bar to reflect current state
            updatePlaybackUi();
            // A service paused on this playlist restarts the blinking time display, which would
            // otherwise start only with a Paused broadcast.
            if (audioService != null && isPlayingCurrentList()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // When the service already holds a non-empty list that isSamePlaylist matches, the
            // activity adopts the service's instance, so both share one current index. When the
            // service's list is null or empty, the service receives this activity's list. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation = 0;
                    audioService.setAutoResume(false);
                }
                // The intent's AutoPlayTrack takes precedence over playFirstOnConnect, and both
                // are cleared so playback starts only once. If playlist is still null here, the
                // request survives and refreshAdapter acts on it after the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Redrawn here because applyColors tinted both indicators as inactive.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Service for caching audio items
     */
    private AudioCacheService audioCacheService;

    /**
     * Binding callback for AudioCacheService. It names the cache file and calls loadAndMerge with
     * this screen's cache file name. It then starts a CacheRefreshTask, which reconciles each
     * track's cache record in the background and redraws the list when something changed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // onStop cancels the task started here before unbinding.
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio618687_cache.dat");
            refreshTask = new CacheRefreshTask();
            refreshTask.activity = Audio618687.this;
            refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheBound;
    private CacheRefreshTask refreshTask;

    /**
     * Blinks the current time while paused
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time view between visible and invisible, so repeated runs
            // make it blink. BlinkController decides when the runs happen, and stopBlinking leaves
            // the view visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;
    /**
     * Shows the service position once, then reposts itself 1000 ms later only while the service is
     * playing, so the chain ends by itself after a pause or stop. Because onStop nulls seekBar,
     * the next run after onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Found lazily by the setters and cached. titleView is nulled by playTrack and onStop, which
     * makes the next updatePlaybackUi rewrite the title and look the view up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Replaced by updatePlaybackUi on every call and nulled by onStop, which also ends the
     * progressUpdater chain.
     */
    private SeekBar seekBar;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Mirrors the last text given to setTrackTitle. It is compared with the no_track string to
     * decide whether a real title is shown, and it is saved in the Bundle.
     */
    private String statusText;
    /**
     * Track index from the starting intent, -1 when none. It is consumed by onServiceConnected or
     * refreshAdapter, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity on the main thread, so the runnables that showTrackInfo and
     * onPrepareDialog post through it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read in onCreate from the default display; -1 when none was found.
     */
    private int displayRotation = -1;

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed player preference reaches the next bind.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start/stop cycle: bindPending stays true from here until
        // onStop, so a repeated onStart does not bind twice. The START intent carries the player
        // type as its ordinal, and both services are bound here and unbound together later.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Before the first connection audioService is null, so the UI shows the idle state. After
        // a stop and restart, the reference kept from the last connection is used until
        // onServiceConnected runs again.
        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion,
        // a SAVED status requests the saved file, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio618687_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is no older than 24 hours
                requestLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, so restoreListIndex can scroll back to it next time.
        saveListState();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio618687_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistNow();
            }
        }
        // Cancelled before unbinding, so the background pass stops reading the services.
        // doInBackground checks isCancelled before each item, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbind from the service
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind that is still pending. Both flags are reset so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views forces fresh lookups after a restart, and a null seekBar ends
        // the progressUpdater chain.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops the running lookup, then drops the references to the lookup item and the service
        // before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing over state across a configuration change; onPause
        // resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The lookup item is written only when present,
        // and the info dialog's scroll offset only while that dialog is showing; otherwise
        // onCreate's getInt falls back to 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Starts an expansion. A playlist built without tracks, carrying the asset folder, source,
     * current shuffle and repeat modes and owner class, is handed to the manager through its
     * static setCurrentPlaylist. The EXPAND intent then names the four resource arrays and the
     * save file. The spinner shown at the end is removed by PlaylistManagerReceiver on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618687_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio618687/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio618687_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618687_track_files);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618687_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618687_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618687_track_types);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618687_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Sets or updates the list adapter for the current playlist
     */
    private void refreshAdapter() {
        // Nothing happens before the recycler exists.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and reused; later calls only swap in the new playlist, and
        // then the scroll position saved in onPause is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618687));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // Autoplay happens only when both the playlist and the service are present. A requested
        // track starts when the service is stopped, or when it is paused on a different playlist;
        // a pause on this same playlist is left alone. For example, autoPlayTrack 3 with the
        // service paused on this list plays nothing and still resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns before touching playFirstOnConnect.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Plays the clicked track
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION value of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index first, so the choice is remembered even without a service.
     * With a service and a row at that position, the service receives this playlist and a play
     * action carrying TRACK_INDEX. If the service is not bound yet, the same intent is used to
     * bind; otherwise the UI is refreshed right away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.waitOperation = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, kept apart from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1065329.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * under REPEAT_MODE. The synchronous commit lets savedRepeatMode read it back at once. A null
     * or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * When shuffle is turned on, the local playlist is shuffled first. The service's playlist then
     * gets the same mode, and it is shuffled only when its order differs from the local one, so a
     * list whose order already matches is not shuffled again. The mode name is stored under
     * PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Because savedRepeatMode substitutes OFF when the key is missing,
     * the playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same order as currentRepeatMode: the saved preference, which defaults to
     * SEQUENTIAL when unset, then the playlist, the service and SEQUENTIAL, used only when there
     * are no preferences.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant; a stored "ONE_TRACK" yields ONE_TRACK.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with repeat, a stored name must match a ShuffleMode constant, or valueOf throws.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        } else {
            return null;
        }
    }

    /**
     * Reads the index saved by saveListState, 0 when none, and scrolls the layout manager to it.
     */
    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the position of the current item when the list was last shown.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * This method is called when onPause runs.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as
            // with an empty list; that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the position of the first visible item when the activity is paused.
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state name and current index are written alongside the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // This playlist is automatic so no refresh button
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked shuffle and repeat sub-items always
        // follow the current modes. Any shuffle mode other than SEQUENTIAL checks the on item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = currentRepeatMode();
                // A repeat mode outside the three cases keeps the off item checked.
                switch (currentMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Repeat changes need a playlist. The shuffle cases leave handled false, so
        // super.onOptionsItemSelected is still called for them after the mode is applied.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so refreshAdapter can restore
                // it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, wrapped in listening_to,
                // unless it is the no_track placeholder; for a stream, the item's uri is appended
                // after a space. Without a current service track, buildNowPlayingText describes
                // the playlist's current item. If both give nothing, the app name fills
                // listening_to.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Create a description of the audio item currently playing
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Get the current item (if any) from the playlist itself
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                }
                // Send the now playing text to another activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The guard used by the receivers and the previous and next buttons: true only when the
     * service exists, a playlist exists and the service holds the same playlist.
     */
    private boolean isPlayingCurrentList() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Add a context menu for the specified item
     *
     * @param menu
     * @param position
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the track position and its group id the action, and
        // onContextItemSelected reads both back. An invalid position or a missing playlist adds
        // nothing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device with a phone radio, as judged by isPhoneCapable.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position. -1 and unknown groups go to the superclass, and every
        // handled group returns true whether or not it could act.
        int index = item.getItemId();
        if (index != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String title = buildNowPlayingText(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        // Setting a system sound needs two grants in order. Write-settings comes
                        // first, through requestSettingsPermission and the system settings screen;
                        // storage follows through requestSoundPermission, which finally calls
                        // setSystemSound.
                        if (canWriteSettings()) {
                            requestSoundPermission(GROUP_ALARM, index);
                        } else {
                            requestSettingsPermission(GROUP_ALARM, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(GROUP_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(GROUP_RINGTONE, index);
                        } else {
                            requestSettingsPermission(GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The progress dialog's onPrepareDialog starts the lookup for this
                            // item.
                            gettingTrackInfo = trackItem;
                            showDialog(ID_PROGRESS);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded. A play
                        // intent for this index, player type and playlist is wrapped in a
                        // PendingIntent with a fresh IdGenerator request code, because
                        // PendingIntents that differ only in extras would otherwise count as the
                        // same one. A second PendingIntent carries the playlist load intent.
                        if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {
                            int id = IdGenerator.nextId();
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX", Audio618687_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio618687_PlaylistManager.createLoadIntent(this, "Audio618687_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is queued directly
                                // with the play PendingIntent. Otherwise a DOWNLOAD intent starts
                                // the service with AUTOPLAY set and the same PendingIntent.
                                if (audioCacheService != null) {
                                    // We can talk to the audio cache service directly
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    // Audio cache service is not bound, so start it with a download request
                                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {
                            // Same split as download-and-play, except the fallback intent sets
                            // AUTOPLAY to false and passes no PendingIntent.
                            if (audioCacheService != null) {
                                // We can talk to the audio cache service directly
                                audioCacheService.download(trackItem.uri);
                            } else {
                                // Audio cache service is not bound, so start it with a download request
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_RESUME_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; unlike download and
                    // delete, there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY2:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean wasReset = false;
                        // For the current item, the service rewinds it and its stored position is
                        // reset. Any other item only has its stored position reset, which needs
                        // the cache service. The list is redrawn only when something was reset.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }
                            wasReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            wasReset = true;
                        }
                        if (wasReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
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
     * Records the request first, so the dialog callbacks and onRequestPermissionsResult can find
     * it. If storage permission is missing, either an explanation dialog comes first, whose OK
     * requests the permission with pendingRequestCode as the request code, or the permission is
     * requested at once with the group id as the code. If the permission is already granted, the
     * sound is set immediately and the request cleared.
     */
    private void requestSoundPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio618687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case GROUP_ALARM:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case GROUP_NOTIFICATION:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_RINGTONE:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button code; backing out
     * of the dialog runs cancelListener, which clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the group id passed to requestPermissions, and the sound is set from
        // pendingTrackIndex only when the first result is a grant. The pending request is cleared
        // afterwards for every code, including those handed to the superclass.
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then offers the system write-settings screen for this package. Its
     * result returns through onActivityResult with ACTIVITY_PERMISSION_REQUEST_SETTINGS, which
     * continues the chain. For example, choosing ringtone for track 2 with no grants runs the
     * settings screen, onActivityResult, requestSoundPermission(1, 2), the storage request with
     * code 1, and finally setSystemSound(2, TYPE_RINGTONE).
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // The WRITE_SETTINGS permission is required to set the ringtone, so ask the user to grant it
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
                        startActivityForResult(intent, ACTIVITY_PERMISSION_REQUEST_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; older versions are treated as able to
        // write settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is not used. canWriteSettings is checked again, and
        // only a grant with a complete pending request moves on to the storage step.
        switch (requestCode) {
            case ACTIVITY_PERMISSION_REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone capable; otherwise PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. An item that
     * passes is sent with its folder and RingtoneManager type to SetRingtoneService, whose outcome
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Alarm is tested first, ringtone and
     * notification go through the switch, and any other value throws IllegalArgumentException;
     * setSystemSound passes only these three types.
     */
    private String soundTypeName(int soundType) {
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only and all other states count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called from CacheRefreshTask's background thread. Returns false when the cache service is
     * not bound or the name is null or empty; otherwise the service resolves the name to a path,
     * and the existence of that file decides.
     */
    private boolean hasCachedFile(String path) {
        if (audioCacheService == null || path == null || path.length() <= 0) {
            return false;
        }
        String filepath = audioCacheService.getFilePath(path);
        return new File(filepath).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url gives false, so
     * onPrepareDialog then shows empty stream info without a lookup. With lastBadHtml null, any
     * non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lookup callbacks deliver results here. The fields are cleared at once, so a recreation no
     * longer restores the finished lookup, and the dialog work is posted to the main-thread
     * handler. The posted run removes the progress dialog, stores the details, resets the scroll
     * offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also drops the cached ID_PROGRESS instance, so the next
                    // showDialog builds it anew.
                    removeDialog(ID_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains two line separators and the song title when one
     * exists. The shoutcast block then lists online or offline status (online for any non-zero
     * status), current and unique listeners, peak, maximum and bitrate on separate lines. Without
     * info, the item title is used alone and the block is empty. Artist, album and year are always
     * emptied, so those sections stay hidden. For example, item "Radio" with song "Tune" gives
     * "Radio", a blank line, then "Tune".
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case ID_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(ID_PROGRESS);
                        }
                    }
                });
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description is shown;
                        // posting runs the scroll after the dialog setup in progress.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_PROGRESS) {
            // Starts the lookup for gettingTrackInfo each time the progress dialog is shown. Live
            // streams query stream metadata, bundled assets are read through an asset file
            // descriptor, and other items are read by uri. Streams report back through
            // Audio618687MetadataListener to showTrackInfo, files through
            // Audio618687TrackInfoCallback, which carry the item.
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // A live stream whose uri isNewHtml rejects skips the metadata query and gets
                // empty stream info at once.
                if (item.type.isLiveStream()) {
                    // Live stream, so query the stream metadata
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Audio618687MetadataListener callback = new Audio618687MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Bundled or downloaded audio file, so read its metadata
                    gettingTrackInfo = item;
                    Audio618687TrackInfoCallback callback = new Audio618687TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Audio file bundled with app
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // The asset path is the playlist folder, or the default folder when
                            // there is no playlist, joined to the item's uri with "/"; an empty
                            // folder leaves the uri as is. For example, folder
                            // "Audio618687/playlist_2" and uri "a.mp3" give
                            // "Audio618687/playlist_2/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Audio618687/playlist_2";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            // If openFd fails, for example for a missing asset, the lookup is
                            // abandoned, and removal of the progress dialog is posted so it
                            // happens after the current show completes.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by uri through
                        // ArtworkTask.
                        ArtworkTask task = new ArtworkTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the dialog is removed again; the removal is posted so
                // it runs after showDialog finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts that follow from
     * setSystemSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown on success
            } else if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service is playing this activity's playlist. Otherwise it
     * maps state changes to buttons, seek bar, time and blinking, position changes to the seek
     * bar, and now-playing text and errors to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentList()) {
                return;
            }
            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                String state = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
                // Change icons to reflect current state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the new title and resets progress to zero before the track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused keeps the time shown but starts it blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, while the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A real title that arrives while the
                // service is stopped, and a real title is already shown, is replaced with empty
                // text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // We have a track title but we are stopped so don't show it
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the title line.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with this screen's repeat and shuffle modes, merge it with the service, refresh the
     * list and indicators, and hand it to the service when the service had no playlist or this
     * same one. LOADED also saves and refreshes the playback UI, EXPANDED hides the spinner, and
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // New playlist loaded, so use it
                boolean addToService = true;
                // The service holds a playlist from another screen; addToService is false then,
                // and also when no service is bound.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // No service, or the service has a playlist from another activity
                    addToService = false;
                }
                // Modes are read before the playlist field is replaced, so the new list's own
                // values are not consulted.
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newPlaylist = Audio618687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylistNow();
                    if (addToService) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean addToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // No service, or the service has a playlist from another activity
                    addToService = false;
                }
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newPlaylist = Audio618687_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (addToService) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do right now
            } else if ("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING needs action here:
                // it removes the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the service with a newly arrived list; callers pass the playlist field itself. If
     * the service's list equals the local one, only the player state is copied. If the service
     * holds an unrelated playlist, nothing changes. Otherwise the service's current item is
     * located in the new list: the service's own index is kept while it still points at that item,
     * else the item is searched for, then its uri. For example, a service index of -1 with the
     * current item found at 6 sets the new list's index to 6.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Nothing to do
                    return;
                }
                int servicePosition = servicePlaylist.getCurrentIndex();
                if (servicePosition == -1 || ! AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        servicePosition = newPlaylist.indexOf(currentItem);
                        if (servicePosition == -1) {
                            servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        servicePosition = -1;
                    }
                }
                if (newPlaylist.isValidIndex(servicePosition)) {
                    // Set newPlaylist to the same playlist position
                    newPlaylist.setCurrentIndex(servicePosition);
                }
            }
            // The service's playback state is copied onto the list before the list goes to the
            // service.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.waitOperation = 0;
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * When the menu exists, the refresh item is swapped for the refresh_progress layout; otherwise
     * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a later menu creation does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set the seek bar, call this when the service is connected
     */
    void updatePlaybackUi() {
        // Set up the buttons and seek progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing changes when the layout has no seek bar. When the service plays this list and
        // has a current track, the bar's maximum becomes the duration and its progress the
        // position, the title is rewritten when needed, and progressUpdater is scheduled while
        // playing. When the service is missing or plays another list, everything is reset to the
        // idle look.
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The service is up and running, so show progress
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack or onStop, which forces a fresh title
                    // here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means no known duration and shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service plays this list, but the time label follows any user drag while a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentList()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // No service or different playlist, stop blinking and reset current time
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Make sure no items are shown as playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than expiryMillis.
     * PlaylistManagerReceiver handles the resulting LOADED, NOT_LOADED and ERROR broadcasts.
     */
    private void requestLoadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.action.LOAD", null, this, Audio618687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618687_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list to save must be published through
     * the manager's static setCurrentPlaylist before startService.
     */
    private void savePlaylistNow() {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618687.PlaylistManager.action.SAVE", null, this, Audio618687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618687_playlist.json");
        Audio618687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button is shown only when the caller reports playing and the service is playing
     * this list; otherwise the play button is shown. For example, a service playing another
     * screen's playlist leaves the play button visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisList = false;
        if (isPlaying) {
            playingThisList = isPlayingCurrentList();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on only recolors the indicator to activeColor and keeps its current drawable.
     * Sequential and any other mode reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-all and repeat-one tint the indicator active, with the plain and the single-track
     * repeat icon respectively; OFF and any other mode show the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources res = getResources();
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the current toast
     * instead of queueing a second one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use and cached; a layout without them makes these
     * setters do nothing.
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

    /**
     * Records the title in statusText before showing it, so the title survives in the Bundle even
     * when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking the current time and leaves it visible
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the title, then any of artist, album and year in brackets separated by commas, then
     * the shareable uri. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)". Without a title, only the uri is used. The result is wrapped in
     * listening_to, except "" when there is neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                boolean showAlbum = false;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                boolean showYear = false;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // Only stream items get their uri appended after a space; other items end at the
                // closing bracket or the title.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // listening_to is applied once to the whole text. An empty result stays empty, so callers
        // can substitute the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id. Play gives the service this playlist and starts at its
        // current index, or at 0 without a playlist; pause and stop are forwarded only when a
        // service exists.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.waitOperation = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Go to the previous track in the service, or in the playlist if not playing it
            if (isPlayingCurrentList()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is not playing this list, the local current index moves and the
                // list is redrawn to show it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Go to the next track in the service, or in the playlist if not playing it
            if (isPlayingCurrentList()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = currentShuffleMode();
            // Shuffle toggles between two states, with a toast naming the new one.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF. For example,
            // a click while in ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
            switch (mode) {
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    // Dialog id
    static final int ID_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int ID_PROGRESS = 3;

    // Context menu group id
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action an entry stands for. The ringtone,
     * notification and alarm ids also serve as permission request codes and as pendingRequestCode
     * values.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_RESUME_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY2 = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    // Request code for the write settings screen
    private static final int ACTIVITY_PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * These flags gate both the creation and the handling of the matching context menu entries,
     * and shareMenuVisible decides the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and the playback state. It reads the activity's fields from the worker thread and returns
     * whether anything changed, so onPostExecute redraws the list only then. The activity field
     * must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio618687 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Does nothing without a playlist or a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; position++) {
                        // Checked before each item, so a cancel from onStop stops the pass within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached keeps the flag only while caching is
                                // enabled and its file exists. A DOWNLOADED record without the
                                // flag gains it if the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean isCached = (cacheEnabled && activity.hasCachedFile(cacheItem.fileName));
                                    if (!isCached) {
                                        // The file is gone or caching is disabled
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (cacheEnabled && activity.hasCachedFile(cacheItem.fileName));
                                    if (isCached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued remote items that are not live
                                // streams are downloaded. A record marked as playing or streaming
                                // that is not the service's current item is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // This item is not currently playing
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // On every pass, the current item's record is set to STREAMING or
                            // PLAYING while the service plays, and to PAUSED while it is paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Playing this one
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached flag and DOWNLOADED records
                    // are reconciled.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = (cacheEnabled && activity.hasCachedFile(cacheItem.fileName));
                                    if (!isCached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (cacheEnabled && activity.hasCachedFile(cacheItem.fileName));
                                    if (isCached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean shouldNotify = (Boolean) o;
            // When the task is cancelled, AsyncTask calls onCancelled instead of this method, and
            // that override does nothing.
            if (!isCancelled() && shouldNotify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
