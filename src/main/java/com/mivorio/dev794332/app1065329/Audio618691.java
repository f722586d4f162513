/*
 * Plays a list of audio tracks on a screen that pairs a RecyclerView with a bound AudioService and
 * AudioCacheService. The list is either built at once from resource arrays or requested from
 * Audio618691_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the
 * playlist field and hand it to the service. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so each pair lives between those two
 * calls. Service state and position arrive as broadcasts that drive the seek bar, buttons and
 * status line. Row context menus dispatch actions by group id and carry the row position as the
 * item id.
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click
 * listener and context-menu builder; showPlaylist passes this activity three times to the
 * PlaylistAdapter constructor for those roles.
 */
public class Audio618691 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the current activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return Audio618691.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string-array resource, so
        // changing the parent chain means editing that resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio618691_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // Every id this class looks up later, from music_controls and recycler to seekbar and the
        // time labels, must exist in audio_main or in the music_controls layout inflated into its
        // stub. Most lookups tolerate a missing view, but the recycler lookup in onCreate does
        // not.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers all three receivers with it; onCreate
        // always runs before onStart, so fetching it here is enough.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618691_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // Inflates the controls layout into the stub. With NO_ID as the inflated id, the
            // inflated root keeps whatever id its own layout gives it instead of taking one from
            // the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and looked up lazily both here and in
        // updatePlayPauseButtons, so either path may be the first to find them; the other buttons
        // are only needed for their listeners and stay local.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the other lookups this one has no null check, so audio_main must contain the
        // recycler. setHasFixedSize tells the RecyclerView that its own size does not depend on
        // the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a theme color index not yet resolved; the resolved index is later passed to
        // AppColors.getAppName when share text needs a fallback.
        if (themeColor == -1)
        {
            themeColor = AppColors.getColorIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo starts from whether the info dialog was open and is forced true
            // below when a fetch was still pending; either case selects a max age of 0 for
            // loadPlaylist instead of the manager's default.
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            // A non-null item here means a metadata fetch was running when the old instance was
            // torn down; when dialog 3 is prepared again, onPrepareDialog reads it to start the
            // fetch over.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            // The restored status text is pushed straight into the title view, so the line shows
            // the last text before the service reconnects.
            statusText = savedInstanceState.getString(StatusTextKey);
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();
        // Only a fresh launch reads the extra; a recreated instance keeps autoPlayTrack at -1, so
        // a rotation does not restart the requested track. The index waits until both playlist and
        // service exist, in showPlaylist or onServiceConnected.
        if (i != null && savedInstanceState == null)
        {
            this.autoPlayTrack = i.getIntExtra(AutoPlayTrackKey, -1);
            i.getBooleanExtra(FromNotificationKey, false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, this instance decides how the list is built. When the manager
        // is busy, its pending LOADED or EXPANDED broadcast will deliver the list, so no new
        // request is started here.
        if (!Audio618691_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618691_track_types, R.array.Audio618691_track_files);
            if (this.playlistExpandable)
            {
                // Keeps the refresh item in the options menu; onCreateOptionsMenu removes that
                // item when this flag is false.
                needRefreshAction = true;
                // Don't reload right now if the track info dialog is going to be reopened; otherwise accept a one day old copy.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio618691_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel arrays and
                // shown at once. The same folder literal appears in expandPlaylist and as the
                // fallback in onPrepareDialog, and the folder is used when reading asset track
                // info and when setting a ringtone.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio618691/playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio618691_track_files, R.array.Audio618691_track_titles, R.array.Audio618691_track_descriptions, R.array.Audio618691_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the activity preferences first (see
                // getShuffleMode), so a mode picked earlier survives a rebuild of the list.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                showPlaylist();
            }
        }
        else
        {
            // On recreation the two flags were restored from the bundle, so only a first start
            // recomputes them. If the manager is expanding, the refresh spinner is shown now, or
            // deferred until the menu exists, and its EXPANDED or ERROR broadcast later hides it.
            if (savedInstanceState == null)
            {
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618691_track_types, R.array.Audio618691_track_files);
            }
            if (Audio618691_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Adjust volume controls for audio playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad requests it again into the same
        // container.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyControlColors to take the colors from the toolbar theme instead of a
        // swatch.
        applyControlColors(-1);
    }

    /**
     * Sets toolbarTextColor and toolbarIconColor and tints the controls with them. A textColor of
     * -1 means no explicit color; as an int, -1 is 0xFFFFFFFF, so an opaque white passed in is
     * treated the same way. When the toolbar_theme attribute resolves to 0, the text color keeps
     * its previous value, initially 0xDFFFFFFF.
     */
    private void applyControlColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarStyle(this, themeResId));
            }
        }
        else
        {
            this.toolbarTextColor = textColor;
        }

        // The icon color starts as a copy of the text color and is dimmed only when the theme
        // attribute exists. The shuffle and repeat indicators use the dimmed shade for their off
        // state and the full text color for their on state.
        this.toolbarIconColor = this.toolbarTextColor;
        // The attribute is looked up again because the first lookup only happens on the -1 path.
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.toolbarIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getToolbarStyle(this, themeResId), this.toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape from its own alpha and replaces the color of every
            // visible pixel with the tint.
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.toolbarTextColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * Called with a palette swatch for the toolbar. A swatchRgb of -1 means there is none, so the
     * controls background is left as it was. Colors are reapplied either way with swatchTextColor,
     * which applyControlColors treats as a request for the theme colors when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor)
    {
        if (swatchRgb != -1)
        {
            this.toolbarSwatchColor = swatchRgb;

            // The controls bar is looked up by the stub's id and cast to LinearLayout, so the view
            // carrying that id after inflation must be a LinearLayout or the cast fails.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColors(swatchTextColor);
    }

    /**
     * Builds the event key from the fixed type label: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String eventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Has an empty body and no super call, so whatever the base class would do on this hint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a player type changed in PodcastPreferences reaches the service
        // on the next bind. The value is sent as an ordinal, so AudioService must decode it with
        // the same enum order.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the gap between bindService and onServiceConnected, so a second
        // start cannot bind again. Both services are bound together here, and onStop unbinds both
        // together under the same flags.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // All three receivers are registered with LocalBroadcastManager, so only senders in
            // this process reach them. Each null check prevents a second registration, and onStop
            // unregisters and nulls them so the next start registers fresh ones.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1065329.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // On a first start audioService is still null, so this shows the idle state. On later
        // starts it uses the reference kept from the earlier binding until onServiceConnected runs
        // again.
        updateSeekBarState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The manager's status decides what happens. EXPANDED starts expandPlaylist again. SAVED
        // reloads with the manager's one-day limit.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            // Any status other than EXPANDED or SAVED leaves the list from before the stop in
            // place. The ad restart hook runs only for expandable lists.
            PlaylistStatus status = Audio618691_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Audio618691_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row, so restoreListPosition can scroll back to it after a
        // refresh or in a new instance.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Writes an expandable list back through the manager, unless the manager reports a save or
        // an expansion already under way; in that case no second save is started on top of it.
        if (playlistExpandable && !Audio618691_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A cache sync still running after the stop is cancelled. Its loop checks isCancelled on
        // every item, and it will not refresh the adapter.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, so both
        // flags guard the pair. The flags are cleared so the next onStart binds again.
        if (serviceBound || bindingRequested)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setStatusText and updateSeekBarState look them up again.
        // A null seekBar also ends the progressUpdater loop on its next tick.
        titleView = null;
        seekBar = null;

        // Clears the refresh spinner and the deferred-progress flag, so no spinner carries over
        // into the next start.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the worker thread. pendingItem is cleared only after
        // onSaveInstanceState has stored it, so a recreated instance still knows which item to
        // fetch.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // audioService is dropped only here and not in onStop, so a stopped but living instance
        // keeps its reference across restarts.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored as a Parcelable only while a fetch is pending; onCreate treats its
        // presence as a sign that the track info is being restored.
        if (pendingItem != null)
        {
            outState.putParcelable(GettingTrackInfoKey, pendingItem);
        }
        outState.putString(LastBad7HtmlKey, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise the bundle lacks the key and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        // The six text fields are saved even when no dialog shows, because onPrepareDialog
        // rebuilds dialog 2 from these fields rather than from the item.
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyKey, progressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

        outState.putString(StatusTextKey, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and to save it to the
     * JSON file afterwards. The playlist passed first has no tracks but carries the folder, modes
     * and owner class, and it is placed in the manager's static slot before the service is
     * started. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both
     * clear the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618691_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio618691/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio618691_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618691_track_files);
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618691_track_titles);
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618691_track_descriptions);
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618691_track_types);
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618691_playlist.json");
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the adapter and
     * its listeners survive a reload. Returns early when the recycler is missing.
     */
    private void showPlaylist()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618691));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState, or to the top when nothing was saved.
        restoreListPosition();

        // Auto-play needs both a list and a service; otherwise autoPlayTrack and pendingAutoPlay
        // stay set for onServiceConnected. Since && binds tighter than ||, the test reads stopped,
        // or paused on another playlist. For example, a service paused on this same list is left
        // alone so its position is not lost, while a stopped service always starts the track.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when no playback started, so a later reload does
                // not fire it again.
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 a RecyclerView reports for a row that is no longer
        // bound, are dropped.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity's cursor, then hands the whole playlist to the service and starts
     * playback by intent, so the service keeps running when this activity unbinds. The item comes
     * from the adapter rather than from the playlist, and nothing plays when that item is null or
     * the service is not connected. The recycler must exist.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Both values are reset before the play request; the same pair is reset before the
            // pause, stop and start-over actions of the context menu.
            audioService.waitOperation = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes updateSeekBarState refresh the status line from the
            // service's now-playing text, because its check treats a null view as stale.
            titleView = null;
            // When the service object is known but the binding was lost, the play intent itself is
            // used to bind again, and the seek bar update waits for onServiceConnected.
            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    private SharedPreferences getActivityPreferences()
    {
        // A named preferences file holds the shuffle and repeat modes, while the list position
        // lives in getPreferences, which is keyed by this activity class; the two stores are
        // separate.
        return getSharedPreferences("com.mivorio.dev794332.app1065329.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's list, the indicator and the preferences, in
     * that order. commit writes synchronously, so a restarted activity sees the new value at once.
     * Menu items pass a null message and show no toast, while the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reorders the activity's list at once. The service's list is shuffled
     * only when there is no activity list or when hasSameOrder reports that its order differs from
     * the activity's. Switching to SEQUENTIAL only changes the mode fields, and no reorder happens
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when no preferences object
     * exists, and a missing key already yields OFF, so the playlist and service fallbacks are
     * reached only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a constant,
     * for instance after a constant is renamed.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Stored under PLAYLIST_MODE. A missing key yields SEQUENTIAL, and a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list or a single row taller than the screen, and that case is saved as 0. The player
     * state and current track are stored in the same commit.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is enabled, the share item is pinned to the action bar with a fixed icon;
     * otherwise it is removed. The refresh item is kept only while needRefreshAction is set, and
     * its reference lets showRefreshProgress swap in a spinner. A spinner requested before the
     * menu existed is applied here through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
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

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant rather than the framework
        // signature.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the radio entry matching the current modes each time the menu opens. Any shuffle
        // mode other than SEQUENTIAL checks the on entry, and a repeat mode other than ONE_TRACK
        // or ALL_TRACKS checks the off entry.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null)
        {
            SubMenu sm = m.getSubMenu();
            if (sm != null)
            {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = sm.findItem(menuItemId);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null)
        {
            SubMenu sm = m.getSubMenu();
            if (sm != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = sm.findItem(menuItemId);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The share text prefers what the service plays. Its now-playing text is wrapped in
            // listening_to unless it is empty or equals no_track, and for a remote item a space
            // and the URI follow. Without a current track on the service, the activity's own
            // current row is described. For example, a remote item with empty text shares only its
            // URI.
            case R.id.share:
            {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the app name for the resolved
                // theme color.
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a list exists; without one they fall through to the
            // base class.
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
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // handled is set even when the service is not connected, so the item is consumed with
            // no effect.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so the rebuilt list can return to the same
                // row.
                saveListState();
                expandPlaylist();

                eventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and plays the same list as this activity. It gates
     * prev and next, the seek bar, the play and pause buttons, and every service broadcast.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id, and
     * onContextItemSelected decodes both. Rows outside the list get no entries. The ringtone entry
     * needs a phone-capable device, the track-info entry needs a non-null item, and this method
     * adds only the track-info, ringtone, notification, alarm and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfoContextGroupId, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable())
            {
                menu.add(RingtoneContextGroupId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NotificationSoundContextGroupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(AlarmSoundContextGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(ShareContextGroupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id (see onCreateItemContextMenu). An id of -1 does not come from a playlist row.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Showing dialog 3 starts the fetch: its onPrepareDialog reads pendingItem, so the field
        // is set first.
        if (groupId == TrackInfoContextGroupId)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone, notification and alarm share one path. With write-settings access, the
            // storage step follows directly. Otherwise the settings screen opens first, and
            // onActivityResult resumes with the storage step for the saved position.
            case RingtoneContextGroupId:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PermissionRequestCode_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PermissionRequestCode_RINGTONE, position);
                    }
                }
                break;
            case NotificationSoundContextGroupId:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PermissionRequestCode_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PermissionRequestCode_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case AlarmSoundContextGroupId:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PermissionRequestCode_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PermissionRequestCode_ALARM_SOUND, position);
                    }
                }
                break;
            case ShareContextGroupId:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A row whose description is empty falls back to listening_to with the
                            // app name.
                            String title = describeItem(audioItem);
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Only remote, non-live items are downloaded. The autoplay PendingIntent wraps a PLAY
            // request for AudioService and is handed to the cache, along with a second
            // PendingIntent built from the manager's load intent for the same JSON file. Each gets
            // a fresh request code from IdGenerator, because PendingIntents that differ only in
            // their extras would otherwise be matched and reused.
            case AddToCacheAndPlayGroupId:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        String itemTitle = audioItem.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev794332.app1065329.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                        serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_ID", playlist.playlistId);
                        serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_MANAGER_PREFIX", Audio618691_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio618691_PlaylistManager.createLoadIntent(this, "Audio618691_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the same URI and PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case AddToCacheGroupId:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1065329.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a queued download needs the bound service; unlike download and delete,
            // this action has no intent fallback.
            case RemoveFromQueueGroupId:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PlayGroupId:
            {
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case PlayNowGroupId:
            {
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that the service is playing from this same list;
            // other rows are ignored.
            case PauseGroupId:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.waitOperation = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case StopGroupId:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.waitOperation = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // If the row is the one playing, the service seeks to 0 and the stored position is
            // reset. For any other row only the cache's saved position is reset, which needs the
            // cache service. The rows are then redrawn to show the change.
            case StartOverGroupId:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service when it is available, otherwise
            // through a DELETE intent carrying the URI.
            case RemoveFromCacheGroupId:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app1065329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", audioItem.uri);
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

    /**
     * Records the request so the dialog and permission callbacks can finish it later. When storage
     * access is already granted, the ringtone is set at once from pendingIndex, which equals
     * position at that point, and both fields return to -1. Otherwise a rationale dialog or a
     * direct request is shown, and onRequestPermissionsResult completes the work.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from the field rather than the parameter, because
                                // this listener runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio618691.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset for next time.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset for next time.
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                };
                showAlertDialog(message, onClickListener, onCancelListener);
                return;
            }

            // No explanation needed, the permission can be requested directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The request code selects the RingtoneManager type; an unknown code does nothing.
        switch (requestCode)
        {
            case PermissionRequestCode_RINGTONE:
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PermissionRequestCode_NOTIFICATION_SOUND:
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PermissionRequestCode_ALARM_SOUND:
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset for next time.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by which. The cancel listener
        // covers a dismissal such as a back press, which also resets the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, so the length test comes first. The
     * pending fields are reset on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PermissionRequestCode_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PermissionRequestCode_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PermissionRequestCode_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset for next time.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request and shows the explanation. The positive button opens the system
     * write-settings screen for this package, and the return from that screen reaches
     * onActivityResult with request code 50. The pending fields stay set while that screen is
     * open.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:com.mivorio.dev794332.app1065329"));
                        startActivityForResult(goToSettings, REQUEST_CODE_ASK_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset for next time.
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Reset for next time.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        };
        showAlertDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Posts the dialog work through handler, which was created with the activity on its main
     * thread, so callers on any thread can use this method. The task and pending item are cleared
     * first, so a recreation after this point does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // showDialog(3) creates and prepares it afresh.
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    // Shows the track info dialog with only what the item itself knows.
    private void showBasicTrackInfo(AudioItem item)
    {
        removeDialog(3);
        fillTrackInfo(item, null);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Returns false for a null URL or for the URL that failed last. For example, after an error on
     * a stream its URI is stored in lastBadHtml, and reopening info for that stream skips the
     * network request and shows empty stream data.
     */
    private boolean isNewMetadataUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog;
                // with no task running, the cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
     * fields; artist, album, year, the trackInfoShoutcast block and the description each show
     * their heading, rule and text only when non-empty, and the title falls back to
     * track_has_no_title. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out its text. It is restored only when a
                        // description is shown.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams query stream metadata over the network unless their URL failed last
            // time; other items read their tags from an asset or from their URI. The fetch paths
            // end in showTrackInfo or showBasicTrackInfo, both of which remove this progress
            // dialog.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewMetadataUrl(item.uri))
                    {
                        this.pendingItem = item;
                        MetadataTask.Listener streamInfoHandler = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadata(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Remember the failing address so it is not queried again.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        MetadataTask streamTask = new MetadataTask(streamInfoHandler);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback trackInfoHandler = new TrackInfoCallback()
                {
                    // A null trackInfo: the file could not be read.
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        if (trackInfo == null)
                        {
                            onTrackInfoNoResult();
                        }
                        else
                        {
                            onTrackInfoResult(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
                        }
                    }

                    // fillTrackInfo resets every field first. The fetched title replaces the item
                    // title only when non-empty, while album, artist and year are copied as they
                    // are, and onPrepareDialog hides any of them that are null or empty.
                    public void onTrackInfoResult(final String title, final String album, final String artist, final String year)
                    {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    if (title != null && title.length() > 0)
                                    {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onTrackInfoNoResult()
                    {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showBasicTrackInfo(item);
                                }
                            });
                        }
                    }
                };

                // Assets are opened as an AssetFileDescriptor under the playlist folder. For
                // example, folder "Audio618691/playlist_3" and uri "a.mp3" give
                // "Audio618691/playlist_3/a.mp3", and an empty folder gives "a.mp3". openFd throws
                // for an asset stored compressed, and any IOException falls back to the basic
                // dialog.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                    metadataTask = assetInfoTask;
                    try
                    {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio618691/playlist_3";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showBasicTrackInfo(item);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI by
                // ArtworkTask.
                ArtworkTask fileInfoTask = new ArtworkTask(trackInfoHandler);
                metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as when the fetch was already cleared, the progress dialog is
            // simply removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * On return from the write-settings screen, if access is now granted and a request is pending,
     * the storage step follows for the same code and position; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_ASK_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingIndex);
                }
            }
            else
            {
                // Reset for next time.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE rules a device
     * out.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, list, item, live stream and phone capability in that order, and stops with a
     * toast at the first failure. SetRingtoneService does the actual write and receives the item,
     * its folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used in this class are mapped; any other value throws.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so a card mounted read-only is treated as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. Title "Song", artist "Band", year "1999" and no album give "Song
     * (Band, 1999)"; a remote item then gets " " and its URI appended. Without a title, the URI
     * alone is used. The result is wrapped in the listening_to string, except "" when empty.
     */
    private String describeItem(AudioItem item)
    {
        String itemDescription = "";
        boolean hasArtist, hasAlbum, hasYear;
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                itemDescription = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    // As a further example, no artist, album "A" and year "2001" give "Song (A,
                    // 2001)", and a year alone gives "Song (2001)".
                    itemDescription += " (";
                    if (hasArtist)
                    {
                        itemDescription += artist;
                        if (hasAlbum)
                        {
                            itemDescription += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemDescription += album;
                        if (hasYear)
                        {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (item.isRemote())
                {
                    if (itemDescription.length() > 0)
                    {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    itemDescription = uri;
                }
            }
        }
        return itemDescription.length() == 0 ? "" : getString(R.string.listening_to, itemDescription);
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service receives the whole list, the activity's current index (or 0
                    // without a list), and the player type ordinal read in onStart.
                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", playerType.ordinal());
                    startService(intent);

                    eventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, the service moves the track itself. Otherwise
                // only the activity's cursor moves and the rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between SEQUENTIAL and SHUFFLE and reports the new state in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                switch (getRepeatMode())
                {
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
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet; start the progress once it is.
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start a spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop nulls it. The bar is live only while
     * the service plays this list: its max is the duration in milliseconds, and a position or
     * duration of -1 shows 0:00. A status line that was reset, is unset or shows no_track takes
     * the now-playing text. While the service plays, progressUpdater is posted for one second
     * later. Otherwise the bar, buttons, times and status return to idle, blinking stops and the
     * rows are redrawn.
     */
    private void updateSeekBarState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1)
                    {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Programmatic setProgress calls arrive with fromUser false and are ignored. A
                // drag seeks the service only while it plays this list, but the time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setStatusText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the JSON file name and maxAge to the manager's LOAD action. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.action.LOAD", null, this, Audio618691_PlaylistManager.class);
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618691_playlist.json");
        i.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The manager takes the list from its static slot, so the list is set there before the SAVE
     * request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.action.SAVE", null, this, Audio618691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.FILENAME", "Audio618691_playlist.json");
        Audio618691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this list, play
     * otherwise. The flag is narrowed here, so callers can pass the raw service state.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with the full text color. SEQUENTIAL, and any other mode,
     * resets the plain shuffle icon and uses the dimmed icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
     * tinted with the full text color for ALL_TRACKS and with the dimmed icon color for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps on the indicators replace its text instead of queuing
     * several toasts. Empty or null messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeLabel)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeLabel);
        }
    }

    private void setCurrentTime(String timeLabel)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeLabel);
        }
    }

    /**
     * The text is stored before the view lookup, so onSaveInstanceState keeps it even when the
     * view is missing.
     */
    private void setStatusText(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The blinker may have left the time label invisible, so the label is forced visible after
     * stopping. Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resets the dialog fields from the item and, for real stream data, adds the song and a status
     * block; StreamInfo.empty() is compared by reference. For example, title "Radio" and song
     * "Tune" give "Radio", two line separators, then "Tune", and a nonzero status reads as online.
     * Artist, album and year are cleared here, so values from an earlier item never show.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private static String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Used for the Stopped state; it looks the bar up again if onStop had cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Reconciles a newly loaded list with the service. If the service holds a list that differs
     * from the activity's and is not the loaded one either, the method returns without changes.
     * Otherwise the service's current index is kept while it still points at the service's current
     * item; if not, that item is searched in the loaded list, first as an item and then by URI.
     * For example, an item whose URI sits at row 5 of the loaded list makes 5 the current index.
     * When the service has no list, the loaded one is simply handed over.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.waitOperation = 0;
        }
    }

    /**
     * Refreshes both indicators from the stored modes; it runs after a list arrives and after the
     * service connects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hooks without effect; no caller uses their constant results.
    private static boolean playbackStarted()
    {
        return true;
    }

    private static boolean seekBarMissing()
    {
        return false;
    }

    private static boolean nowPlayingTextChanged()
    {
        return true;
    }

    private static boolean cacheStateChanged()
    {
        return false;
    }

    /**
     * Group ids must stay distinct so onContextItemSelected can tell the actions apart.
     * TrackInfoContextGroupId is tested before the switch and is package-visible, unlike the
     * others.
     */
    final static int TrackInfoContextGroupId = 6;
    private final static int RingtoneContextGroupId = 1;
    private final static int NotificationSoundContextGroupId = 2;
    private final static int AlarmSoundContextGroupId = 3;
    private final static int ShareContextGroupId = 4;
    private final static int AddToCacheAndPlayGroupId = 11;
    private final static int AddToCacheGroupId = 12;
    private final static int RemoveFromQueueGroupId = 13;
    private final static int PlayGroupId = 14;
    private final static int PlayNowGroupId = 15;
    private final static int PauseGroupId = 16;
    private final static int StopGroupId = 17;
    private final static int StartOverGroupId = 18;
    private final static int RemoveFromCacheGroupId = 19;

    /**
     * These are bundle and intent keys; changing a saved-state key makes an older bundle lose that
     * value on restore.
     */
    private final static String FromNotificationKey = "fromNotification";
    final static String AutoPlayTrackKey = "AutoPlayTrack";

    private final static String StatusTextKey = "StatusText";

    final static String ShowingTrackInfoKey = "ShowingTrackInfo";
    final static String GettingTrackInfoKey = "GettingTrackInfo";
    final static String TrackInfoTitleKey = "TrackInfoTitle";
    final static String TrackInfoArtistKey = "TrackInfoArtist";
    final static String TrackInfoAlbumKey = "TrackInfoAlbum";
    final static String TrackInfoYearKey = "TrackInfoYear";
    final static String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    final static String TrackInfoDescriptionKey = "TrackInfoDescription";
    final static String TrackInfoScrollYKey = "TrackInfoScrollY";

    private final static String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private final static String NeedRefreshActionKey = "NeedRefreshAction";
    private final static String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";

    private final static String LastBad7HtmlKey = "LastBad7Html";
    /**
     * Request codes 1 to 3 tie permission results to the ringtone type, and 50 marks the return
     * from the write-settings screen in onActivityResult.
     */
    private final static int PermissionRequestCode_RINGTONE = 1;
    private final static int PermissionRequestCode_NOTIFICATION_SOUND = 2;
    private final static int PermissionRequestCode_ALARM_SOUND = 3;
    private final static int REQUEST_CODE_ASK_WRITE_SETTINGS = 50;

    private int toolbarSwatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's content between a fetch and onPrepareDialog, and
     * they cross recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending; it is saved in the bundle so the fetch can
     * resume.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * volatile, so a write from a metadata error callback is visible to whichever thread reads it
     * in isNewMetadataUrl.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu exists or when the refresh item was removed; showRefreshProgress then
     * defers through progressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the theme color index.
     */
    int themeColor = -1;
    /**
     * -1 means no pending ringtone request; requestStoragePermission, the dialogs and the result
     * callbacks set and reset this field together with pendingIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Holds this default until onStart reads the preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced from the toolbar theme in applyControlColors.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * An alpha of 0xDF is 223 of 255, about 87 percent opaque white; both colors keep that value
     * until applyControlColors runs.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindingRequested is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its runnables run on the main thread's looper.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * -1 means there is no auto-play request; onCreate takes the value from the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder is cast to LocalBinder, and its serviceReference yields the AudioService object.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first; blinking then starts if the service is paused on this
            // list.
            updateSeekBarState();
            seekBarMissing();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service already holds a non-empty list that matches, the activity adopts the
            // service's object so both share one cursor, and the adapter is pointed at it. A
            // missing or empty service list is replaced by the activity's. A non-empty service
            // list for another playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.waitOperation = 0;
                        audioService.setAutoResume(false);
                        cacheStateChanged();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.waitOperation = 0;
                    audioService.setAutoResume(false);
                }
                cacheStateChanged();

                // Pending auto-play runs only here or in showPlaylist, whichever first sees both a
                // list and a service. An explicit track index wins over pendingAutoPlay, which
                // plays row 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, and playTrack binds
            // again when it sees the flag false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the service at the shared cache file and merges this activity's own cache
            // file into it, then reconciles cache states with the list in the background.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio618691_cache.dat");
            cacheStateChanged();
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio618691.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheApi = null;
            cacheStateChanged();
        }
    };

    /**
     * Toggles the current-time label on every tick. blinkVisible starts false, so the first tick
     * hides the label and the second shows it again; stopBlinking forces it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and label from the service and reposts itself one second later while the
     * service plays. The loop ends when playback stops, when the service is gone, or when onStop
     * clears seekBar. A position of -1 sets progress -1, which SeekBar clamps to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                seekBarMissing();
            }
        }
    };

    /**
     * Receives the manager's results. For a loaded or expanded list it keeps the stored shuffle
     * and repeat modes, reconciles the list with the service, shows it, and refreshes the
     * indicators and the playback UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old list before it is replaced: the service is updated only
                // when it is connected and holds either no list or the same list as before. For
                // example, a service playing another activity's list keeps that list.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // The manager returns the list through its static slot; a null there leaves the
                // current list in place.
                Playlist loadedList = Audio618691_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // Writes the freshly loaded list back through the manager's SAVE action.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                    playbackStarted();
                    updateSeekBarState();
                    seekBarMissing();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    cacheStateChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list, the list is rebuilt from resources, which also shows
                // the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist loadedList = Audio618691_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.waitOperation = 0;
                    }
                    cacheStateChanged();
                }
                // The spinner is cleared whether or not the manager returned a list.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1065329.Audio618691.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name, and valueOf throws for a name that is not a
                // PlaylistStatus constant. Only an expansion error changes the UI, by clearing the
                // spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app1065329.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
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
        public void onReceive(Context context, final Intent intent)
        {
            cacheStateChanged();
        }
    }

    /**
     * Receives AudioService broadcasts. Every broadcast is ignored unless the service plays this
     * activity's list, so a service busy with another list leaves this screen idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev794332.app1065329.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a constant name.
                // Preparing already shows pause and resets the bar, Paused starts blinking, and
                // Stopped clears a real status to "". After any state the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(playbackStateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        playbackStarted();
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 ms when it is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app1065329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                else
                {
                    seekBarMissing();
                }
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingTextChanged();
                // A missing or empty text becomes no_track. A non-empty text is blanked while the
                // service is stopped and the status already shows something other than no_track.
                String description = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.NOW_PLAYING_TEXT");
                if (description != null && description.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        description = "";
                    }
                }
                else
                {
                    description = getString(R.string.no_track);
                }
                setStatusText(description);
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1065329.broadcast.ERROR".equals(action))
            {
                // A null message leaves the status line unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread. It reads the activity's
     * fields through the activity reference set before execute, and it reports whether any entry
     * changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        Audio618691 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service connected, playback state also counts. curItem is the service's
                // current item only when the service plays this list; otherwise it is an empty
                // item that matches no row.
                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameItem(curItem);

                            // A flagged entry whose file vanished, or whose caching is off, loses
                            // its flag. A DOWNLOADED entry not yet flagged gets the flag when its
                            // file is present and drops to NONE otherwise.
                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName)))
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state is read from the entry fetched before the updates above. A
                                // QUEUED entry is downloaded when auto-download is on, but only
                                // for remote non-live items. A PLAYING or STREAMING entry that is
                                // not the current item of this list becomes STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrentItem))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when it is paused, and untouched when it is
                            // neither.
                            if (playlistsMatch && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run. A flagged entry whose file is
                    // present, or an unflagged entry that is not DOWNLOADED, is skipped; the rest
                    // are flagged, unflagged or reset as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redraws only when something changed and a recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
