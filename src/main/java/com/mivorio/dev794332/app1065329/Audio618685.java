/*
 * Shows a list of audio tracks in a RecyclerView with playback controls, and drives playback
 * through a bound AudioService, with an AudioCacheService for downloads. onStart binds both
 * services and registers local broadcast receivers for playback state, playlist-manager results
 * and ringtone results. onStop saves, cancels the cache sync, unbinds and unregisters. The list is
 * built from resource arrays or, when expandable, loaded or expanded by
 * Audio618685_PlaylistManager and picked up from its static current playlist when a broadcast
 * arrives. The fields playlist, audioService and audioCacheService are shared by the click
 * handlers, receivers, dialogs and the background CacheSyncTask.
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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the control buttons, and as the row-click and
 * row-context-menu callback for PlaylistAdapter, which is why updateAdapter passes this activity
 * to the adapter three times.
 */
public class Audio618685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {

    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACKINFO puts up a progress dialog
     * whose preparation in onPrepareDialog starts the info fetch, and showTrackInfo later replaces
     * it with DIALOG_TRACKINFO.
     */
    static final int DIALOG_TRACKINFO = 2, DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker= new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * When true the options menu keeps its refresh item. It is set for expandable playlists and
     * carried across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * startPlaybackPending asks for row 0 to start once both the playlist and the service exist;
     * onCreate clears it, and updateAdapter or onServiceConnected consume it. retainingInstance is
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean startPlaybackPending, retainingInstance;
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound. This way
     * onStart never binds twice while a connection is still pending, and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from PodcastPreferences on every onStart. Its ordinal, not the enum itself, travels in
     * the PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean showDefaults = true;
    private ImageButton playButton, pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and several paths compare it with the no_track string to tell a placeholder title
     * from a real one.
     */
    private String statusText;
    /**
     * pendingType and pendingPosition hold the APPLY_* group and row while a permission dialog or
     * the settings screen is open; -1 means nothing is pending. autoPlayTrack is the row from the
     * AutoPlayTrack extra, -1 when absent, and goes back to -1 once used.
     */
    private int pendingType = -1, pendingPosition = -1, autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeCurrent, timeTotal, trackTitle;
    /**
     * Set when the refresh spinner is requested before the menu item exists, so that
     * onCreateOptionsMenu starts it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate both the context-menu entries and the handlers that act on them. Turning
     * one off removes the entry and also ignores a selection that still carries its group.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * Decides whether the list comes from the playlist manager (load, expand, and save to
     * Audio618685_playlist.json) or is built directly from resource arrays.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Last swatch other than -1 from onToolbarSwatchReady, used as the background of the controls.
     */
    private int swatchColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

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
        return getString(R.string.Audio618685_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this local manager, so only
        // broadcasts sent inside the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618685_activity_title);

        // The controls layout is inflated into its stub on creation. With View.NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout. If inflation yields no
        // view, the stub is hidden instead.
        ViewStub music_include= (ViewStub) findViewById(R.id.music_controls);
        if (music_include!=null) {
            music_include.setLayoutResource(R.layout.music_controls);
            music_include.setInflatedId(View.NO_ID);
            View view = music_include.inflate();
            if (view == null) {
                music_include.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible swaps their visibility on
        // every state change. Both places look them up only while the field is still null.
        if (playButton ==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton !=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton ==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton !=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton= (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton= (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton!=null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used here without a null check, so audio_main must contain
        // R.id.recycler; later handlers also call recyclerView.getAdapter() directly.
        recyclerView= (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a scheme not yet chosen. The index is later used to pick the app name for share
        // text.
        if (colorScheme == -1) {
            colorScheme = AppColors.getColorIndex(this);
        }

        // true when a track info dialog was showing or being prepared
        boolean restoreTrackInfo;
        // Keys here mirror onSaveInstanceState. A saved GettingTrackInfo item means a fetch was
        // running, so restoreTrackInfo becomes true even when the info dialog itself was not
        // showing. The playlist load below then uses a zero age limit.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back through setTrackTitle fills the title view before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start, so a rotation does not replay the requested
        // track a second time.
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When isLoadingOrExpanding reports true, nothing is loaded or built here. playlist stays null until
        // a PlaylistManagerReceiver broadcast supplies one.
        if (!Audio618685_PlaylistManager.isLoadingOrExpanding(this)) {

            // expandable playlists are loaded from the saved file, others are built from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618685_track_types, R.array.Audio618685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is being restored the load passes 0; otherwise it
                // passes 24 hours, that is 24 × 3,600,000 = 86,400,000 ms. The value travels as
                // the MAX_AGE_MILLISECS extra.
                long maxAge = restoreTrackInfo ? 0L : 24* DateUtils.HOUR_IN_MILLIS;
                loadPlaylistFromDisk(maxAge);
            } else {
                //load from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is used by expandPlaylist and as the asset-path fallback
                // in onPrepareDialog, and the playlist's folder is passed to SetRingtoneService,
                // so these must stay in step.
                builder.folder = "Audio618685/playlist_1";
                builder = builder.addTracks(this, R.array.Audio618685_track_files, R.array.Audio618685_track_titles, R.array.Audio618685_track_descriptions, R.array.Audio618685_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved preferences win over defaults, so a list rebuilt from resources keeps the
                // shuffle and repeat the user chose last time.
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // If the service is already bound, this may also start a pending auto-play track.
                updateAdapter();
            }
        }
        else {
            // When the manager is busy, a fresh start still works out whether the list is
            // expandable, so that the refresh item appears. After recreation the saved flags are
            // kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio618685_track_types, R.array.Audio618685_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. If the menu is not built yet,
            // startRefreshAnimation just records the request.
            if (Audio618685_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            displayRotation =display.getRotation();
        }

        // Color.WHITE selects the theme branch of applyToolbarColors, so the controls take the
        // toolbar theme's control color.
        applyToolbarColors(Color.WHITE);
    }

    /** Sets the text and icon colors of the play/pause buttons, track title, and time text
     * @param defaultColor The color to use, or -1 to take it from the toolbar theme */
    private void applyToolbarColors(int defaultColor) {

        // Color.WHITE means take the color from the toolbar theme; any other value is used as
        // given. When the theme has no toolbar_theme attribute, activeColor keeps whatever it held
        // before, which is its field default on first use.
        if (defaultColor==Color.WHITE) {
            int type = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (type != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, type));
            }
        }
        else {
            activeColor = defaultColor;
        }

        // inactiveColor starts equal to activeColor and is dimmed only when the theme attribute
        // resolves. Shuffle and repeat indicators start with it, and updateShuffleIcon and
        // updateRepeatIcon later switch them by mode.
        inactiveColor = activeColor;
        int type = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (type != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, type), activeColor);
        }


        ImageView play = (ImageView) findViewById(R.id.play);
        if (play!=null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause= (ImageView) findViewById(R.id.pause);
        if (pause!=null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView!=null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView!=null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prev= (ImageView) findViewById(R.id.prev);
        if (prev !=null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next= (ImageView) findViewById(R.id.next);
        if (next !=null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator!=null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator= (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator!=null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView!=null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {

        // -1 means no swatch. The controls keep their background, but their colors are still
        // applied from defaultColor.
        if (swatchColor!=-1) {
            this.swatchColor= swatchColor;

            LinearLayout controls= (LinearLayout) findViewById(R.id.music_controls);
            if (controls!=null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(defaultColor);
    }

    /**
     * Package-visible, and -1 until onCreate fills it from AppColors.
     */
    int colorScheme=-1;
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reading the type on each start lets a changed preference reach the service on the next
        // bind.
        playerType = PodcastPreferences.getPlayerType(Audio618685.this);

        // Both services are bound together here and unbound together in onStop. The audio intent
        // carries the START action and the player type's ordinal.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, Audio618685.this, AudioService.class);
            service.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so one start/stop cycle never registers a receiver twice.
        if (audioServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, audioService is null, so this shows the idle state: seek
        // bar disabled, 0:00 times and the no_track title.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart, and the manager's stored status picks
        // the step. EXPANDED re-expands from resources, SAVED reloads the file with a one-day
        // limit, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio618685_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                loadPlaylistFromDisk(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onPause() {
        super.onPause();

        // The row position is written on every pause, so restoreListIndex can scroll back after
        // recreation or when a new list arrives.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on stop unless the manager is already saving or expanding, so no save
        // is started while one of those is still running.
        if (playlistExpandable && !Audio618685_PlaylistManager.isSavingOrExpanding(Audio618685.this)) {
            savePlaylistToDisk();
        }

        // Cancelling the sync task ends its per-track loop and makes onPostExecute skip the list
        // refresh.
        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        // Both connections are released together, and resetting the flags lets the next onStart
        // bind again. cacheBound is changed only by the cache connection callbacks.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver= null;
        }
        if (setRingtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver= null;
        }
        if (playlistManagerReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again. Until then progressRunnable finds seekBar null and does not reschedule itself.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled and its item dropped before the activity goes away.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        trackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending. onCreate treats its presence as a
        // track-info dialog to bring back.
        if (trackItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView= trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expansion first puts a playlist built without tracks, carrying the folder, modes and owner,
     * into the manager's static slot. It then sends the resource array ids and the file name. The
     * result comes back through a PLAYLIST_EXPANDED broadcast and getCurrentPlaylist, and
     * SAVE_AFTER_EXPANDING is sent as true.
     */
    private void expandPlaylist() {
        Intent intent= new Intent("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618685_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio618685/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio618685_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Audio618685_track_files;
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618685_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618685_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618685_track_types);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618685_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only handed the new list. restoreListIndex then
     * scrolls to the row saved by saveListState.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter()==null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618685);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // Pending playback needs both a playlist and a bound service. If either is missing, the
        // request stays for a later call here or for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list.
                // A service paused on this same list stays paused, but the request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (!startPlaybackPending) {
                return;
            } else {
                // A pending start plays the first row under the same service-state rule as the
                // auto-play track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first. Then, when the adapter has an item at the row and the
     * service is bound, it hands the whole list to the service and sends its play action with the
     * row as TRACK_INDEX. Without a service or an item, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist!=null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter!=null) ? adapter.getItem(position) : null;
        if (audioItem !=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            // waitOperation is cleared and auto-resume switched off before each play, pause, stop
            // or restart command issued from this activity.
            audioService.waitOperation = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio618685.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference lets the next updatePlaybackUi replace the title with
            // the service's now-playing text.
            trackTitle = null;

            // If the connection is gone, binding again with the play intent brings the UI up to
            // date in onServiceConnected; otherwise it is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * This file holds REPEAT_MODE and PLAYLIST_MODE and is separate from the getPreferences file
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1065329.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, then commits it as REPEAT_MODE
     * so that getEffectiveRepeatMode returns it later; commit writes synchronously. Menu
     * selections pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService!=null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist!=null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);


        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Only SHUFFLE reorders the local list here; SEQUENTIAL just sets the mode field. The mode is
     * then copied onto the service's list and committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist!=null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =(audioService!=null) ? audioService.getPlaylist() : null;
        if (servicePlaylist!=null) {
            servicePlaylist.shuffleMode = newMode;
            // The service list is reshuffled only when it does not hold the same tracks as the
            // local list, or when there is no local list. When both fields point at one shared
            // object, the shuffle above has already reordered it.
            boolean needShuffle = newMode == Playlist.ShuffleMode.SHUFFLE && ((playlist!=null) ? !servicePlaylist.hasSameOrder(playlist) : true);
            if (needShuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
     * below are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode==null) {
            if (playlist!=null) {
                mode = playlist.repeatMode;
            }
            else if (audioService!=null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same order as the repeat lookup: saved preference, then playlist, then service,
     * then SEQUENTIAL. The saved lookup already defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode==null) {
            if (playlist!=null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService!=null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name.
     * setRepeatMode only ever writes name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity-private preferences from getPreferences, separate from getPrefs, and
     * scrolls to row 0 when nothing is saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs= getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. The
     * playlist's player state and current index go into the same commit.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = position==-1 ? 0 : position;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The share item is forced into the toolbar with its own icon, or removed entirely.
     * refreshItem is kept only when the refresh action is needed, so the spinner can be attached
     * to it, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the effective modes each time the menu opens. OFF has no
     * case in the switch, so it keeps the repeat_mode_off default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle!=null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu!=null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem!=null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat!=null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu!=null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item!=null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, because updateAdapter scrolls back to the saved
            // row when the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // With a current track in the service, the text is listening_to around the now-playing
            // title, unless that title is the no_track placeholder, and a remote item adds a space
            // and its URI. For example, title "Song" and URI u give listening_to("Song") + " " +
            // u. Otherwise the local current item is described, and an empty result falls back to
            // the app name.
            case R.id.share:
                String text= "";
                if (audioService!=null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length()==0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, colorScheme));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService!=null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio618685.this, audioService.getClass()));
                }
                handled=true;
                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected still runs
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a local playlist. Without one the selection is left to super and
            // the mode does not change.
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service is bound and its playlist counts as the same list as the local one. The
     * controls use this to choose between commanding the service and only moving the local index.
     */
    private boolean isPlaybackActive() {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // context menu groups
    private static final int
            APPLY_RINGTONE = 1,
            APPLY_NOTIFICATION = 2,
            APPLY_ALARM = 3,
            SHARE = 4,
            TRACK_INFO = 6,
            PLAY = 11,
            DOWNLOAD = 12,
            CANCEL_DOWNLOAD = 13,
            SET_CURRENT_TRACK = 14,
            SELECT_TRACK = 15,
            PAUSE_TRACK = 16,
            STOP_TRACK = 17,
            RESTART_TRACK = 18,
            DELETE_CACHED_AUDIO = 19;

    /**
     * Builds the row menu only for a valid index. Each entry's group is the action and its item id
     * is the row, which onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist!=null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(APPLY_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(APPLY_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(APPLY_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item ids carry the row index, so -1 goes straight to super. The three APPLY_* groups check
     * WRITE_SETTINGS first. If it is already allowed they go on to the storage permission;
     * otherwise the settings screen is opened, and onActivityResult resumes with the pending
     * values.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case APPLY_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(APPLY_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(APPLY_RINGTONE, index);
                        }
                    }
                    break;

                case APPLY_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(APPLY_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(APPLY_NOTIFICATION, index);
                        }
                    }
                    break;

                case APPLY_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(APPLY_ALARM, index);
                        }
                        else {
                            requestWriteSettings(APPLY_ALARM, index);
                        }
                    }
                    break;

                // Both groups simply start the row.
                case SET_CURRENT_TRACK:
                case SELECT_TRACK:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The item is stored before showDialog because onPrepareDialog reads trackItem to
                // decide which fetch to start.
                case TRACK_INFO:
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem!=null) {
                            trackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;

                // Only remote, non-live items qualify. The play intent names the row, player type,
                // playlist id and manager action prefix, and carries a PendingIntent that reloads
                // the saved playlist file. The whole intent is then given to the cache service as
                // the autoplay intent for the download.
                case PLAY:
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // apart. PendingIntents whose intents differ only in extras and share
                            // a code would otherwise match one another.
                            int requestCode = IdGenerator.nextId();
                            String title= audioItem.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX", Audio618685_PlaylistManager.getActionPrefix());
                            if (title!=null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", title);
                            }

                            Intent loadIntent= Audio618685_PlaylistManager.createLoadIntent(this, "Audio618685_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // With flags 0 the PendingIntent is created or reused; a null result
                            // is reported with a toast.
                            PendingIntent intent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (intent != null) {
                                // The bound cache service takes the request directly. Without the
                                // binding, the same download is sent as a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", intent);
                                    startService(service);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same filter as PLAY, but the download is started without any autoplay intent.
                case DOWNLOAD:
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&  audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CANCEL_DOWNLOAD:
                    if (playlist!=null && audioCacheService!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem!=null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Pause and stop act only on the row that is current in the list the service is
                // playing. Other rows are ignored.
                case PAUSE_TRACK:
                    if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio618685.this, audioService.getClass()));
                    }
                    break;

                case STOP_TRACK:
                    if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio618685.this, audioService.getClass()));
                    }
                    break;

                // On the row the service is playing, the player seeks to 0 and the cached position
                // is reset. On any other row only the cached position is reset, which needs the
                // cache service. The list is redrawn only when something was reset.
                case RESTART_TRACK:
                    if (audioService!=null && playlist!=null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.waitOperation = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService!=null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService!=null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes to the bound cache service, or as a DELETE intent when it is not
                // bound.
                case DELETE_CACHED_AUDIO:
                    if (playlist!=null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem!=null) {
                            if (audioCacheService!=null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent service = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;

                // Shares one row through describeItem, with the app name as fallback text. A
                // missing row or playlist is reported with a toast instead.
                case SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist!=null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, colorScheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Second step of applying a sound. The pending values are set first because the permission
     * callbacks read them. Without WRITE_EXTERNAL_STORAGE, the request code is the APPLY_* value,
     * 1 to 3, so onRequestPermissionsResult can map it back. With the permission, the sound is
     * applied at once and the pending values are cleared.
     */
    private void requestWritePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the system asks for one, for example after an earlier
            // denial. OK then issues the same request with pendingType as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio618685.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    // Cancel, or any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case APPLY_RINGTONE:
                    applySound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case APPLY_NOTIFICATION:
                    applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case APPLY_ALARM:
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing with Back reaches
     * the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A grant applies the pending row with the sound type named by the request code. An empty
     * grantResults, as for an interrupted request, counts as a denial. The pending values are
     * cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case APPLY_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case APPLY_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case APPLY_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Opens the system write-settings screen for this package with REQUEST_WRITE_SETTINGS. The
     * outcome is checked again in onActivityResult rather than taken from resultCode.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, this method reports true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        } else {
            hasWriteSettings = true;
        }
        return hasWriteSettings;
    }

    /**
     * Text pieces of the info dialog, kept in fields so that onSaveInstanceState can store them
     * and onPrepareDialog can rebuild the dialog after recreation. trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Non-null while a fetch for the info dialog is pending. onSaveInstanceState stores it, and
     * showTrackInfo or a cancel clears it.
     */
    AudioItem trackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;

    /**
     * URI stored under LastBad7Html and compared by isNewHtml; a live stream with this URI skips
     * the metadata fetch. volatile makes a write from any thread visible to the UI thread that
     * reads it.
     */
    volatile String lastBadHtml;

    /**
     * Called after either the stream info (if it's a stream) or metadata (non-stream)
     * is retrieved. Prepares and displays the dialog
     * @param item         The AudioItem being displayed
     * @param streamInfo    The previously-retrieved StreamInfo instance, or null (or an empty instance) if not a stream
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared first so that a state save after this point no longer stores a pending fetch.
        trackInfoTask =null;
        trackItem = null;

        // The handler was created on the UI thread along with the activity. Posting to it lets
        // fetch listeners call this method from another thread while the dialogs are still handled
        // on the UI thread.
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(DIALOG_GETTING_TRACKINFO) builds a new one.
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    // The test uses != against StreamInfo.empty(), so only that exact returned
                    // instance counts as "no stream info". Any other instance takes the stream
                    // branch, and its getSongTitle() must not be null.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Example: item "Radio" and song "Tune" give "Radio", two line breaks,
                        // then "Tune"; an empty song title leaves just "Radio".
                        String lineBreak = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status value shows the online status.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty here, so onPrepareDialog hides those
                    // sections; only the title, stream status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI and for a URI equal to lastBadHtml. With lastBadHtml null,
     * every non-null URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri!=null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info view is kept
     * in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, /*root=*/null);
                dialog= new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not bring back a closed dialog.
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo=false;
                            }
                        })
                        .create();

                break;

            // Cancelling the progress dialog cancels the running task and forgets its item, so
            // nothing is restored for it later. With no task, the cancel does nothing further.
            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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
     * Runs on every showDialog. For the info dialog, each section follows one rule: a non-empty
     * value shows heading, divider and text, while null or empty hides all three. The title
     * instead falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView!=null) {
                    TextView titleText= (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText!=null) {
                        if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading= trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine= trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText= (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                        if (artistHeading!=null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine!=null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText!=null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading!=null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine!=null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText!=null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading= trackInfoView.findViewById(R.id.album_heading);
                    View albumLine= trackInfoView.findViewById(R.id.album_line);
                    TextView albumText= (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                        if (albumHeading!=null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine!=null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText!=null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading!=null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine!=null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText!=null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading= trackInfoView.findViewById(R.id.year_heading);
                    View yearLine= trackInfoView.findViewById(R.id.year_line);
                    TextView yearText= (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear!=null && trackInfoYear.length()>0) {
                        if (yearHeading!=null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine!=null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText!=null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading!=null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine!=null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText!=null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading= trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine= trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                        if (shoutcastHeading!=null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine!=null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText!=null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading!=null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine!=null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText!=null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading= trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine= trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText= (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                        if (descriptionHeading!=null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine!=null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText!=null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll position is restored only when there is a description.
                            // The scroll is posted so the ScrollView has laid out the new text
                            // first; ScrollView clamps scrollTo to its content, which has no
                            // height before layout.
                            final ScrollView scrollView= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else {
                        if (descriptionHeading!=null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine!=null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText!=null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch for the pending item. A live stream with a new URI gets a
            // MetadataTask, and a live stream matching lastBadHtml is shown at once with
            // StreamInfo.empty(). An asset gets an AssetInfoTask on its file descriptor, and any
            // other item gets an ArtworkTask on its URI.
            case DIALOG_GETTING_TRACKINFO:
                AudioItem item = trackItem;
                if (item!=null) {
                    // item.type must be non-null here.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackItem = item;
                            AudioDownloadListener downloadListener = new AudioDownloadListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(downloadListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {

                        trackItem = item;
                        AudioTrackInfoListener trackInfoListener = new AudioTrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask= assetInfoTask;
                            try {
                                String path= item.uri;
                                // A folder prefixes the asset path; for example folder "music"
                                // and uri "a.mp3" open "music/a.mp3". A dialog restored before the
                                // playlist has loaded takes the folder the playlist is built with.
                                String playlistFolder= playlist!=null ? playlist.folder : "Audio618685/playlist_1";
                                if (playlistFolder!=null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + path;
                                }
                                // AssetManager.openFd throws for assets stored compressed in the
                                // package, so such tracks are shown without their tags below.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask=null;
                                trackItem=null;
                                if (handler!=null) {
                                    handler.post(new AudioTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            ArtworkTask artworkTask = new ArtworkTask(trackInfoListener);
                            trackInfoTask= artworkTask;
                            artworkTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler!=null) {
                        handler.post(new AudioTrackInfoErrorRunnable(this));
                    }

                }
                break;
        }
    }

    /**
     * Returning from the settings screen, the permission is checked again rather than trusting
     * resultCode. If it is now granted and a row is pending, the storage-permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType!=-1 && pendingPosition!=-1) {
                        requestWritePermission(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device without a TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on
     * devices without a cellular radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager==null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void applySound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent soundIntent = new Intent(this, SetRingtoneService.class);
                        soundIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", item);
                        soundIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(soundIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
     * Callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items add a space and
     * the URI, an item without a title uses the URI alone, and the result is wrapped in
     * listening_to, except "" when there is neither title nor URI.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist, the parentheses start with the album or the year. Album "B"
                // and year "2001" give "Song (B, 2001)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Play hands the local list to the service and starts its current index, or 0 without a
     * playlist, with the player type. Unlike playTrack, it leaves the auto-resume setting as it
     * is.
     */
    @Override
    public void onClick(View v) {
        if (v!=null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio618685.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", (playlist!=null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService!=null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio618685.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService!=null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio618685.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, with no playback
                // started.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio618685.this, audioService.getClass()));
                } else if (playlist!=null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio618685.this, audioService.getClass()));
                } else if (playlist!=null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode==Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode= getEffectiveRepeatMode();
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

    /**
     * Null while the menu is not built or the refresh item has been removed.
     */
    private MenuItem refreshItem;

    /**
     * Attaching the refresh_progress layout as the item's action view shows the spinner in place
     * of the icon.
     */
    private void startRefreshAnimation() {
        if (refreshItem!=null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // the menu isn't ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the icon. The pending-start flag is dropped too, so the
     * spinner does not come back when the menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshItem!=null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and shows either the live state of the service or the
     * idle state. When the service plays this list, the bar's max is the duration, and position
     * and times come from the service, with -1 shown as 0:00. While playing, progressRunnable is
     * scheduled one second later.
     */
    void updatePlaybackUi() {

        seekBar= (SeekBar) findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService!=null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view reference was dropped, or when
                    // statusText is null or no_track. This way an error text set by a receiver is
                    // not overwritten by a plain refresh.
                    if (trackTitle==null || (statusText==null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition !=-1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration= audioService.getDuration();
                    if (totalDuration!=-1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service plays this list, but the current-time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        if (fromUser && audioService!=null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled, times and title are reset, blinking stops and
                // the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list from resources instead.
     */
    private void loadPlaylistFromDisk(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.action.LOAD", null, this, Audio618685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618685_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static current playlist.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.action.SAVE", null, this, Audio618685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618685_playlist.json");
        Audio618685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when visible is true and the service
     * plays this list, play otherwise.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean isActive = visible && isPlaybackActive();

        if (playButton ==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton !=null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton ==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton !=null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its current drawable. SEQUENTIAL and any other
     * mode restore the shuffle drawable in the dimmed color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator= (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator !=null) {
            switch (shuffleMode) {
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
     * ONE_TRACK switches to the repeat-one drawable. OFF and unknown modes use the plain drawable
     * dimmed, and ALL_TRACKS uses the plain drawable tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator= (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator !=null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused, so quick taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message!=null && message.length()>0) {
            if (toast==null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily. Unlike the title and seek bar, the time views are not cleared in onStop.
     */
    private void setTotalTime(String message) {
        if (timeTotal==null) {
            timeTotal= (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal!=null) {
            timeTotal.setText(message);
        }
    }

    private void setCurrentTime(String message) {
        if (timeCurrent==null) {
            timeCurrent= (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent!=null) {
            timeCurrent.setText(message);
        }
    }


    /**
     * statusText is set even if the view cannot be found, so the text is still saved and restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitle==null) {
            trackTitle= (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle!=null) {
            trackTitle.setText(message);
        }
    }


    /**
     * True while the info dialog is open or about to open; saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Request code for the write-settings screen, matched in onActivityResult. Permission requests
     * use the APPLY_* codes instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int displayRotation= -1;

    /**
     * Tints used until applyToolbarColors runs, and kept when the theme has no toolbar_theme
     * attribute.
     */
    private int activeColor= 0xdfffffff, inactiveColor= 0xdfffffff;

    private Toast toast=null;

    /**
     * Phase of the blink: each tick shows the current time when true, hides it when false, then
     * flips the phase.
     */
    private boolean blinkOn=false;
    /**
     * Created during construction, so it posts to the main thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to reach the UI.
     */
    private final Handler handler= new Handler();

    /**
     * Ticks do nothing until timeCurrent has been looked up by setCurrentTime; the tick timing
     * belongs to BlinkController.
     */
    private BlinkController blinkController= new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Blinking stops once the time view has been looked up, and the view is left visible.
     */
    private void stopBlink() {
        if (blinkController!=null && timeCurrent!=null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads the service position once per second while playback runs. It stops rescheduling once
     * playback stops or seekBar is cleared. A -1 position goes to setProgress, which clamps it to
     * 0, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Checks whether the cached file for the given path is present on disk */
    private boolean cachedFileExists(String filePath) {
        // Returns false without a bound cache service, or for a null or empty path. Otherwise the
        // cache service maps the name to a path, and whether that file exists decides the result.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /** Hands the playlist to the audio service, keeping the service's current track and state when it plays the same list */
    private void applyPlaylist(Playlist newPlaylist) {
        // Both receivers assign playlist = newPlaylist before calling, so isEqualTo compares the
        // service's list with the incoming one. When they are equal, no index repair is needed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with another list keeps it, and the new list is not handed
                    // over at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its row holds the service's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item and then by URI. For example, index 4 whose row no longer matches, with
                    // the item now at row 6, moves the new list to 6. A miss gives -1, and the new
                    // list keeps its index.
                    int index = servicePlaylist.getCurrentIndex();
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
                // Whenever the service had a list, the new list takes over the service's playback
                // state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.waitOperation = 0;
        }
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

    /**
     * Connection for AudioService. The binder is a LocalBinder whose serviceReference yields the
     * service instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();

            // The flag and the UI are updated first, so the checks below see the bound service.
            serviceBound = true;
            updatePlaybackUi();

            // A paused service on this list starts the blinking that updatePlaybackUi stopped.
            if (audioService!=null && isPlaybackActive() && audioService.getState()==AudioService.PlaybackState.Paused) {
                if (blinkController!=null) {
                    blinkController.start();
                }
            }

            // A service with no list, or an empty one, receives the local list. When both hold the
            // same list, the activity adopts the service's instance, so changes such as shuffling
            // act on one shared object and the adapter shows it.
            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist= audioService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation=0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist= servicePlaylist;
                    audioService.waitOperation=0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter!=null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Here a pending track plays regardless of the service's state, unlike the state
                // check in updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }


            }

            // Icons are refreshed after the connection because the effective modes can fall back
            // to the service's values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };



    /**
     * Connection for AudioCacheService. It sets the cache file name, calls loadAndMerge with this
     * activity's cache file, then starts a new CacheSyncTask to reconcile cache entries with the
     * current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService= (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound=true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio618685_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio618685.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound=false;
            cacheApi = null;
        }
    };

    private AudioCacheApi cacheApi;

    /**
     * Reconciles the cache entries of the current list with the files on disk and with the
     * service's playback, off the UI thread. It reads the activity's fields through the activity
     * field, which must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

        Audio618685 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean hadUpdates=false;

            Playlist thePlaylist = activity.playlist;
            if (thePlaylist !=null && activity.audioCacheService!=null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is taken against
                    // AudioItem.empty(), and the playback checks below also require samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count= activity.playlist.size();
                    // isCancelled is checked on every row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem meta = activity.playlist.getItem(i);
                        if (meta!=null) {
                            String uri= meta.uri;
                            boolean isCurrentTrack= meta.isSameItem(currentItem);

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // A flagged entry whose file is gone, or whose caching is
                                // disabled, loses its flag. A DOWNLOADED entry without the flag
                                // gets it back when the file exists, and otherwise falls back to
                                // NONE; both count as updates.
                                if (item.cached) {
                                    boolean isFileSafe = cacheAvailable && activity.cachedFileExists(item.fileName);
                                    if (!isFileSafe) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        hadUpdates = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileSafe = cacheAvailable && activity.cachedFileExists(item.fileName);
                                    if (isFileSafe) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadUpdates = true;
                                }

                                CacheItem.CacheState currentState= item.state;
                                // With auto-download on, queued remote non-live tracks go to the
                                // cache service again. Entries still marked PLAYING or STREAMING
                                // that are not the current track of the service's list become
                                // STOPPED.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (meta.isRemote() && !meta.type.isLiveStream()) {
                                        // ask the service to download queued items
                                        activity.audioCacheService.download(meta.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    hadUpdates=true;
                                }

                            }


                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. A stopped service leaves the entry
                            // as it is.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state= activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uri, state);
                                    hadUpdates = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    hadUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    //no audio service
                    int count = activity.playlist.size();
                    // Without a service, only flags and file presence are reconciled; no downloads
                    // are started and no playback states change.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem meta = activity.playlist.getItem(i);
                        if (meta!=null) {
                            String uri= meta.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean isFileSafe = cacheAvailable && activity.cachedFileExists(item.fileName);
                                    if (!isFileSafe) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        hadUpdates = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileSafe = cacheAvailable && activity.cachedFileExists(item.fileName);
                                    if (isFileSafe) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadUpdates = true;
                                }
                            }

                        }
                    }
                }
            }

            // onPostExecute redraws the list only when this is true.
            return hadUpdates;
        }

        @Override
        protected final void onPostExecute(Boolean hadUpdates) {
            if (!isCancelled()) {
                if (hadUpdates && activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the service, ignoring all of them unless the service plays
     * this list. STATE_CHANGED maps each state onto the controls and then redraws the rows; the
     * other actions update the position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact PlaybackState name.
                AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position and time to
                    // zero.
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar!=null) {
                            seekBar.setProgress(0);

                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        stopBlink();

                        // A stopped track blanks the title, unless the title already shows
                        // no_track.
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows play and blinks the current time until another state calls
                    // stopBlink.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinkController!=null) {
                            blinkController.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While the service is stopped and the
                // title shows something other than no_track, incoming text is blanked; for
                // example, statusText "Song A" and text "Song B" give an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText!=null && nowPlayingText.length()!=0) {
                    if (audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped) {
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action)) {
                // An error text replaces the track title until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
                if (errorMessage!=null) {
                    setTrackTitle(errorMessage);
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
     * Receives playlist-manager results. LOADED and EXPANDED both adopt getCurrentPlaylist with
     * the effective modes, pass it to the service and adapter, and refresh the icons. LOADED also
     * saves the list back and refreshes the playback UI, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needResync is worked out before playlist is replaced: it is true when the
                // service has no list or plays the list being replaced. The modes are read first
                // too, because their fallbacks use the current playlist.
                boolean needResync = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio618685_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Saving right after loading writes the list with the modes just applied.
                    savePlaylistToDisk();
                    // When needResync is true, the list is handed to the service here again,
                    // whatever applyPlaylist decided.
                    if (needResync) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }

                    updatePlaybackUi();

                    if (audioService!=null && isPlaybackActive() && audioService.getState()==AudioService.PlaybackState.Paused) {
                        if (blinkController!=null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needResync = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio618685_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (needResync) {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                }
                // The spinner stops even when the manager had no list to return.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.mivorio.dev794332.app1065329.Audio618685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    /**
     * Registered in onStart for both SetRingtoneService outcomes; neither action changes anything
     * in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
