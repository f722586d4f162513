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
import android.graphics.Bitmap;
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
 * Acts as its own click listener for the control buttons and as both the row-click listener and
 * the context-menu builder of PlaylistAdapter, which is why the adapter is constructed with this
 * passed three times.
 */
public class Audio618695 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {

    /**
     * Starts at -1 and is filled once in onCreate from AppColors.getColorIndex; it is later handed
     * to AppColors.getAppName to build the fallback share text when no track title is available.
     */
    int appNameRes = -1;

    private static boolean defaultFlag = true;
    /**
     * Static, so a single checker instance serves every instance of this activity;
     * isParentReachable passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Reports whether the parent activity can be reached for up navigation.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the up-navigation
        // targets means editing that array rather than this method.
        String[] activity_classes = getResources().getStringArray(R.array.activity_000_classes);
        return activity_classes;
    }

    //=================================================================================================
    // Activity views and state
    //=================================================================================================
    private Playlist playlist;
    /**
     * Compared against a track URI by hasNewTrackInfo; when they match, a live stream's info is
     * not fetched again and an empty info dialog is shown instead. Volatile so a value written on
     * one thread is seen by another; saved and restored under the key "LastBad7Html", which must
     * stay identical in both places.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays say the playlist needs the manager service; it gates the save
     * in onStop, the reload or re-expansion in onRestart, and whether the refresh menu action
     * exists at all.
     */
    private boolean playlistExpandable;

    /**
     * Holds the refresh action only after onCreateOptionsMenu kept it; while it is null,
     * startRefreshAnimation just records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the spinner is requested before the menu exists and consumed by
     * onCreateOptionsMenu; it is also saved across recreation so an expansion in progress keeps
     * spinning.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainedInstance;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; saved so the
     * dialog's contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheApi;
    /**
     * True from the moment bindService is called until onStop unbinds, so a second onStart while
     * the connection is still pending does not bind twice, and onStop still unbinds when
     * onServiceConnected never ran.
     */
    private boolean bindRequested = false;

    /**
     * Scroll offset of the info dialog, read from its ScrollView when state is saved and reapplied
     * by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These texts are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * round-tripped through the Bundle so a recreated activity shows the same info; an empty or
     * null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while dialog 3 is fetching info; it is saved as a Parcelable, and a restored
     * value both makes onCreate load the playlist with a maximum age of 0 and lets the re-shown
     * progress dialog restart the fetch.
     */
    AudioItem pendingTrackInfoItem;  // Item to get track information for
    TrackInfoTask trackInfoTask;  // Task fetching the track information
    /**
     * Inflated anew each time onCreateDialog builds dialog 2, then used by onPrepareDialog to fill
     * the sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;  // The Track Info Dialog layout

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar; // The seek bar
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was missing; several
     * handlers compare it with R.string.no_track to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;

    private int swatchColor;  // Background color of the music controls

    //=================================================================================================
    // Permission requests and colors
    //=================================================================================================
    private int pendingRequestCode = -1;  // Ringtone type waiting for a permission
    /**
     * Both fields hold -1 when nothing is pending; otherwise the code is 1, 2 or 3 (ringtone,
     * notification, alarm, the same numbers as the context-menu groups and permission request
     * codes) and the argument is a playlist index. They are always reset together.
     */
    private int pendingRequestArg = -1;  // Playlist index waiting for a permission
    /**
     * Overwritten in onStart from PodcastPreferences; its ordinal travels as an intent extra, so
     * the receiving service must read it against the same enum order.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so quick repeated shuffle or repeat toggles replace
     * the text of the visible toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Initial tint values, kept until applyColors replaces them; toolbarColor tints the main
     * controls and controlColor the inactive shuffle and repeat indicators.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;


    //=================================================================================================
    // Intent receiver settings
    //=================================================================================================
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers go through LocalBroadcastManager, so they only see broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    //=================================================================================================
    // Audio Service / Cache Service / Player settings
    //=================================================================================================
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; audioService
     * itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Null until the cache connection completes; most cache actions fall back to starting
     * AudioCacheService with an explicit intent when it is still null.
     */
    private AudioCacheService audioCacheService;

