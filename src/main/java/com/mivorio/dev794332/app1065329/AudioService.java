/*
 * Owns one MediaPlayer at a time. Start intents carry actions that onStartCommand turns into play,
 * pause, stop or a playlist step, and every track start goes through startTrack, which releases
 * the old player, broadcasts the new track and prepares asynchronously until onPrepared resumes
 * playback. Every state change goes out through setState as a local broadcast, and the static
 * instance lets the playlist managers post playlist updates to the main thread. A play that
 * arrives before any playlist is parked in waitOperation and replayed by setPlaylist.
 */
package com.mivorio.dev794332.app1065329;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. The screens bind it (LocalBinder) and start it with the play, pause, stop,
 * next and previous actions; it plays their playlist with MediaPlayer and reports its state as
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev794332.app1065329.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String CHANNEL_ID = "audio_player";

	/** The running service, for the playlist managers' static calls. */
	private static AudioService instance;

	/** 1 + the track index of a play that waits for a playlist; 0 when none waits. */
	public int waitOperation;
	/** Set when a transient loss of audio focus paused playback, which resumes when it returns. */
	private boolean autoResume;
	/**
	 * Set by setPlaylist or the static update methods; while it is null, plays are parked and next
	 * and previous are ignored.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private int playerType;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy, so the static methods reach only a service between
		// those two calls.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Falls back to the current value, so an intent without the extra keeps the last
			// player type, which every STATE_CHANGED broadcast echoes.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// -1 when the intent names no track; play then falls back to the current index.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action) && playlist != null) {
				// Same step as at the end of a track, but with MANUAL; the playlist decides what
				// that changes.
				playlist.next(Playlist.AdvanceMode.MANUAL);
				startTrack(playlist.getCurrentIndex());
			} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: a service killed with its process is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and gives up audio focus before the static reference is cleared.
		release();
		instance = null;
		super.onDestroy();
	}

	/**
	 * A paused track resumes, the track already playing goes on, any other starts. With no
	 * playlist yet, the play waits for one.
	 */
	private void play(int index) {
		if (playlist == null) {
			// Example: play(-1) stores 1 and later plays track 0; play(4) stores 5 and later plays
			// track 4.
			waitOperation = Math.max(index, 0) + 1;
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An out-of-range index falls back to the current track, or to track 0 when the
			// current index is negative.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// The same item while Playing or Preparing leaves playback untouched.
		if (currentItem == null || !AudioItem.areSame(currentItem, playlist.getItem(index))) {
			startTrack(index);
		} else if (state == PlaybackState.Paused) {
			resume();
		}
	}

	private void startTrack(int index) {
		// The old player and its audio focus go first, so at most one MediaPlayer exists.
		release();
		AudioItem item = playlist.getItem(index);
		// A null item from getItem stops playback and the service.
		if (item == null) {
			stop();
			return;
		}
		// Index and item are updated before the broadcasts, so receivers that query the service
		// see the new track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		// A null or empty title falls back to the uri for the notification and the error message.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder in the assets, opened as folder
				// + "/" + uri.
				AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows through the player's callbacks.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A setup failure takes the same path as a player error: stop plus an ERROR broadcast,
			// and the Preparing state is never set.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		// Reached only when preparation has started; the notification also puts the service in the
		// foreground.
		setState(PlaybackState.Preparing);
		showNotification();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		resume();
	}

	/**
	 * Used after preparation, on a play of the paused item, and when focus returns after a
	 * transient loss.
	 */
	private void resume() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Only a playing track pauses; in Preparing or Stopped nothing happens.
	 */
	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
		// Removes the notification and leaves the foreground before stopSelf ends the service; a
		// later start intent creates a new one.
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Does nothing without a player, so a second call has no effect.
	 */
	private void release() {
		if (player != null) {
			player.release();
			player = null;
			((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		}
	}

	/**
	 * At the end of a track the playlist's repeat and shuffle rules choose the next one; past the
	 * end of the playlist (index -1) playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		startTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Built before stop, which clears nowPlayingText.
		String message = getString(R.string.unable_to_play, nowPlayingText);
		stop();
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// afterwards.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused) {
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			pause();
			// A permanent loss, AUDIOFOCUS_LOSS, clears autoResume; transient losses, ducking ones
			// included, set it so that AUDIOFOCUS_GAIN resumes.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Every call is broadcast, even one to the same state, with the state's name such as
		// "Paused" and the player type.
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Keeps the service playing in the background; a tap opens the playlist's screen. */
	private void showNotification() {
		// Channels exist from Android O on; creating an existing channel id again is allowed, so
		// this runs on every track start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText);
		// Without an owner class name the notification has no tap action.
		if (playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true);
			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Each track start calls this again with the same id, which replaces the notification.
		startForeground(R.id.audio_player_notification, builder.build());
	}

	/** A running service that holds no playlist takes a freshly loaded one. */
	static void playlistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null) {
			// Posted to the main looper, where start commands and the player's callbacks also run,
			// so the playlist is not swapped while one of them is running.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// A playlist already held wins over the loaded one.
					if (service.playlist == null) {
						service.setPlaylist(loaded);
					}
				}
			});
		}
	}

	/**
	 * The managers pass the expanded playlist. A service that is on no track takes it in place of
	 * its copy of that playlist; one that plays keeps its own until a screen hands the new one over.
	 */
	static void playlistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (service.currentItem == null && service.playlist != null
							&& service.playlist.isSamePlaylist(expanded)) {
						service.playlist = expanded;
					}
				}
			});
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; a play that waited for one starts on it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Setting null keeps a waiting play waiting.
		if (playlist != null && waitOperation > 0) {
			int index = waitOperation - 1;
			// Cleared first, so the waiting play runs only once.
			waitOperation = 0;
			play(index);
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the current track is played from its URL rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/** In milliseconds; -1 while no track is prepared. */
	public int getCurrentPosition() {
		// Preparing is excluded because an unprepared MediaPlayer cannot report a position.
		return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 while no track is prepared. */
	public int getDuration() {
		return (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	/**
	 * Ignored unless a track is prepared; a seek broadcasts POSITION_CHANGED with the requested
	 * position in milliseconds.
	 */
	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped, and getRepeatMode reports OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * SEQUENTIAL while no playlist is held.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * These getters let screens build start intents without the private constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
