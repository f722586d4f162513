/*
 * Runs AudioService under Robolectric the way the screens use it: through its binder,
 * start-command intents and local broadcasts. setUp gives every data source a 10000 ms track that
 * takes 100 ms to prepare. It takes the service from the binder and records every broadcast it
 * sends, in order, into broadcasts. Each test sets a three-track playlist and sends actions
 * through send, which advances the main looper past the prepare time. finishTrack advances the
 * clock to the end of a track, so completion, repeat and shuffle rules can be checked through the
 * now-playing text and the recorded states.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service, driven through its intents and binder as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix shared by the service's action, extra and broadcast names.
	 */
	private static final String P = "com.mivorio.dev794332.app1065329.";
	/**
	 * Serves as the third playlist entry and as the data-source key that
	 * aFailingDataSourceEndsInError makes fail.
	 */
	private static final String REMOTE = "http://audio.example.invalid/remote.mp3";

	private AudioService service;
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Every data source holds a 10 s track that takes 100 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// create runs onCreate; the tests then use the instance held by the LocalBinder's
		// serviceReference, as a bound screen would.
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		service = (AudioService) ((LocalBinder) created.onBind(new Intent(P + "audio.action.START")))
				.serviceReference.get();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// An intent matches a filter only if all its categories are in the filter, so the default
		// category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(created).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Index 0 and 1 are bundled assets and index 2 is the remote source, so a test that starts at
	 * 2 starts on the last track.
	 */
	private Playlist playlist(Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
		builder.folder = "Audio618684/playlist_0";
		builder.repeatMode = repeat;
		return builder.withArrays(new String[] {"tone_440.wav", "tone_660.wav", REMOTE},
				new String[] {"One", "Two", "Remote"}, new String[] {"", "", ""},
				new String[] {"asset", "asset", "remote"}).build();
	}

	/**
	 * Actions that need no track pass -1. 200 ms is twice the 100 ms prepare time, so a play has
	 * reached Playing before the caller asserts.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Keeps only the STATE extras, in the order the STATE_CHANGED broadcasts arrived.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * 10150 ms covers the rest of a 10000 ms track and the next track's 100 ms prepare, with some
	 * slack, so the following track is already playing.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10150));
	}

	@Test
	public void playsABundledTrack() {
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		// Index 1 selects "Two". The 10000 ms duration comes from the media info set in setUp.
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing, Playing]", states().toString());
		assertTrue(service.isPlaying());
		assertEquals("Two", service.getNowPlayingText());
		assertFalse(service.isStreaming());
		assertEquals(10000, service.getDuration());
	}

	@Test
	public void pausesResumesAndStops() {
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int position = service.getCurrentPosition();
		// Playing while paused resumes, so the position must not fall back to the start.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue("resumed, not restarted", service.getCurrentPosition() >= position);
		send(service.getStopAction(), -1);
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
		assertFalse(service.hasCurrentTrack());
		// After a stop the service has no current track and reports position -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void seeks() {
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 0);
		service.seekTo(4000);
		// idle runs pending work without moving the clock, so the position stays at exactly 4000
		// and does not run on past it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(P + "broadcast.POSITION_CHANGED", last.getAction());
		assertEquals(4000, last.getIntExtra(P + "extra.SEEK_POSITION", 0));
		assertEquals(4000, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousFollowThePlaylistsRules() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals("One", service.getNowPlayingText());
		finishTrack();
		assertEquals("the end of a track goes on to the next", "Two", service.getNowPlayingText());

		// The service holds the same Playlist object, so changing its repeat mode takes effect on
		// the next completion.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		finishTrack();
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfPlaylistStopsUnlessRepeatingAll() {
		Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
		service.setPlaylist(playlist);
		// Starts on the last index, so the completion tests the wrap to "One" under ALL_TRACKS and
		// the stop under OFF.
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("One", service.getNowPlayingText());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		send(service.getPlayAction(), 2);
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void theEndOfATrackFollowsTheShuffledOrder() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffles from index 2, so completions follow the shuffled order and not the list order.
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		List<String> played = new ArrayList<>();
		// Records one title for each track that plays until the service stops.
		while (service.isPlaying()) {
			played.add(service.getNowPlayingText());
			finishTrack();
		}
		// From the last index, a sequential order would have stopped after one track.
		assertEquals(3, new java.util.HashSet<>(played).size());
		assertTrue(service.isStopped());
	}

	@Test
	public void aTransientLossOfFocusPausesUntilItReturns() {
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 0);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Turning auto-resume off while focus is lost keeps the later gain from restarting
		// playback.
		service.setAutoResume(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue("the screen took charge", service.isPaused());
	}

	@Test
	public void aFailingDataSourceEndsInError() {
		// Makes the player throw this IOException when the remote source is set, so playing index
		// 2 fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 2);
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(P + "broadcast.ERROR", last.getAction());
		// The error message names the failing track's title.
		assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("Remote"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayWithoutPlaylistWaitsForTheLoadedOne() {
		service.setPlaylist(null);
		send(service.getPlayAction(), 1);
		Playlist loaded = playlist(Playlist.RepeatMode.OFF);
		// The play sent with no playlist is held until the static playlistLoaded hands one over.
		// Playback then starts at the requested index 1.
		AudioService.playlistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertSame(loaded, service.getPlaylist());
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