    //=================================================================================================
    // Icon settings
    //=================================================================================================
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blink runnable each time it runs, alternating the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it uses
     * the main thread's Looper and every runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the display rotation read in onCreate, or -1 if no Display was available.
     */
    private int rotation = -1;


    //=================================================================================================
    // Activity implementation
    //=================================================================================================
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then picks how the playlist arrives:
     * wait for a manager already at work, ask the manager to load the saved file, or build the
     * list straight from resources. Playback is not touched here because audioService only arrives
     * later through onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all receivers through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618695_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady finds the controls by R.id.music_controls, so that lookup
            // depends on the id set in the controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Setup the play and pause buttons
        if (playButton == null) {
            // The button fields are looked up lazily and cached; updatePlayPauseButtons repeats
            // the same lookup, so either path may fill them first.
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

        // Setup the previous and next button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not change the list
        // view's own size, letting it skip a full relayout on notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance fills the value; the -1 check keeps an earlier
        // value.
        if (appNameRes == -1) {
            appNameRes = AppColors.getColorIndex(this);
        }

        boolean loadTrackInfo = false;  // For restore of track info

        if (savedInstanceState != null) {

            // Every key read here must match the key written in onSaveInstanceState; a missing
            // boolean reads as false and a missing string as null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose track info was being fetched, if any
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means the progress dialog was fetching when the activity was
            // destroyed; showDialog restoration will run onPrepareDialog for it again.
            loadTrackInfo = pendingTrackInfoItem != null;

            // If showing track information
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // Setting the title here finds the restored text view because the controls stub has
            // already been inflated above.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh action state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only read on a fresh launch, since a recreated activity keeps the index it had; the
            // default -1 means no track should start automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; refreshPlaylistAdapter and onServiceConnected test it alongside
        // autoPlayTrackIndex.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives later through PlaylistManagerReceiver. A fresh launch recomputes the expandable
        // flag, while a recreated activity keeps its restored values.
        if (Audio618695_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618695_track_types,
                        R.array.Audio618695_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The spinner is only started for expansion, not for plain loading, matching
            // stopRefreshAnimation on PLAYLIST_EXPANDED.
            if (Audio618695_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618695_track_types,
                    R.array.Audio618695_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Maximum age of the saved playlist: one day, or 0 when track info state was restored.
                boolean playlistLoadedBefore = showingTrackInfo || loadTrackInfo;
                // For example the normal case gives 24 * 60 * 60 * 1000 = 86,400,000 ms, while
                // restored track-info state gives 0, which is passed straight to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = playlistLoadedBefore ? 0 : (24 * 60 * 60 * 1000);

                // Asynchronous: the manager answers with PLAYLIST_LOADED, which installs the list,
                // or PLAYLIST_NOT_LOADED, which starts an expansion instead.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, so it exists before onStart runs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio618695/playlist_6";
                builder = builder.addTracks(this,
                        R.array.Audio618695_track_files, R.array.Audio618695_track_titles,
                        R.array.Audio618695_track_descriptions, R.array.Audio618695_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences through getShuffleMode and
                // getRepeatMode, so the list starts in the mode the user last chose.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // audioService is normally still null here, so this only attaches the adapter and
                // restores the scroll position; the auto-play branch runs later.
                refreshPlaylistAdapter();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation at activity start.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read once; a null display leaves it at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme
        applyColors(-1);
    }

    /**
     * A toolbarColor of -1 means read the color from the toolbar theme attribute; any other value
     * is used as is. controlColor is then derived from the final toolbarColor, dimmed by the
     * toolbar style when that attribute resolves, else equal to toolbarColor. Play, pause,
     * previous, next and the time and title texts get toolbarColor; shuffle and repeat get
     * controlColor.
     */
    private void applyColors(int toolbarColor) {

        if (toolbarColor == -1) {
            // Get the resource id of the toolbar style
            int resId;
            resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // When the attribute resolves to 0, this.toolbarColor keeps its previous value
                // instead of being changed.
                this.toolbarColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, resId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        controlColor = this.toolbarColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, resId), this.toolbarColor);
        }

        // Colorize everything
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the given color only where the icon has pixels, so each button keeps
            // its shape but takes the single tint color.
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.toolbarColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator switch
        // them to the full toolbar color when shuffle or repeat is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.toolbarColor);
        }
    }

    /**
     * A swatch value of -1 leaves the controls background untouched; the toolbar color is passed
     * on unchanged, so -1 there also falls back to the theme color inside applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

        // Save the swatch color for use by the music controls background
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // This lookup relies on the inflated controls root carrying the R.id.music_controls id
            // from its own layout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(toolbarColor);
    }

    private static String getAnalyticsEventName() {
        // Traced: "Audio".toLowerCase() gives "audio", and appending "_event" returns
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services once per start cycle, registers the three local
     * receivers, then draws the controls; the first draw normally shows the "no track" state
     * because the binding completes asynchronously.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !bindRequested) {
            // Set before calling bindService so a repeated onStart during a pending connection
            // does not bind a second time.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this,
                    AudioService.class);
            // The service receives the player type as an ordinal in the binding intent itself.
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
            int flags = Context.BIND_AUTO_CREATE;
            // Both services are bound with BIND_AUTO_CREATE, which creates them if they are not
            // running; onStop unbinds both under the same flags.
            bindService(intent, playbackConnection, flags);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, flags);
        }

        // Registration is guarded by the null field so each receiver is registered once between
        // onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs immediately with whatever is bound; once the service connects, onServiceConnected
        // calls it again with real data.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react to a restart: an EXPANDED status triggers a new expansion, a
     * SAVED status reloads the file accepting up to one day of age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.onActivityRestart();

            // Expand the playlist again, or reload it once it has been saved.
            final PlaylistStatus status = Audio618695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * The scroll position is saved every time the activity leaves the foreground, so
     * restoreListPosition can bring it back after a reload or relaunch.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Save an expandable playlist, then release the services and receivers.
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion started by
        // expandPlaylist saves its own result because it sends SAVE_AFTER_EXPANDING as true.
        if (playlistExpandable &&
                !Audio618695_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the cache sync and stops its loop at the next isCancelled check;
        // a cancelled AsyncTask runs onCancelled instead of onPostExecute, so the adapter is not
        // touched.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is undone whether connected or still pending, and bindRequested is reset with it.
        if (serviceBound || bindRequested) {
            // bindRequested also covers the case where onServiceDisconnected already cleared
            // serviceBound, since the binding itself still exists then.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Both are looked up again on the next refresh, so nothing keeps writing into views
        // between stop and start; progressUpdater and the position broadcast both stop touching
        // the seek bar while it is null.
        trackTitleView = null;

        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request deferred before the menu
        // existed does not carry past onStop.
        stopRefreshAnimation();

    }

    // Called just before destroying the activity.
    @Override
    public void onDestroy() {

        // Cancelling the fetch and dropping the pending item keeps a late task result from showing
        // a dialog on this dying activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it again.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    // Save the state needed to restore the activity.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so a missing key restores as null and no fetch is
        // resumed.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save info about whether or not track information is being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only refreshed from the live dialog while it shows; otherwise the
        // key is omitted and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All text fields are written even when null; Bundle accepts null strings and onCreate
        // reads them back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Fires off the Intent to expand the playlist.
     */

    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618695_PlaylistManager.class);

