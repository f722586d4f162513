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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click listener and context-menu builder, so refreshPlaylistView passes this for all three
 * roles when it creates the PlaylistAdapter.
 */
public class Audio618692 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder
{

    /*
     * PROPERTIES
     */

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate and read by saveListPosition and restoreListPosition, which return early
     * or skip the scroll while it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only while refreshActionNeeded is true, otherwise null. While
     * it is null, startRefreshAnimation records progressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshItem;

    /*
     * Instance Data
     */

    int sourceId = -1;
    /**
     * Toolbar swatch from onToolbarSwatchReady, painted as the background of the music controls
     * layout; a swatch of -1 leaves the previous value.
     */
    private int swatchColor;
    /**
     * Set in onCreate. playTrack, onClick and the receivers read its adapter without a null check
     * on the view, so they rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    /**
     * The list this screen shows. It is replaced by the service's own instance in
     * onServiceConnected when both describe the same playlist, and by the manager's playlist when
     * a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; before the first
     * connection it is null and nearly every caller checks for that.
     */
    private AudioService audioService;
    /**
     * Background task that fetches info for the track info dialog, started from onPrepareDialog
     * for dialog 3. It is cancelled when that progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Track whose info is being fetched. It is written to the saved state under
     * "GettingTrackInfo", so a recreated activity can see that a fetch was in progress and load
     * the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Bound AudioCacheService from cacheConnection; context-menu cache actions call it directly
     * when set and fall back to intents sent to the service when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    /**
     * This receiver and the two below are registered in onStart only when null and set back to
     * null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background pass started on every cache service connection; onStop cancels it because it
     * reads this activity's fields from another thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set first in onCreate, because onStart uses it to register receivers and onStop to
     * unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is restored after layout in
     * onPrepareDialog and reset to 0 for each new info fetch.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, they are saved and restored
     * across recreation, and an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is up; set by showTrackInfo and cleared by the dialog's OK
     * and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Kind of sound waiting for permissions: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids and the permission request codes; -1 means nothing is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position paired with permissionRequestCode; both are set together and reset to -1
     * together once the flow ends or is declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in onStart; its ordinal is sent as the PLAYER_TYPE extra to
     * the service.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting value for both colours; applyThemeColors replaces them before any control is
     * tinted.
     */
    private int themeColor = -536870913, accentColor = -536870913;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart checks both so a second bind is not issued while the first is
     * still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * This flag and the three below are initialized true and gate the matching context-menu
     * entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Last text passed to setTrackTitle. Other code compares it with the no_track string to decide
     * whether to replace the title, and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * Flipped by each run of the blinker so the current time label alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Volatile, so a write made on one thread is seen by reads on others. isNewTrackUrl compares a
     * URL against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist is produced by the playlist manager; it decides between manager loading
     * and direct building, and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; it is also kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set true whenever the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * Asks for track 0 to be played once the service is available; it yields to autoPlayTrack and
     * is cleared after use.
     */
    private boolean playFirstPending;
    /**
     * Track position from the AutoPlayTrack intent extra, -1 for none; consumed once, by
     * refreshPlaylistView or by onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * listeners run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, -1 if the default display was unavailable.
     */
    private int displayRotation = -1;

    /*
     * OVERRIDES
     */

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio618692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Empty override, so the superclass's version does not run when the user leaves this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Called by the superclass to install the audio_main layout, which supplies the stub and
        // views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /*
     * ACTIVITY STATE
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, since the lookups below need the content view it
        // installs.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618692_activity_title);

