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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the player buttons and as the item-click listener and
 * context-menu builder for PlaylistAdapter, which is why refreshPlaylistAdapter passes this three
 * times when it creates the adapter.
 */
public class Audio618694 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618694_activity_title);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * shows the progress view and clears it. It is saved across recreation so a spinner requested
     * just before a rotation still appears.
     */
    private boolean startProgressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * playlist is expandable and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Stays -1 until onCreate fills it from AppColors.getColorIndex; both share paths pass it to
     * AppColors.getAppName for the fallback text.
     */
    int appNameRes = -1;

    private boolean retainingConfig;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * The track whose info dialog is being prepared. Context group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start loading, and completion or cancel clears it. It is
     * saved as a parcelable, and its presence on restore makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The background task currently filling the track-info dialog, so it can be cancelled from the
     * progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * True while the info dialog (id 2) should show content; onPrepareDialog fills nothing when it
     * is false, and both dialog buttons reset it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView; it is captured in onSaveInstanceState and
     * reapplied after the description is set. Each fresh load resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The dialog's text sections. A null or empty value hides that section's heading, divider and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A live-stream URI equal to this value skips the metadata request in onPrepareDialog(3) and
     * goes straight to empty info. It is restored from and saved to the instance state.
     */
    volatile String lastBadUrl;

    /**
     * The activity's own list. When the bound service already plays the same playlist, this field
     * is replaced by the service's instance, so both then share one object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the cache service connects and cleared on disconnect. Many context actions fall
     * back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache connection with host set to this activity, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they see only in-app broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on the permission
     * chain, with pendingTrackIndex as the playlist index; -1 in both means nothing is pending.
     * Every dialog dismissal and permission result resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart; its ordinal travels in the play intents
     * as the player-type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours hold this fixed starting value until applyToolbarColors replaces them in
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound turns true once the player connection arrives, and bindPending is true from
     * bindService until unbinding. onStart checks both so it never binds twice, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling of their
     * groups in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True puts share in the toolbar as an always-shown icon; false removes the item from the
     * menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The last text passed to setTrackTitle, even when the view is missing. It is saved with the
     * instance state and compared against R.string.no_track to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    private AudioCacheApi audioCacheApi;
    /**
     * Toggled on each blink tick; it says which visibility the next tick applies to the
     * current-time view.
     */
    private boolean progressVisible = false;
    private boolean playlistExpandable;
    /**
     * Created on the main thread along with the activity. Loader callbacks post through it so
     * dialog and field updates run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean autoPlayPending;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of the
     * player connection or refreshPlaylistAdapter that has both a playlist and a service consumes
     * it, together with autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Wires the activity to the player service. On connection it takes the service from the
     * binder, refreshes the controls and reconciles the two playlists. It then consumes any
     * pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The reference may yield null; each later step either checks audioService or goes
            // through a method that does.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls first reflect whatever
            // list the service already holds.
            refreshPlayerUi();

            // When the service is already paused on this playlist, the blinking of the current
            // time is started here too, as it is for a Paused state broadcast.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service is empty. Copy our playlist to it now.
                    audioService.setPlaylist(playlist);
                    // The same three calls as in playTrack: hand the list over, set waitOperation
                    // to 0 and turn auto-resume off.
                    audioService.waitOperation = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service holds some other non-empty playlist, nothing is copied
                    // either way, and isPlayingThisPlaylist stays false.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service is playing our playlist. Copy its playlist to ours now.
                        playlist = servicePlaylist;
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the shared instance so the rows and the
                        // service work on one list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index wins over the generic pending flag, and both are cleared
                // once used. Unlike in refreshPlaylistAdapter, the track here plays whatever state
                // the service is in.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Both indicators follow getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Wires the activity to the cache service. On connection it points the service at the shared
     * cache file, merges this activity's own file into it, and then runs a CacheSyncTask against
     * the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache file is set before the merge, so the entries from "Audio618694_cache.dat"
            // go into "audio_cache.dat".
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio618694_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // host must be set before execute, because doInBackground reads the playlist and
            // services through it.
            cacheSyncTask.host = Audio618694.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes context actions fall back to starting the cache service
            // with intents.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    // -1 takes the accent color from the toolbar theme.
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeStyle != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, themeStyle));
            }
        } else {
            this.activeColor = accentColor;
        }

        // The inactive colour starts equal to the active one and is dimmed only when a toolbar
        // theme is set. Without a toolbar theme, shuffle and repeat look the same whether on or
        // off.
        this.inactiveColor = this.activeColor;

        int themeStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeStyle != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, themeStyle), this.activeColor);
        }

        // Play, pause, title, current time, prev, next and total time take the active colour.
        // Shuffle and repeat start with the inactive colour, and updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view. With progressVisible false the view goes INVISIBLE and the
            // flag becomes true, and the next tick makes it VISIBLE again. A missing view leaves
            // the flag unchanged.
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once a second, but reschedules itself only while the service reports
     * playing, so pausing or stopping ends the loop after one more tick. A null seekBar, as after
     * onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // A position of -1 reaches setProgress, which ProgressBar clamps to 0, and
                        // the label shows "0:00".
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track-info request was in flight at save time; together with
        // showingTrackInfo it makes the playlist load use a max age of 0.
        boolean handledPendingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618694_activity_title);

        // With View.NO_ID as the inflated ID, the inflated root keeps the ID from its own
        // layout. onToolbarSwatchReady looks that root up as R.id.music_controls.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        // The stub swaps in the music controls layout. setInflatedId is given View.NO_ID, so the
        // inflated root keeps its own id.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View inflated = musicControlsView.inflate();

            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are found only if the fields are still empty; setPlayPauseVisible does the
        // same lazy lookup.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. playTrack, the receivers and the prev/next
        // handlers call recyclerView.getAdapter() without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance; -1 marks it as not yet read.
        if (appNameRes == -1) {
            appNameRes = AppColors.getColorIndex(this);
        }

        // Restores the dialog and menu state written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            handledPendingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is pushed back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on first creation, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist source is decided now. An expandable playlist is
        // loaded from its saved JSON file, while a fixed one is built at once from the resource
        // arrays.
        if (!Audio618694_PlaylistManager.isBusyLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618694_track_types, R.array.Audio618694_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86,400,000 ms = 24 × 60 × 60 × 1000, which is one day.
                long maxAge = 86400000L;

                // When a track-info dialog was showing or loading, the load is requested with a
                // max age of 0 instead of a day.
                if (showingTrackInfo || handledPendingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // The fixed path builds the list synchronously from four parallel resource arrays,
                // with the saved shuffle and repeat modes, and refreshPlaylistAdapter then shows
                // it and consumes any auto-play index.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio618694/playlist_5";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio618694_track_files, R.array.Audio618694_track_titles, R.array.Audio618694_track_descriptions, R.array.Audio618694_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, so no new request is made. A fresh start still works out the
            // flags, while a recreation keeps the restored ones. The spinner shows only while
            // expanding, since a load in progress shows none.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio618694_track_types, R.array.Audio618694_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio618694_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme-derived colours for now; onToolbarSwatchReady may replace them
        // later.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference reaches the next bind and the play intents.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services under one guard, so they are also unbound together in onStop. The
        // player intent carries the START action and the player-type ordinal.
        if (!(serviceBound || bindPending)) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the connection arrives, so it shows whatever audioService holds at this
        // moment.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconciled with the manager on restart. EXPANDED starts a
        // new expansion, SAVED reloads the JSON with a one-day max age, and any other status does
        // nothing.
        if (!playlistExpandable) {
            return;
        }

        AdHelper.onActivityRestart();

        PlaylistStatus status = Audio618694_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list position, player state and current track in the activity's own
        // preferences, which refreshPlaylistAdapter reads back through restoreListPosition.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio618694_PlaylistManager.isBusySavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes doInBackground stop at its next loop check and onPostExecute skip the
        // adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound whether its connection completed or is still pending. bindPending
        // is reset with it so the next onStart binds again.
        if (serviceBound || bindPending) {
            // The player and cache connections are unbound together, which matches how onStart
            // binds them under the same flags.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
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
        // Nulling the views makes setTrackTitle and refreshPlayerUi look them up again. It also
        // stops the progress loop, which reschedules only while seekBar is set.
        trackTitleView = null;
        seekBar = null;

        // Drops the spinner and any pending request to show it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops the running track-info task before the activity goes away; the services were
        // already unbound in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present; its presence on restore is what sets
        // handledPendingTrackInfo in onCreate.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows, and onCreate reads it
        // back with a default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist with the
     * folder, source and current modes but no tracks added here is handed over first as the
     * manager's current playlist. SAVE_AFTER_EXPANDING has the result written to the JSON file,
     * the result comes back as PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio618694_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio618694/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio618694_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618694_track_files);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618694_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618694_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618694_track_types);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618694_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with the row layout; later calls only swap in the current
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio618694));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index savePlaybackState stored at the last pause, or to 0 when none was
        // stored.
        restoreListPosition();

        // Auto-play is consumed here only when both a playlist and a service exist; otherwise it
        // waits for the player connection.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts a track when the service is stopped, or when it is paused on a
                // different playlist. Paused on this playlist, the request is dropped without
                // playing. Either way it is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the chosen index current before the list goes to the service, so the service gets it
     * with the right index. The track is checked through the adapter, and without a service only
     * the index moves.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // Assumes onCreate has set recyclerView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;

        if (adapter != null) {
            track = adapter.getItem(pos);
        }

        if (track == null) { // will be null if adapter is null
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.waitOperation = 0;
            audioService.setAutoResume(false);

            // The play action comes from the service itself, and the index travels as the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", pos);
            startService(intent);

            // A null title view makes refreshPlayerUi take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind again; the connection callback
            // then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A named file shared by the mode settings. It is separate from getPreferences, which holds
     * this activity's list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev794332.app1065329.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode name with commit, which writes synchronously. A null or empty message, as from the
     * options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is shuffled again only when
     * there is no local list or hasSameOrder returns false, so one list shared by both is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * The saved preference always wins. loadRepeatMode supplies OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object is null. On a fresh
     * install the result is OFF even if the service repeats all tracks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is no RepeatMode constant.
     * The setters store name(), so those values always parse.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads the index written by savePlaybackState; 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row; playerState and currentTrack are written only when a
     * playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The result is NO_POSITION when no row is fully visible, as on an empty list, and is
            // then stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /* ActionBar */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is either forced into the toolbar with an icon or removed. Refresh is kept only
        // when needRefreshAction is set, and a spinner requested before the menu existed is shown
        // now.
        MenuInflater inflater = this.getMenuInflater();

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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The three-argument variant belongs to the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display, so the checked shuffle and repeat entries follow the current
        // saved modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts on "off" so a mode missing from the switch still checks an entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false pass the item on to super, whose result is then returned.
        // The shuffle entries take that path, and so do the repeat entries when there is no
        // playlist, in which case the mode is not changed.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            // Prefers the service's now-playing text, wrapped in listening_to, with a stream's URI
            // appended after a space. Without a service track it uses the playlist's current item,
            // and with nothing at all the app name. Now-playing "Song" on stream "u" gives
            // listening_to("Song") + " u".
            case R.id.share: {
                String listeningText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // Empty text or the no_track placeholder produces no listening text from the
                    // title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if ((track != null) && track.isStream()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningText += buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                }

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(share);

                handled = true;
                break;
            }

            // The list position is saved before the manager rebuilds the playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /* ContextMenu */
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service holds this playlist; the receivers, the
        // prev/next buttons and the seek bar all depend on it.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);

            // The track-info entry appears only when the position resolves to a track.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, as setRingtone does.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no track position and goes straight to super.
        if (itemId != -1) {
            AudioItem track;

            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first check the system write-settings permission. If it is
                    // granted they move on to storage, otherwise they open the settings flow,
                    // which resumes in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    break;

                // Shares one row's text built by buildListeningText, falling back to the app name
                // when that text is empty.
                case 4:
                    if (shareMenuEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            track = playlist.getItem(itemId);

                            if (track != null) {
                                String listeningText = buildListeningText(track);

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                                }

                                share = new Intent(Intent.ACTION_SEND);

                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }

                    break;

                // Stores the track and opens the progress dialog; onPrepareDialog(3) starts the
                // loading from pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);

                        if (track != null) {
                            pendingTrackItem = track;

                            showDialog(3);
                        }
                    }

                    break;

                // Downloads a non-live stream and then plays it. The play intent carries the
                // index, player type, playlist id, manager prefix, title and a pending intent that
                // reloads the saved JSON. The whole intent is wrapped in a PendingIntent the cache
                // service fires when the download ends.
                case 11: {
                    if (playlist != null) {
                        track = playlist.getItem(itemId);

                        if ((track != null) && track.isStream() && !track.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching, and so replacing, an earlier one.
                            int requestCode = IdGenerator.nextId();

                            String title = track.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this, AudioService.class);

                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());

                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);

                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX", Audio618694_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio618694_PlaylistManager.createLoadIntent(this, "Audio618694_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);

                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Downloads a non-live stream without playing it, directly or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        track = playlist.getItem(itemId);

                        if ((track != null) && track.isStream() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        track = playlist.getItem(itemId);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both start the selected track through playTrack.
                case 14: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pauses only when the service plays this playlist and the selected row is its
                // current track.
                case 16: {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }

                    break;
                }

                // Stops under the same condition as pause.
                case 17: {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }

                    break;
                }

                case 18: { // Jump to start
                    if ((audioService != null) && (playlist != null)) {
                        boolean clearInfo = false;

                        // For the track now playing, the service seeks to 0 and the cached
                        // position is reset. For any other track only the cached position is
                        // reset, which needs a bound cache service. The rows are redrawn only if
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                            }

                            clearInfo = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);

                                clearInfo = true;
                            }
                        }

                        if (clearInfo) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file directly or through a DELETE intent to the cache
                // service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Groups not listed go to super; every listed group returns true even when its
                // checks let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /* Permissions */

    // requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm).
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The pending fields are stored first, so the rationale dialog and
        // onRequestPermissionsResult know which group and track to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, the rationale dialog runs first when the platform asks for
        // one. Its OK button requests the permission with the pending group as request code, and
        // any other button or a cancel drops the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio618694.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale, the permission is requested at once, with the group as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage already granted, the group maps straight to a ringtone type.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request finished directly, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, told apart by which; the cancel listener covers back and
     * outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups and map to the three ringtone types.
        // The pending state is cleared afterwards for every code, including those passed to super.
        switch (requestCode) {
            case 1:
                // Only the first result counts. A grant for code 2 sets the pending track as
                // notification sound, and a denial just clears the pending fields.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * OK opens the system write-settings page for this package with request code 50, which
     * onActivityResult checks; anything else clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /* Track info dialog */

    private boolean isNewUrl(String uri) {
        // A null URI is never new, and neither is one equal to lastBadUrl.
        return ((uri != null) && !uri.equals(lastBadUrl));
    }

    /**
     * May be called from a loader's callback thread, so only the loader fields are cleared here
     * and the dialog work is posted to the main handler. The progress dialog is removed and dialog
     * 2 is opened with the stream's info.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The comparison is by reference, so only the shared empty instance counts as
                    // no info; null, from a metadata error, gives the same result.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The song title goes below the item title after a blank line. Item
                            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });

                return builder.create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            // Removing the dialog makes the next showDialog(3) build a new one,
                            // and onPrepareDialog then starts a fresh load.
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display. For id 2 it fills the info view from the trackInfo fields,
        // and for id 3 it starts loading the pending track.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // With no data to show, the view is left as it is.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    // A null or empty title shows the "no title" text instead of an empty line.
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, stream info and description follow one rule: heading, divider
            // and text are shown only when the text is non-empty, and are otherwise GONE.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is reapplied only when a description exists. It is
                    // posted so it runs after the new text is laid out.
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
        } else if (id == 3) {
            // Copied to a final local so the callbacks below keep the item after the field is
            // cleared.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams take their info from a MetadataTask; an error gives null info, and
                // the dialog then shows the title alone.
                if (item.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadUrl goes straight to empty info
                    // without a metadata request.
                    if (!isNewUrl(item.uri)) {
                        loadTrackInfo(item, StreamInfo.empty());
                    } else {
                        pendingTrackItem = item;

                        MetadataTask loader = new MetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(final StreamInfo info) {
                                loadTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                loadTrackInfo(item, null);
                            }
                        });

                        trackInfoLoader = loader;

                        loader.execute(item.uri);
                    }
                } else {
                    // Other tracks take title, artist, album and year from a TrackInfoCallback,
                    // and the result is applied on the main handler.
                    pendingTrackItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        if (info != null) {
                                            // The tag title replaces the item title when present.
                                            // A null artist, album or year simply hides that
                                            // section.
                                            trackInfoTitle = (info.title != null) ? info.title : item.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the AssetManager under the playlist's folder, or
                    // the default folder without a playlist. "song.mp3" with folder
                    // "Audio618694/playlist_5" opens "Audio618694/playlist_5/song.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);

                        trackInfoLoader = loader;

                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Audio618694/playlist_5";

                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            loader.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read from its URI by an ArtworkTask.
                        ArtworkTask loader = new ArtworkTask(listener);

                        trackInfoLoader = loader;

                        loader.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, only the progress dialog is dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings page; the result code is ignored and the
        // permission is checked again. If granted, the chain continues to the storage step with
        // the saved group and track, and otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Cache Sync */

    final class CacheSyncTask extends AsyncTask {
        Audio618694 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask hands the Boolean back as an Object; unboxing it assumes
            // doInBackground ran to its return.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean isPlayingTrack = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track in the comparisons below.
                    AudioItem currentTrack = (isPlayingTrack ? host.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = host.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        // Cancellation is checked before each track, so a cancelled task stops
                        // early and returns what it has so far.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = host.playlist.getItem(i);

                        if (track != null) {
                            boolean changed = false;
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameItem(currentTrack);

                            if (host.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                boolean cachedFileExists;

                                // A track flagged as cached whose file is missing, or whose
                                // caching is disabled, loses the flag. A DOWNLOADED track without
                                // the flag gets it when the file exists and drops to NONE when it
                                // does not. With caching disabled the file counts as missing even
                                // if it is there.
                                if (cacheItem.cached) {
                                    cachedFileExists = isCachingEnabled && host.cacheFileExists(cacheItem.fileName);

                                    if (!cachedFileExists) {
                                        host.audioCacheService.setFlag(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileExists = isCachingEnabled && host.cacheFileExists(cacheItem.fileName);

                                    if (cachedFileExists) {
                                        host.audioCacheService.setFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED non-live stream starts
                                // downloading. A PLAYING or STREAMING entry that is not the
                                // service's current track on this playlist is reset to STOPPED.
                                if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isStream() && !track.type.isLiveStream()) {
                                        host.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingTrack || !isCurrentTrack) {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its state as it is.
                            if (isPlayingTrack && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }

                            if (changed) {
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    int numTracks = host.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = host.playlist.getItem(i);

                        if (track != null) {
                            boolean changed = false;
                            String uri = track.uri;

                            if (host.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                boolean goodFile;

                                if (cacheItem.cached) {
                                    goodFile = isCachingEnabled && host.cacheFileExists(cacheItem.fileName);

                                    if (!goodFile) {
                                        host.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    goodFile = isCachingEnabled && host.cacheFileExists(cacheItem.fileName);

                                    if (goodFile) {
                                        host.audioCacheService.setFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            if (changed) {
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise it tests the path
     * the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /* Listeners, Receivers, & Controllers */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's local broadcasts. Every action is ignored unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant; a null or unknown value makes
                // valueOf throw.
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Paused: {
                        // Paused shows the play button and starts blinking the current time.
                        setPlayPauseVisible(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }

                    case Playing: {
                        // refreshPlayerUi also posts the progress poll that keeps the time moving.
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();

                        break;
                    }

                    case Preparing: {
                        // Preparing shows the upcoming track's text and resets position and time
                        // to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up again if onStop had cleared it.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // The title is cleared unless it is null or already the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // The rows are redrawn for every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Updates from a seek; skipped when the seek bar is not known.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track placeholder. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title is null or already the
                // placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED both replace the
     * playlist with the manager's current one, keeping the saved modes, and NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list the activity had. It is true when the service has no list or
                // holds the same playlist.
                boolean mustUpdatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio618694_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back with the modes just applied.
                    savePlaylist();

                    if (mustUpdatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }

                    refreshPlayerUi();

                    // Restarts the blink when the service is paused on the newly loaded list.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like LOADED, but without a save, since expandPlaylist asked the manager to save
                // after expanding. The spinner is hidden even when no playlist came back.
                boolean mustUpdatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio618694_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (mustUpdatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by hiding the spinner; a missing status
                // does nothing.
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();

                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Moves the service's current track over to a newly loaded playlist and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling this, so
        // isEqualTo(playlist) compares the service's playlist against newPlaylist itself. If the
        // service is on some other playlist that does not match the new one, nothing is handed
        // over and the method returns.
        if ((audioService != null) && (newPlaylist != null)) {
            // When the service has no playlist, the state copy is skipped but the new list is
            // still handed over below.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // An equal list keeps its own index, and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. A service at index 3 whose playing track sits at 5 in
                    // the new list moves to 5.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if ((newIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or any out-of-range value leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.waitOperation = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the saved modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /* Player Controls */

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play always hands this playlist to the service first, so pressing it switches the
        // service over to this list. It plays the current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.waitOperation = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the local current index moves, nothing plays, and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The icon toggles between sequential and shuffle, with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to one track to all tracks and back to OFF, with a toast for each step.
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
            }
        }
    }

    /* Refresh Action */

    // Without the menu item yet, the progress is shown once the menu is created.
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        // The pending flag is cleared too, so a later menu creation does not bring the spinner
        // back.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressPending = false;
    }

    /* Player UI */

    private void refreshPlayerUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));

        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist. Otherwise every
            // control is reset to the no-track state.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the duration, so progress and the seek listener use the
                    // service's position units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view was reset, the title
                    // is unset or it shows the no-track text. playTrack nulls the view to force
                    // this.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // The polling loop starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Only reached with a service, so the play/pause choice follows its state.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // No service, or the service holds another list: the bar is disabled and zeroed,
                // the title shows no_track, the blink stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Loading from JSON file
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.action.LOAD", null, this, Audio618694_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618694_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618694.PlaylistManager.action.SAVE", null, this, Audio618694_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618694_playlist.json");

        // The manager's current playlist is set before the service starts, so the SAVE action
        // writes this list.
        Audio618694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button shows only while playing this playlist, and exactly one of the two
        // buttons is visible. A service playing another list leaves the play button showing.
        boolean visible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE only recolours the button and keeps whatever drawable it has.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                // ONE_TRACK switches to the repeat-one icon, and every other mode uses the plain
                // repeat icon; OFF is drawn inactive and the others active.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick toggles replace its text instead of stacking messages.
            // Empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String timeStamp) {
        // The view is looked up once and then cached in the field.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeStamp);
        }
    }

    private void setTimeCurrent(String timeStamp) {
        // Same lazy lookup as setTimeTotal.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStamp);
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded even if the view is missing, so saved state and the no-track
        // comparisons still see it.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void stopBlinking() {
        // Without the time view nothing happens, because the blink has nothing to restore.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /* Permissions */

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
        // no phone radio.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telMgr == null)
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ringtoneType is a RingtoneManager type: ringtone, notification sound or alarm sound.
    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for a ringtone. Each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem track = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the track as a parcelable, along with the
                            // playlist folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only these three types are accepted. Any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            // The names fill the format strings of the toasts in setRingtone.
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Used to check if the ringtone can be written to external storage.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* Misc */

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The track title is followed by any artist, album and year, in that order, inside
     * parentheses. Title "T" with artist "A" and year "Y" gives "T (A, Y)", and the URI follows
     * after a space. With no title, the URI alone is used. Every result passes through
     * R.string.listening_to, except "" for a null track or one with neither title nor URI.
     */
    private String buildListeningText(AudioItem track) {
        String listeningTo = "";

        if (track != null) {
            listeningTo = track.title;

            if ((listeningTo != null) && (listeningTo.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses appear only if at least one of artist, album and year is
                // present. Title "T" with album "Al" and year "Y" but no artist gives "T (Al, Y)";
                // with only the year it gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";

                    if (hasArtist) {
                        listeningTo += artist;

                        if (hasAlbum) {
                            listeningTo += ", " + album;

                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;

                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }

                // The URI is appended only for stream tracks; any other track with a title gets no
                // URI.
                if (track.isStream()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += track.uri;
                }
            } else {
                // A track without a title uses its URI alone, whether or not it is a stream.
                listeningTo = track.uri;

                if ((listeningTo == null) || (listeningTo.length() == 0)) {
                    listeningTo = "";
                }
            }
        }

        // An empty result stays "" so callers can use their own fallback text.
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