        // The template gets folder, source, modes and owner but no tracks; the track arrays travel
        // only as resource ids in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio618695/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist defaultPlaylist = builder.build();
        // The template is handed over through the manager's static setter, so it must be set
        // before startService runs the EXPAND intent.
        Audio618695_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618695_track_files);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618695_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618695_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618695_track_types);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618695_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. After that it starts auto-play only when both the playlist and the service
     * exist, so until the service connects it only updates the list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, row-click listener and context-menu builder, with
            // the row layout specific to this playlist.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618695);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so each load or expansion also scrolls back to the saved
        // position.
        restoreListPosition();

        if (playlist == null) return;
        if (audioService == null) return;

        // An explicit index from the launching intent wins over pendingAutoPlay. Playback starts
        // only if the service is stopped, or paused on a different playlist. The index is cleared
        // either way, so it plays at most once.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistIsActive)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (pendingAutoPlay) {
            boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistIsActive)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two auto-play branches; the else branch returns early and
        // leaves the flag as it was.
        pendingAutoPlay = false;
    }

    //=================================================================================================
    // Implementation of PlaylistAdapter.ItemClickListener
    //=================================================================================================
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //=================================================================================================
    // Starts playback of the given playlist index.
    //=================================================================================================
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist; a missing adapter, an item the
        // adapter returns as null, or an unbound service stops here without playing.
        final AudioItem item = (adapter != null ? adapter.getItem(playlistIndex) : null);
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.waitOperation = 0;
        audioService.setAutoResume(false);

        // Both the action string and the target class come from the bound service instance.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", playlistIndex);
        startService(intent);

        // Dropping the cached title view makes the next refreshPlaybackUi replace the title with
        // the service's now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE, stored as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev794332.app1065329.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity playlist, the indicator and the preferences,
     * in that order, then shows the optional toast; commit writes synchronously, so the value is
     * stored before the method returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffles the activity list, then the service's list only when its order differs. For
     * example, when onServiceConnected made both fields the same object, the first shuffle already
     * reorders it, hasSameOrder is true, and a second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackList = null;
        if (audioService != null) {
            playbackList = audioService.getPlaylist();
        }
        if (playbackList != null) {
            playbackList.shuffleMode = shuffle;
            // Don't shuffle if it's the same playlist
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playbackList.hasSameOrder(playlist))) {
                playbackList.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * loadRepeatMode returns non-null whenever the preferences object exists, so the playlist,
     * service and OFF fallbacks only apply without preferences.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Like getRepeatMode, the stored value wins; SEQUENTIAL is both the preference default and
        // the final fallback.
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
     * A missing key yields "OFF", which valueOf turns into RepeatMode.OFF; a stored name that no
     * longer matches any constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String enumName = sp.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String enumName = sp.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the audio file, with 0 as the
     * default row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Forces share into the action bar with its icon, or removes it. The refresh item is kept, and
     * remembered for the spinner, only when needRefreshAction is set; a spinner request made
     * earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entry matching the current mode;
     * any shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                MenuItem selected;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    selected = sub.findItem(R.id.shuffle_mode_on);
                }
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                MenuItem selected;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        selected = sub.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        selected = sub.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        selected = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    // When the user selects a menu item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemWasHandled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a current service track the text is listening_to around the now-playing
                // title, skipping the placeholder "no track" text, followed by a space and the URI
                // when the item is a stream.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Without a service track the activity playlist's current item is used; an
                    // index of -1 means there is none and the text stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // An empty text falls back to listening_to around the app name, so the share
                // intent always carries some text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                itemWasHandled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so the list returns to it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemWasHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemWasHandled = true;
                break;
            // These return false, so the selection is also passed to super.onOptionsItemSelected
            // and its result returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemWasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemWasHandled = false;
                break;
            // Repeat changes need a loaded playlist; without one the item is left to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemWasHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemWasHandled = true;
                break;
        }


        return itemWasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the activity's;
     * receivers, buttons and the seek bar all use it to ignore a service playing some other list.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id encodes the playlist index. For example,
     * long-pressing row 5 adds ringtone as group 1, id 5, and onContextItemSelected later reads
     * group 1 and position 5 back from the chosen item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int playlistIndex) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(playlistIndex)) return;
        AudioItem item = playlist.getItem(playlistIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the enable flag and a device with telephony.
        if (ringtoneEnabled && isPhoneCapable())
            contextMenu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            contextMenu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            contextMenu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
    }

    // Callback for selections from the context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index (see onCreateItemContextMenu), and -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need system-settings write access; without it the settings
                // screen is requested, and onActivityResult resumes with setRingtoneWithPermission
                // once access is granted.
                case 1:
                    if (!ringtoneEnabled) break;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (!notificationSoundEnabled) break;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (!alarmSoundEnabled) break;
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Shares one row's text built by buildNowPlayingText, falling back to the app-name
                // text when it is empty; missing items or playlist produce a toast instead.
                case 4:
                    if (!shareEnabled) break;
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, appNameRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                case 6:
                    // Get Track Info
                    if (playlist != null) {

                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }

                        // The item is stored before showDialog, because onPrepareDialog for dialog
                        // 3 reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);  // Get track info

                    }

                    break;

                // Only remote, non-live items are queued. A play intent for this index, plus a
                // pending intent to reload the playlist file, is wrapped in a PendingIntent and
                // sent with the download request marked for autoplay.
                case 11:  // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, since PendingIntents with the same target, intent and
                            // request code are otherwise reused.
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio618695_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
                            }


                            Intent loadIntent = Audio618695_PlaylistManager.
                                    createLoadIntent(this, "Audio618695_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is started through an explicit DOWNLOAD intent carrying
                                // the URI, the autoplay flag and the pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download for remote non-live items, again direct when bound or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:  // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:  // Cancel Download
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, exactly like a row click.
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop only act when the row is the service's current track
                        // within the same playlist; any other row is ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Pause the service
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Stop the service
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the service's current track, restarting seeks to 0 and resets the cached
                // progress; for any other row only the cached progress is reset, and only when the
                // cache service is bound. The list redraws only if one of these happened.
                case 18:
                    // Restart
                    boolean itemChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Restart the service
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            itemChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                itemChanged = true;
                            }
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:

                    if (playlist != null) {

                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service when present, else through
                            // an explicit DELETE intent with the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups, and an item id of -1, are passed to the superclass; every
                // handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of the ringtone chain: stores type and index, then checks external-storage write
     * permission. If granted it sets the sound at once; otherwise it asks, possibly after a
     * rationale dialog, using type as the request code so onRequestPermissionsResult can map the
     * answer back.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then request it if the user agrees.

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:  // OK
                                        // The request code is read from pendingRequestCode at
                                        // click time, which still equals the type stored above
                                        // unless another request replaced it.
                                        ActivityCompat.requestPermissions(Audio618695.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted

            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. For example, granting code
     * 2 with pendingRequestArg 4 calls setRingtone(4, TYPE_NOTIFICATION). A refusal or cancelled
     * request, whose result arrays are empty, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared after every request code, including those handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * First step of the chain: stores type and index, and on OK opens the system screen that
     * grants this app write-settings access, with request code 50 so onActivityResult can resume.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to grant write-settings access
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI tells the settings screen which app's toggle to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (M); on earlier versions the method
     * reports true without checking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Returns true if the URL differs from the last one that gave no track info.
     */
    private boolean hasNewTrackInfo(String url) {
        boolean hasNew = (url != null && !url.equals(lastBadHtml));
        return hasNew;
    }

    /**
     * Dismiss the progress dialog and show the track info dialog using the information obtained.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);  // Dismiss progress dialog

                // The reference comparison treats the object returned by StreamInfo.empty() as no
                // info. With real info the title gains two line separators and the song title, and
                // the stream section lists status, listeners, peak, maximum and bitrate, one per
                // line.
                if (info != null && info != StreamInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blanked here, so their sections are hidden
                // whenever this path fills the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Setting the flag before showDialog matters because onPrepareDialog returns early
                // for dialog 2 while it is false.
                showingTrackInfo = true; // Now showing the track info
                showDialog(2);  // Show track info dialog

                hasNewTrackInfo(item.uri);
            }
        });

    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching;
     * the framework caches each until removeDialog, so dialog 3 is removed after each use and
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so a later state
                                // save does not reopen the dialog.
                                showingTrackInfo = false; // Dialog is now dismissed
                            }

                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false; // Dialog is now dismissed
                            }
                        };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
                break;
            case 3:
                // Progress dialog shown until track info is ready
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel getting the track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Runs on every showDialog, including the automatic re-show after recreation. For dialog 2 it
     * fills five sections from the saved text fields, hiding each empty one; for dialog 3 it
     * starts the right background fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // Track Info
            // Returns before touching the view when the info is not meant to be showing or the
            // layout was never inflated.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows R.string.track_has_no_title instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    // The scroll is posted so it runs after the dialog lays out; it is only
                    // restored when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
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
        }

        else if (id == 3) { // Track Info Progress

            final AudioItem audioItem = pendingTrackInfoItem;

            // With no item the progress dialog is removed through a posted runnable, so removal
            // happens after this prepare call returns.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Live streams use MetadataTask, unless their URI equals lastBadHtml, in which case
            // empty info is shown without any network request.
            if (audioItem.type.isLiveStream()) {

                if (!hasNewTrackInfo(audioItem.uri)) {
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;

                TrackInfoDownloadListener trackInfoCallback = new TrackInfoDownloadListener(this, audioItem);

                MetadataTask streamTask = new MetadataTask(trackInfoCallback);
                trackInfoTask = streamTask;
                streamTask.execute(audioItem.uri);

                return;
            }


            // Non-live items get their tags either from a bundled asset, opened as a file
            // descriptor for AssetInfoTask, or from their URI through ArtworkTask.
            pendingTrackInfoItem = audioItem;

            // It's either a local file or a stream
            final TrackTagsLoadedCallback callback = new TrackTagsLoadedCallback(this, audioItem);

            if (audioItem.isAsset()) {

                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;

                try {

                    String filename = audioItem.uri;
                    // For example, folder "Audio618695/playlist_6" and file "a.mp3" give
                    // "Audio618695/playlist_6/a.mp3". A null or empty folder uses the file name
                    // alone. A dialog restored before the playlist has loaded takes that folder.
                    String folder = playlist != null ? playlist.folder : "Audio618695/playlist_6";
                    String assetPath = folder == null || "".equals(folder)
                            ? filename : folder + "/" + filename;

                    // A failed asset open throws IOException; the catch clears the fetch state and
                    // shows empty info, so the progress dialog is still dismissed.
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    assetTask.execute(afd);

                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });
                    }
                }
            } else {
                ArtworkTask artworkTask = new ArtworkTask(callback);
                trackInfoTask = artworkTask;
                artworkTask.execute(audioItem.uri);
            }

        }
    }


    // Called after returning from the write-settings screen.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. With access now granted
        // and a request still pending, the chain moves on to the storage-permission step; without
        // access the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise only PHONE_TYPE_NONE, as on devices
     * without telephony, returns false.
     */
    private boolean isPhoneCapable() {
        boolean phoneIsCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            phoneIsCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneIsCapable;
    }

    /**
     * Needs mounted external storage, a loaded playlist, a valid index and a non-live item; every
     * failure shows a toast instead. On success SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {

            // Get the selected item
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and every call in this class passes one
     * of them; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a
     * stream then appends a space and its URI. With no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isStream()) {
                    text += (text.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in R.string.listening_to, except "" when there is neither title nor URI.
        text = text.length() == 0 ? "" : getString(R.string.listening_to, text);
        return text;
    }

    //=================================================================================================
    // Implementation of View.OnClickListener
    //=================================================================================================
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.waitOperation = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Any mode other than SEQUENTIAL counts as on, so a click always switches between
            // SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    private void startRefreshAnimation() {
        // If the menu is showing the refresh item, then show
        // it. Otherwise, wait until it's time to display it.
        if (refreshMenuItem != null) {
            // Replacing the action view with the progress layout shows a spinner in place of the
            // refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A null action view puts the plain refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. When no service is bound or it plays another list,
     * everything resets to zero and the "no track" title; otherwise the bar, times and title
     * follow the service, a progress update is scheduled while playing, and the seek listener is
     * installed.
     */
    void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isCurrentPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was just reset, never set, or still shows
            // the placeholder; otherwise the current title, which may have come from a broadcast,
            // is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }


            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none, so the bar and label show zero instead.
            if (position != -1) {
                seekBar.setProgress(position);
                String progress = TimeFormatter.format(position);
                setCurrentTime(progress);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                String total = TimeFormatter.format(duration);
                setTotalTime(total);
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second update loop; progressUpdater keeps rescheduling itself
                // while the service reports playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only when this playlist is the service's; the
                // time label follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    //=================================================================================================
    // Playlist persistence and utilities
    //=================================================================================================
    // Load the playlist
    private void loadPlaylist(long maxExpirationDuration) {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.action.LOAD", null,
                this, Audio618695_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618695_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpirationDuration);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * started; only the file name travels in the intent.
     */
    private void savePlaylist() {
        // Save it
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.action.SAVE", null, this,
                Audio618695_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618695_playlist.json");
        Audio618695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a loaded playlist to the service, keeping the service's current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list is not isEqualTo the activity's playlist, it must be
                // isSamePlaylist with the new list for anything to change. Otherwise the method
                // returns and the service keeps its own list untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = serviceList.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index that fails isValidIndex, such as the -1 from a failed search,
                    // leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list,
                // including when the early return was not taken.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.waitOperation = 0;
        }
    }

    // True if the cache service has an existing file for the given cache key.
    private boolean hasCachedFile(String key) {
        // An empty or null key, or an unbound cache service, returns false without touching the
        // file system.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this activity's playlist; for example, with another playlist playing, play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentActiveItem = isPlaying && isCurrentPlaylistActive();

        // Show the Play button when not playing or when in a different playlist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentActiveItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the Pause button when playing.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentActiveItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the full toolbar tint; any other mode
     * restores the shuffle icon with the dimmed controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK use the full toolbar tint,
     * and OFF the dimmed controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
     * shown again.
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
     * The time views are cached after the first successful lookup; onStop does not reset these two
     * fields.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state and later placeholder checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stops blinking the current time and leaves it visible.
    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up, so no view is made visible
        // before it exists.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //=================================================================================================
    // Auto-play state
    //=================================================================================================
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;  // The playlist index to play, or -1 for none

    //=================================================================================================
    // Audio Service intent broadcast receiver
    //=================================================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking current time, which Playing, Stopped and
                    // Preparing all stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped resets bar and time and blanks the title, unless the title is
                    // already the "no track" placeholder.
                    case Stopped:
                        // Show zero time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the service's now-playing text while
                    // the track loads, with the time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Show zero time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Every state change redraws the rows, which may show per-row playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar reference is null, as it is after onStop until the
                // next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String progress = TimeFormatter.format(position);
                    setCurrentTime(progress);
                }
                return;
            }


            if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. When the service is stopped, a new text blanks
                // the title instead; for example, with statusText "Song" the title becomes "", but
                // with the placeholder showing, the new text is displayed.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    //=================================================================================================
    // Audio Cache Service intent broadcast receiver
    //=================================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    //=================================================================================================
    // Receives SetRingtoneService results; nothing is done with them
    //=================================================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }


    //=================================================================================================
    // Audio Playlist Manager intent broadcast receiver
    //=================================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service list
                // with the old playlist; a service with no list also counts.
                boolean activeIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio618695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away, so the stored file matches the
                    // modes and index applied here.
                    savePlaylist();
                    if (activeIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }

                    refreshPlaybackUi();

                    // A service already paused on this playlist restarts the blinking time, as
                    // after a fresh connection.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls through to expansion, which also saves its result because
                // expandPlaylist sets SAVE_AFTER_EXPANDING.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean activeIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio618695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (activeIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                }

                // The spinner stops even when the manager's current playlist was null.
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.Audio618695.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a status name that matches no constant;
                    // only ERROR_EXPANDING changes the screen.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * the service's playback state, on a background thread, then redraws the list on the main
     * thread if anything changed. It reads the activity through the audioActivity field, which
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio618695 audioActivity;

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // The isCancelled check stops a task cancelled in onStop from touching the list.
            if (!isCancelled() && cacheChanged && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean cacheChanged = false;

            if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {

                boolean keepFileSetting = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioActivity.audioService != null) {

                    boolean playlistIsCurrent =
                            audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item for every row.
                    AudioItem currentItem = playlistIsCurrent
                            ? audioActivity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = audioActivity.playlist.size();
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        boolean itemIsCurrent = item.isSameItem(currentItem);

                        // Bring the cache entry in line with the files that actually exist.
                        if (audioActivity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(url);

                            // Flagged as cached but the file is gone or keeping files is disabled:
                            // the flag is cleared. Marked DOWNLOADED but not flagged: re-flagged
                            // if the file exists and keeping is on, otherwise reset to NONE. Both
                            // cases mark the cache as changed.
                            if (cacheItem.cached) {
                                if (!(keepFileSetting && audioActivity.hasCachedFile(cacheItem.fileName))) {
                                    audioActivity.audioCacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFileSetting && audioActivity.hasCachedFile(cacheItem.fileName)) {
                                    audioActivity.audioCacheService.setFlag(url, true);
                                } else {
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live items are restarted when automatic downloads
                            // are enabled.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioActivity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    !(playlistIsCurrent && itemIsCurrent)) {
                                audioActivity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // Mirror the playback state of the active item.
                        if (playlistIsCurrent && itemIsCurrent) {
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (audioActivity.audioService.isPaused()) {
                                audioActivity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }

                } else {

                    // Without a bound playback service only the file checks run; no playback state
                    // is copied.
                    int count = audioActivity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        // Bring the cache entry in line with the files that actually exist.
                        if (audioActivity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                if (!(keepFileSetting && audioActivity.hasCachedFile(cacheItem.fileName))) {
                                    audioActivity.audioCacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFileSetting && audioActivity.hasCachedFile(cacheItem.fileName)) {
                                    audioActivity.audioCacheService.setFlag(url, true);
                                } else {
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }

            }

            return cacheChanged;
        }
    }

    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Handles the playback service connection: keeps the service, redraws the controls, resumes
     * blinking if paused, reconciles playlists and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no or an empty list receives the activity's playlist; if the
                    // service already holds the same playlist, the activity adopts the service's
                    // instance, so both share one current index and shuffle order.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // Here an auto-play index plays without the stopped or paused check used by
                    // refreshPlaylistAdapter, and both auto-play flags are cleared.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        // Clear both flags
                        autoPlayTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    //=================================================================================================
    // Audio Cache Service binder
    //=================================================================================================
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache file name is set before loadAndMerge reads the per-playlist file, and the
            // sync task starts only after both calls return.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio618695_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.audioActivity = Audio618695.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }

    };

    //=================================================================================================
    // Blink functionality
    //=================================================================================================
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Updates the bar and time from the service, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends on its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progress = TimeFormatter.format(position);
                        setCurrentTime(progress);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //================================================================================================================
    // Analytics names and activity settings
    //================================================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the same string resource as the toolbar title.
        return getString(R.string.Audio618695_activity_title);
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

    /**
     * Overrides the superclass without calling it, so a leave hint does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

}