        // Inflate the music controls, hiding the stub if nothing was inflated
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        // The layout may not contain the stub, so its absence is tolerated; play, pause and the
        // other controls are then looked up wherever they are.
        if (music_controls != null)
        {
            music_controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in the music_controls layout
            // instead of taking an id from the stub.
            music_controls.setInflatedId(View.NO_ID);
            View music_controls_layout = music_controls.inflate();
            // If inflation produced no view, the stub is hidden so it takes up no space.
            if (music_controls_layout == null)
            {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Ensure music controls setup regardless of where they are
        if (playButton == null)
        {
            // A new activity instance has these fields null, so they are found here;
            // updatePlayPauseButtons repeats the same lazy lookup later.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Every control uses this activity as listener; onClick tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are optional in the layout, so each is wired only if
        // found.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the playlist recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not follow its content, which lets RecyclerView skip a full
        // relayout when items change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Ensure that sourceId is set
        if (sourceId == -1)
        {
            // Only set when still -1; the index is later given to AppColors.getAppName to build
            // the fallback share text.
            sourceId = AppColors.getColorIndex(this);
        }

        // Restore prior state
        boolean restoringGetTrackInfo = false;
        // Restoring happens before the playlist is loaded, because restored flags such as
        // showingTrackInfo change the max age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means an info fetch was running when the old instance was destroyed.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState only writes this key while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once instead of waiting for the service to reconnect.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three flags carry the refresh item state and expandability across recreation,
            // so a manager job still running keeps its spinner.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent extras
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the screen does not play the
        // auto-play track a second time.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, meaning no track is chosen for auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or build the playlist
        playFirstPending = false;
        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent; the result still arrives as a broadcast to
        // PlaylistManagerReceiver.
        if (!Audio618692_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager's saved file, while the others are built
            // right here, synchronously, from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618692_track_types, R.array.Audio618692_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS with the
                // load request.
                long maxAge = 24 * 60 * 60 * 1000;
                // When the info dialog is showing or an info fetch is being restored, max age 0 is
                // sent instead of one day.
                if ((showingTrackInfo) || restoringGetTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else
            {
                // Built in place from the files, titles, descriptions and types arrays, with the
                // asset folder that onPrepareDialog and setRingtone later reuse.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio618692/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio618692_track_files, R.array.Audio618692_track_titles, R.array.Audio618692_track_descriptions, R.array.Audio618692_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences first, so a rebuilt playlist
                // keeps the user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is still null on this path, so this only creates the adapter and
                // scrolls; any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored playlistExpandable and refreshActionNeeded values are
            // kept, and they are only computed here for a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio618692_track_types, R.array.Audio618692_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // The spinner is restored only for an expansion; a plain load in progress shows none.
            if (Audio618692_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner ad goes into contentAdLayout; onDelayedAdLoad repeats the call.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // getDefaultDisplay may be null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme, since no swatch
        // exists yet.
        applyThemeColors(-1);
    }

    /**
     * With swatch -1 the colour comes from the toolbar theme attribute, otherwise the swatch is
     * used as given. accentColor starts equal to themeColor and becomes a dimmed form of it when
     * the theme attribute is present; play, pause, prev, next and the texts get themeColor, and
     * the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is missing, so themeColor keeps its current
            // value.
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, toolbarTheme));
            }
        } else {
            themeColor = swatch;
        }
        accentColor = themeColor;
        int accentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0)
        {
            // Dimmed relative to the chosen themeColor, so the shuffle and repeat indicators stand
            // apart from the main buttons.
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, accentTheme), themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the colour only where the icon has opaque pixels, keeping its shape
            // and alpha.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Indicators get accentColor here; applyShuffleIcon and applyRepeatIcon later switch
            // them to themeColor when their mode is active.
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int fabSwatch) {
        // A swatch of -1 leaves the background alone, while the controls are still recoloured from
        // fabSwatch, which falls back to the toolbar theme when it is -1.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(fabSwatch);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        String provider = "Audio";
        return provider.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change made elsewhere applies to the next bind and
        // play request.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together here and unbound together in onStop, so the single pair
        // of flags covers both connections.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action carries the player type ordinal, so the service can pick its player
            // while binding.
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, title, position, track and errors all go to
            // AudioServiceReceiver, which ignores them unless this playlist is the one in the
            // service.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // A LocalBroadcastManager receiver only gets broadcasts sent inside this app process.
            broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }
        if (ringtoneReceiver == null)
        {
            // Ringtone results come back to SetRingtoneReceiver under these two actions.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }
        if (playlistReceiver == null)
        {
            // The loaded, not-loaded, saved, expanded and error actions all go to one
            // PlaylistManagerReceiver, which tells them apart by action.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
        // If the service is not yet connected this shows the disabled, no-track state;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists look at the manager's saved status when the screen comes
        // back.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio618692_PlaylistManager.readStatus(this);
            // EXPANDED starts a fresh expansion and SAVED reloads the saved file with a one-day
            // max age; any other status leaves the current playlist in place.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The top row and player state are stored on every pause, so refreshPlaylistView can
        // scroll back to them later.
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable)
        {
            // The save is skipped while the manager reports a save or an expansion in progress.
            if (!Audio618692_PlaylistManager.isSavingOrExpanding(this))
            {
                // savePlaylistFile hands the current playlist to the manager before starting it.
                savePlaylistFile();
            }
        }
        if (cacheTask != null)
        {
            // The sync task reads this activity's playlist and services in the background, so it
            // is cancelled before those services are unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind still connecting, so a pending connection is unbound too;
        // both flags are reset for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updatePlaybackUi look them up again; a null
        // trackTitleView also makes it take the title from the service.
        trackTitleView = null;
        // A null seekBar also ends the progressUpdater loop, which stops reposting when seekBar is
        // null.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its listener does not call back into a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when non-null; in onCreate the missing key reads back as null, meaning no
        // info fetch to restore.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All six info strings are saved even when the dialog is closed, so reopening it after
        // recreation still has them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * RECYCLER VIEW
     */

    private void expandPlaylist()
    {
        // Publishes an empty playlist with the current modes and folder, then asks the manager to
        // fill it from the four resource arrays and save it to Audio618692_playlist.json.
        // PlaylistManagerReceiver picks up PLAYLIST_EXPANDED and stops the spinner.
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618692_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio618692/playlist_4";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = playlistBuilder.build();
        // The playlist goes to the manager through its static current playlist, not through an
        // intent extra; savePlaylistFile uses the same handoff.
        Audio618692_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618692_track_files);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618692_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618692_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618692_track_types);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618692_playlist.json");
        // With this extra set, the expansion also saves the playlist, which is why the EXPANDED
        // branch of the receiver does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner on the refresh item, or records the request if the menu is not built
        // yet.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Returns quietly if called before onCreate has set up the recycler.
        if (recycler == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // menu builder; later calls only swap the playlist into the same adapter.
        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618692);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs even for a null playlist, so the saved top row is applied as soon as an adapter
        // exists.
        restoreListPosition();
        if (playlist == null)
        {
            return;
        }
        // Auto-play needs the service; if it is missing, onServiceConnected performs the same
        // pending play later.
        if (audioService == null)
        {
            return;
        }

        // Playback only starts when the service is stopped, or paused on a different playlist. For
        // example stopped gives playTrack, paused on this same playlist gives nothing, and playing
        // gives nothing; the flags are cleared in every case.
        if (autoPlayTrack >= 0)
        {
            // Play specific track
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused()) {
                if ((audioService.isStopped()) || (!samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
            }
            // Cleared even when nothing was played, so the request is used at most once.
            autoPlayTrack = -1;
            playFirstPending = false;
        }
        else if (playFirstPending)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused()) {
                if ((audioService.isStopped()) || (!samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        eventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int i)
    {
        // The playlist's current index is set first, so the service receives a playlist already
        // pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is taken from the adapter, so the chosen position must exist there; otherwise
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioitem;
        if (adapter != null) {
            audioitem = adapter.getItem(i);
        } else {
            audioitem = null;
        }
        // Without a service or an item this does nothing at all, not even a message.
        if (audioitem != null && audioService != null) {
            // The service receives this playlist object before the play intent, and TRACK_INDEX
            // names the position to start.
            audioService.setPlaylist(playlist);
            audioService.waitOperation = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio618692.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the view makes updatePlaybackUi below refresh the title from the service.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind; onServiceConnected then
            // updates the UI, so this call returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position goes to the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1065329.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator icon and the preferences,
     * and then shows the message if one is given; null or empty messages show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        applyRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled on SHUFFLE. The service's playlist is reshuffled only if
     * its order now differs from the local one, so when both fields hold the same instance, as
     * after onServiceConnected adopts it, the shuffle is not done twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean newShuffle = true;
                if (playlist != null)
                {
                    // hasSameOrder decides the second shuffle; different order gives a fresh
                    // shuffle of the service's list.
                    if (servicePlaylist.hasSameOrder(playlist))
                    {
                        newShuffle = false;
                    }
                }
                if (newShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        applyShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * readSavedRepeatMode already returns OFF when the key is absent, so the playlist and service
     * fallbacks are reached only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {

        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null)
        {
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            return Playlist.RepeatMode.valueOf(s);
        }
        else
        {
            return null;
        }
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String s = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            return Playlist.ShuffleMode.valueOf(s);
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to 0, and scrolls so
     * that row is shown.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
        {
            return;
        }
        // With no row fully visible, for example in an empty list, row 0 is stored.
        int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topRow == RecyclerView.NO_POSITION)
        {
            topRow = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The top row is saved along with the playlist's player state name and current
                // index.
                editor.putInt("listIndex", topRow);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /*
     * MENUS
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from XML and then trimmed according to the share and refresh flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced into the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for manager playlists. If a spinner was asked for before the menu
        // existed, progressWhenReady is set and the spinner starts now that refreshItem is known.
        if (refreshActionNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked shuffle and repeat entries match the saved
        // modes.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(menuItemId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // OFF matches neither case and keeps the default repeat_mode_off entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(menuItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch (menuitem.getItemId())
        {
            // This entry only shows a long toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so the
                // view can scroll back afterwards.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // The service's track wins when it has one. Its now-playing text is used unless
                // empty or equal to the no_track string, and a stream's URI is appended, so now
                // playing "X" with stream URI "u" gives listening_to("X") followed by " u".
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        if (currentTrack.isStream())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentTrack.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildShareText(audioItem);
                    }
                }
                // With nothing else to share, the text falls back to listening_to with the app
                // name for sourceId.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, this.sourceId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            // These two entries leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries change the mode only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop needs the service in order to name its stop action, but it is reported as
                // handled either way.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio618692.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * True when both exist and the local playlist is the same playlist as the service's; it does
     * not check whether playback is running, so callers pair it with isPlaying or getState.
     */
    private boolean isThisPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null))? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
    {
        // The item id of each entry is the adapter position, and the group id picks the action: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null)
        {
            return;
        }

        // For an invalid position the menu stays empty.
        if (playlist.isValidIndex(adapterPosition))
        {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A missing item keeps the sound and share entries but offers no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // Ringtone is offered only on devices whose telephony check passes.
                boolean hasTelephony = hasTelephony();
                if (hasTelephony)
                {
                    menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the track position from onCreateItemContextMenu. Id -1 is left to super.
        int index = menuitem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuitem);
        }

        // Groups 1 to 3 start the permission chain for a sound, 4 shares, 6 shows info, and 11 to
        // 19 act on playback or the cache for the track at index.
        switch (menuitem.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings permission is needed first; requestWriteSettingsPermission
                    // returns through onActivityResult to ensureStoragePermission.
                    if (canWriteSettings())
                    {
                        // The group id doubles as permissionRequestCode, so 1 later maps to
                        // RingtoneManager.TYPE_RINGTONE.
                        ensureStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                Intent sendIntent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // An item with neither title nor URI gives "", which falls back to the
                            // app name.
                            String s = buildShareText(audioItem);
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, AppColors.getAppName(this, this.sourceId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The share chooser starts only when an intent was built; each failure case
                    // has already shown its own toast.
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // dialog 3 is a progress dialog; its onPrepareDialog reads pendingItem and
                        // starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both just play the chosen track.
            case 14:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds.
                    boolean isManipulable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isManipulable)
                    {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio618692.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isManipulable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isManipulable)
                    {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio618692.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    // Rewind seeks the service to 0 and resets the stored cache position when the
                    // row is the service's current track. For another row only the cache position
                    // is reset, and that needs the bound cache service.
                    boolean stopped = false;
                    boolean isManipulable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isManipulable)
                    {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        }
                        stopped = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        stopped = true;
                    }

                    // The list is redrawn only if a position was actually reset.
                    if (stopped)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Delete uses the bound cache service when present, otherwise a DELETE
                        // intent to AudioCacheService carrying the URI.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play applies only to remote items that are not live streams.
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own id from IdGenerator, so a new request is
                        // not matched with an earlier PendingIntent that has the same intent.
                        int pendingId = IdGenerator.nextId();
                        String title = audioItem.title;
                        // The play intent handed to the cache service holds everything the player
                        // needs, namely track index, player type, playlist id, manager action
                        // prefix and, when present, the title.
                        Intent onReady = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this, AudioService.class);
                        onReady.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", index);
                        onReady.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                        onReady.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);
                        onReady.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX", Audio618692_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            onReady.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file rides inside the play intent
                        // as PLAYLIST_LOAD_INTENT.
                        Intent playlistIntent = Audio618692_PlaylistManager.createLoadIntent(Audio618692.this, "Audio618692_playlist.json");
                        onReady.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio618692.this, IdGenerator.nextId(), playlistIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingId, onReady, 0);
                        // If no PendingIntent is returned, the error toast is shown and no
                        // download is requested.
                        if (pi != null)
                        {
                            if (cacheService != null)
                            {
                                // The download is queued with the PendingIntent, or sent as a
                                // DOWNLOAD intent with AUTOPLAY true when the cache service is not
                                // bound.
                                cacheService.enqueueDownload(audioItem.uri, false, true, pi);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
                    {
                        // Plain download uses the same fallback as above, but with AUTOPLAY false
                        // and no play intent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        // Every handled group returns true; only item id -1 and unknown groups reach super.
        return true;
    }

    private void ensureStoragePermission(int type, int index)
    {
        // Type and index are kept in fields because the rationale dialog, the permission result
        // and the settings screen all answer asynchronously.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the user confirms first; OK requests the permission with
            // permissionRequestCode as request code, so onRequestPermissionsResult maps 1, 2 or 3
            // back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618692.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button clear the pending request.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system dialog is requested directly with the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else
        {
            // Already granted, so the sound is set at once and the pending values are cleared.
            switch (permissionRequestCode)
            {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        // Create and show the dialog
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from ensureStoragePermission; only the first
        // result is checked because one permission is asked for.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including denial and codes handled by super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        // Stored before the dialog so onActivityResult can continue with the same track and type.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system write-settings screen for this app's package;
                            // result code 50 brings control back to onActivityResult.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Declining or dismissing the dialog clears the pending request.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        // Below Android M the permission is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Permissions are granted automatically
            return true;
        }
        else
        {
            // From M on, the user grants this per app in system settings.
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread. The pending fields are
     * cleared at once and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stream)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, so a later showDialog(3) builds a new one.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity.
                    if ((stream != null) && (stream != StreamInfo.empty()))
                    {
                        final String newLine = System.getProperty("line.separator");
                        if (stream.getSongTitle().length() > 0)
                        {
                            // The stream's song title goes under the item title after two line
                            // separators, for example "Title", blank line, "Song".
                            trackInfoTitle = item.title + newLine + newLine + stream.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online when status is not 0, then
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString( (stream.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, stream.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, stream.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, stream.bitrate);
                    }
                    else
                    {
                        // Without stream info only the title is shown, and the empty statistics
                        // text hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so onPrepareDialog hides their
                    // sections for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog built once by onCreateDialog, and
                    // onPrepareDialog fills it from the fields set above.
                    showDialog(2);

                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackUrl(String url) {
        // A null URL is never new, and any non-null URL is new while lastBadUrl is null.
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Dialog 2 is built once, and trackInfoView is kept so onPrepareDialog can fill it on
            // each show.
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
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
            }
            case 3: {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog	dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog; it does
                        // nothing if the fetch has already finished.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 every section shows its heading, line and text when its text is non-empty,
        // and hides all three otherwise.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView txtTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (txtTitle != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        txtTitle.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing or empty title shows the track_has_no_title string.
                        txtTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View txtArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View txtArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView txtArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (txtArtistHeading != null)
                    {
                        txtArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (txtArtistLine != null)
                    {
                        txtArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (txtArtist != null)
                    {
                        txtArtist.setText(trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (txtArtistHeading != null)
                    {
                        txtArtistHeading.setVisibility(View.GONE);
                    }
                    if (txtArtistLine != null)
                    {
                        txtArtistLine.setVisibility(View.GONE);
                    }
                    if (txtArtist != null)
                    {
                        txtArtist.setVisibility(View.GONE);
                    }
                }
                View txtAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View txtAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView txtAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (txtAlbumHeading != null)
                    {
                        txtAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbumLine != null)
                    {
                        txtAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbum != null)
                    {
                        txtAlbum.setText(trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (txtAlbumHeading != null)
                    {
                        txtAlbumHeading.setVisibility(View.GONE);
                    }
                    if (txtAlbumLine != null)
                    {
                        txtAlbumLine.setVisibility(View.GONE);
                    }
                    if (txtAlbum != null)
                    {
                        txtAlbum.setVisibility(View.GONE);
                    }
                }
                View txtYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View txtYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView txtYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (txtYearHeading != null)
                    {
                        txtYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (txtYearLine != null)
                    {
                        txtYearLine.setVisibility(View.VISIBLE);
                    }
                    if (txtYear != null)
                    {
                        txtYear.setText(trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (txtYearHeading != null)
                    {
                        txtYearHeading.setVisibility(View.GONE);
                    }
                    if (txtYearLine != null)
                    {
                        txtYearLine.setVisibility(View.GONE);
                    }
                    if (txtYear != null)
                    {
                        txtYear.setVisibility(View.GONE);
                    }
                }
                View txtShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View txtShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView txtShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (txtShoutcastHeading != null)
                    {
                        txtShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (txtShoutcastLine != null)
                    {
                        txtShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (txtShoutcast != null)
                    {
                        txtShoutcast.setText(trackInfoShoutcast);
                        txtShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (txtShoutcastHeading != null)
                    {
                        txtShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (txtShoutcastLine != null)
                    {
                        txtShoutcastLine.setVisibility(View.GONE);
                    }
                    if (txtShoutcast != null)
                    {
                        txtShoutcast.setVisibility(View.GONE);
                    }
                }
                View txtDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View txtDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView txtDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (txtDescriptionHeading != null)
                    {
                        txtDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (txtDescriptionLine != null)
                    {
                        txtDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (txtDescription != null)
                    {
                        txtDescription.setText(trackInfoDescription);
                        txtDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after layout, when the restored
                            // trackInfoScrollY can be reached.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (txtDescriptionHeading != null)
                    {
                        txtDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (txtDescriptionLine != null)
                    {
                        txtDescriptionLine.setVisibility(View.GONE);
                    }
                    if (txtDescription != null)
                    {
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch is chosen by item kind: a live stream with a new URL runs
            // MetadataTask, one matching lastBadUrl shows the dialog at once with empty stream
            // info, an asset runs AssetInfoTask and anything else runs ArtworkTask.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        String url = audioItem.uri;
                        AudioItemListener itemListener = new AudioItemListener(this, audioItem);
                        MetadataTask task = new MetadataTask(itemListener);
                        pendingTask = task;
                        task.execute(new String[] {url});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    String url = audioItem.uri;

                    pendingItem = audioItem;
                    AudioLoadListener audioLoadListener = new AudioLoadListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(audioLoadListener);
                        pendingTask = assetTask;
                        try {
                            String assetUrl = url;
                            // The asset path is the folder joined with the item URI, for example
                            // "a.mp3" becomes "Audio618692/playlist_4/a.mp3" when there is no
                            // playlist.
                            String folder = playlist != null ? playlist.folder : "Audio618692/playlist_4";
                            if (folder != null && !"".equals(folder)) {
                                assetUrl = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUrl)});
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(audioLoadListener);
                        pendingTask = artworkTask;
                        artworkTask.execute(new String[] {url});
                    }
                }
            } else {
                // With no pending item an error task is posted to the handler.
                if (handler != null) {
                    handler.post(new AudioErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code from requestWriteSettingsPermission; the user may return without
        // granting, so canWriteSettings is checked again.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The chain continues only if the request was not dropped in the meantime.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing manager counts as having telephony, and PHONE_TYPE_NONE does not.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int type = tm.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony when the type is TYPE_RINGTONE; each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if ((!hasTelephony) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist's asset folder and
                            // the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * For example, title "Song", artist "A", no album, year "2001" and a shareable URL give "Song
     * (A, 2001) URL". Without a title only the URL is used. The result is wrapped in
     * listening_to, except "" when there is neither title nor URL.
     */
    private String buildShareText(AudioItem audioItem)
    {
        // A null item gives "", and so does one with no title and an empty URI.
        String text = "";
        if ((audioItem != null))
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                text = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // Parts are joined by ", ", so artist "A" with year "2001" gives " (A, 2001)" and
                // album "B" alone gives " (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is added only for streams; titled local files are shared without it.
                if (audioItem.isStream())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, whether or not the item is a stream.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty result is always wrapped in the listening_to string.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /*
     * BUTTON CLICK LISTENERS
     */

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist, with the player type.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio618692.this, audioService.getClass());
                    int pendingTrack = (playlist != null)? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", pendingTrack);
                    serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio618692.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio618692.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isThisPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio618692.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio618692.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance mode for a user-requested move.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // message at each step.
                switch (mode) {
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
    }

    /*
     * ANIMATIONS
     */

    private void startRefreshAnimation()
    {
        // Puts the progress layout in the refresh item's place. Before the menu exists the request
        // is kept in progressWhenReady, which onCreateOptionsMenu honours.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Restores the normal icon and drops any request still waiting for the menu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /*
     * PLAYBACK UI
     */

    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live values are shown only while the service holds this playlist; otherwise the
            // controls go to the disabled, zeroed, no-track state.
            if ((audioService != null) && isThisPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    final int duration = audioService.getDuration();
                    // The bar's range is the service's duration, and positions from the service
                    // use the same units.
                    seekBar.setMax(duration);
                    // The title is replaced only when the view was reset, no title was set, or it
                    // still shows the no_track string, so a title from a service broadcast stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the bar and label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Total track duration
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which reposts itself only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek the service, and only when it holds this playlist;
                        // progress set by code does not feed back into the player.
                        if ((fromUser) && (audioService != null)) {
                            if (isThisPlaylistPlaying())
                                audioService.seekTo(progress);
                            // Update current time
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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no-track title also resets statusText, so later updates replace it.
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Asks the manager to load Audio618692_playlist.json if it is not older than maxAge.
        // PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.action.LOAD", null, Audio618692.this, Audio618692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618692_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.action.SAVE", null, Audio618692.this, Audio618692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618692_playlist.json");
        // The playlist is handed over through the static field before the SAVE service starts.
        Audio618692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist, and play in every other case, so
        // exactly one of the two is visible when both exist.
        boolean isThisPlaylistPlaying = isPlaying && isThisPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps the current drawable and tints it themeColor; any other mode resets
            // the shuffle icon and uses accentColor.
            switch (mode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void applyRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon in themeColor;
            // OFF shows the repeat icon in accentColor.
            switch (mode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * SIMPLE UI HELPERS
     */

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached; setCurrentTime works the same way.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later no_track
        // checks still see the latest title.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTimeBlink() {
        // Stops the blinker and leaves the time label visible; it does nothing until
        // currentTimeView has been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cached file for the given path exists on disk
    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise it
        // checks the file at the service's path for that name.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Expects the field playlist to already hold newPlaylist, as both receiver branches assign
        // it first, so the equality check compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // When the service holds a different playlist, this returns without giving it
                    // the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int newCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept unless it is -1 or points at an item
                    // other than the service's current item. In that case the track is looked up
                    // in the new list by item, then by URI, and -1 if not found.
                    if ((newCurrentTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newCurrentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newCurrentTrackIndex == -1) {
                                newCurrentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.waitOperation = 0;
        }
    }

    /*
     * HANDLERS
     */

    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each run flips timeBlinkVisible, so repeated runs make the current time label blink.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    /**
     * Updates the bar and label from the service position every 1000 ms while playing; the loop
     * ends when playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the LocalBinder's reference; the code below checks
            // it for null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed as soon as the service is known, before the playlists are
            // reconciled.
            updatePlaybackUi();

            if (audioService != null)
            {
                // A paused track of this playlist starts the time label blinking.
                if ((isThisPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty copy of this playlist, its instance
                    // is adopted so both share one object. If its playlist is null or empty it
                    // receives ours, and a different non-empty playlist is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter audioItemAdapter = (PlaylistAdapter)recycler.getAdapter();
                            if (audioItemAdapter != null)
                            {
                                audioItemAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                    }

                    // Pending auto-play runs here when the playlist was ready before the service
                    // connected.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    }
                    else if (playFirstPending)
                    {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // The indicators are updated from the saved modes once the service is connected.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }


    };
    /**
     * Once connected, sets the shared cache file first, then merges this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is set before this screen's own file is merged into it.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio618692_cache.dat");
            // A new sync task starts on each connection and compares cache records with this
            // playlist.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio618692.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }

    };

    /**
     * Runs in the background over the activity's playlist, reconciling each cached record with the
     * real file and with current playback. It returns whether any record changed, and
     * onPostExecute then redraws the list on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618692 activity;

        @Override
        protected final void onPostExecute(
                Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn if the task was cancelled, nothing changed or the recycler is
            // gone.
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(
                Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Read once before the loop, so a settings change during the pass is not seen
                // until the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used, so items here
                    // are compared against an empty item.
                    AudioItem currentItem = samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so onStop can end the pass
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.isCached(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A record marked cached is unflagged if caching is turned off or
                                // its file is gone; for example, with caching disabled every
                                // flagged record is unflagged.
                                if (cacheItem.cached)
                                {
                                    boolean fileUsable = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileUsable)
                                    {
                                        activity.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED record that is not flagged becomes flagged if
                                    // its file can be used, or goes back to NONE; changed is set
                                    // either way.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileUsable = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                        if (fileUsable)
                                        {
                                            activity.cacheService.setFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED remote items that are not live
                                // streams are downloaded.
                                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isRemote()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on any record that is not
                                    // the service's current item is reset to STOPPED.
                                    if (((!samePlaylist) || (!isCurrentItem)))
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED to match the
                            // service, whether or not it has a cache record.
                            if ((samePlaylist) && (isCurrentItem))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the flag and DOWNLOADED checks run; playback marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.cacheService.isCached(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    boolean fileUsable = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileUsable)
                                    {
                                        activity.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileUsable = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                        if (fileUsable)
                                        {
                                            activity.cacheService.setFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return changed;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are adopted with the
     * saved modes, synced with the service and shown; a failed load starts an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes: true when the service has no
                // playlist or the same one as the old field, false when there is no service.
                boolean samePlaylist = true;
                if (audioService == null)
                {
                    samePlaylist = false;
                }
                else if ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                // The saved modes are read before the swap and applied to the playlist from the
                // manager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio618692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view refresh, so refreshPlaylistView's
                    // auto-play sees the reconciled state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved back here; an expansion already saves
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    // The service that held this playlist gets the new instance, even after
                    // syncServicePlaylist.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && (isThisPlaylistPlaying()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is built again from resources through
                // the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = true;
                if (audioService == null)
                {
                    samePlaylist = false;
                }
                else if ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio618692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                }
                // The spinner stops even if the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618692.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner, since only expansions
                            // start it.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls; all of them are ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isThisPlaylistPlaying = isThisPlaylistPlaying();
            if (!isThisPlaylistPlaying)
            {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    case Stopped:
                        // Stopped zeroes the bar and time, shows play, stops blinking and empties
                        // the title unless it already shows no_track.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing does a full updatePlaybackUi, which also restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text with the pause button
                        // already visible and the time at zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        // Update current time
                        setCurrentTime("0:00");
                        break;
                }

                // The list is redrawn after every state change so the row marks follow playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is applied only while a seek bar is known; onStop clears it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title shows
                // something else, the text is emptied instead, matching the Stopped case above.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
                // A player error message replaces the title; a missing message leaves it
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
