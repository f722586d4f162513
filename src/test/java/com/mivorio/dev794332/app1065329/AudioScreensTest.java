/*
 * Runs every behaviour the screens share once per Screen row, with
 * ParameterizedRobolectricTestRunner building one test instance for each row. Each test drives the
 * screen through ScreenHarness helpers such as open, play, tap, run, contextMenu and info. It then
 * checks views, toasts, started intents, and the harness's audioService, feedFetches and started
 * list. Rows differ only in tone names, pitches, asset folder, radio and two flags, so each
 * expected text is built from the row. Tests of the playlist manager hand its intents over
 * directly through handle, and status() reads the result by reflection.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.google.common.io.ByteStreams;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs that the seven Audio6186xx screens do alike, run for each screen: its list, playback and
 * its controls, the menu, share and Up; a row's track info and a track as the default sound; the
 * podcast feed through its PlaylistManager. What is a screen's own stands in its Audio6186xxTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest extends ScreenHarness<MivorioActivity> {

	/** What differs per screen: its bundled tones' folder, titles and pitches, its live stream, a few ways. */
	static final class Screen {
		final Class<? extends MivorioActivity> type;
		final String folder;
		final String firstTone;
		final int firstHertz;
		final String secondTone;
		final int secondHertz;
		final String radio;
		final String stream;
		/** Its track info shows a file's title tag in place of the list's title. */
		boolean titleFromTags;
		/** A row's share names an episode's album (the feed) before its artist. */
		boolean albumBeforeArtist;

		Screen(Class<? extends MivorioActivity> type, int playlist, String firstTone, int firstHertz,
				String secondTone, int secondHertz, String radio, String stream) {
			this.type = type;
			this.folder = type.getSimpleName() + "/playlist_" + playlist;
			this.firstTone = firstTone;
			this.firstHertz = firstHertz;
			this.secondTone = secondTone;
			this.secondHertz = secondHertz;
			this.radio = radio;
			this.stream = "http://radio.example.com/" + stream;
		}

		/**
		 * The flag setters return the row so they chain inside screens(); both flags start false.
		 */
		Screen titleFromTags() {
			titleFromTags = true;
			return this;
		}

		Screen albumBeforeArtist() {
			albumBeforeArtist = true;
			return this;
		}

		/**
		 * Used by the {0} in the Parameters name, so each run is labelled with its screen class.
		 */
		@Override
		public String toString() {
			return type.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{new Screen(Audio618684.class, 0, "Tone A", 440, "Tone E", 660, "Example Radio", "stream").albumBeforeArtist()},
				{new Screen(Audio618685.class, 1, "Tone C", 523, "Tone G", 784, "Example Live Radio", "live")},
				{new Screen(Audio618687.class, 2, "Tone C", 523, "Tone G", 784, "Example Live Radio", "live")},
				{new Screen(Audio618691.class, 3, "Tone D", 294, "Tone F", 349, "Example Jazz Radio", "jazz").titleFromTags()},
				{new Screen(Audio618692.class, 4, "Tone C", 523, "Tone G", 784, "Example Radio", "stream")},
				{new Screen(Audio618694.class, 5, "Tone C", 523, "Tone G", 784, "Example Radio", "stream").titleFromTags()},
				{new Screen(Audio618695.class, 6, "Tone D", 587, "Tone A5", 880, "Example Radio", "stream")}});
	}

	private final Screen spec;

	public AudioScreensTest(Screen spec) {
		super(spec.type);
		this.spec = spec;
	}

	@Test
	public void opensWithItsTitleAndTracks() {
		open();
		// The title is "Audio " plus the class name's digits, so Audio618684 gives "Audio 618684".
		assertEquals("Audio " + type.getSimpleName().substring("Audio".length()), screen.getSupportActionBar().getTitle());
		assertEquals(5, list().getAdapter().getItemCount());
		List<String> titles = new ArrayList<>();
		for (int position = 0; position < 5; position++) {
			titles.add(title(position));
		}
		// Rows 0 and 1 are bundled tones, 2 is the live stream, and 3 and 4 are the feed's
		// episodes; the other tests rely on these positions.
		assertEquals(Arrays.asList(spec.firstTone, spec.secondTone, spec.radio, "Episode 1", "Episode 2"), titles);
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		play(1);
		assertEquals(spec.secondTone, text(R.id.track_title));
		// Playing hides the play button and shows pause.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// After 3.5 s the clock shows whole seconds, 0:03, while the bar counts milliseconds, 3000
		// within 100.
		wait(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
	}

	/** Stop is both a button and a menu entry. */
	@Test
	public void pauseResumeAndStop() {
		open();
		play(0);
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Stop is taken here through the menu and then through the button after a new play.
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		play(0);
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheTracks() {
		open();
		play(0);
		tap(R.id.next);
		assertEquals(spec.secondTone, text(R.id.track_title));
		tap(R.id.next);
		assertEquals(spec.radio, text(R.id.track_title));
		tap(R.id.next);
		assertEquals("Episode 1", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(spec.radio, text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(spec.secondTone, text(R.id.track_title));
		// Two steps back from Episode 1 land on row 1, which is also the highlighted row.
		assertTrue(row(1).isActivated());
	}

	/** In a bundled tone and in a feed's episode. */
	@Test
	public void seekingWithTheBarMovesThePlayer() {
		open();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		play(0);
		// fromUser set to true is what a drag reports; 30000 ms shows as 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		run();
		assertEquals(30000, audioService.getCurrentPosition(), 100);
		assertEquals("0:30", text(R.id.time_current));
		// Row 3, Episode 1, repeats the same seek on a feed episode.
		play(3);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
		run();
		assertEquals(42000, audioService.getCurrentPosition(), 100);
		assertEquals("0:42", text(R.id.time_current));
	}

	/** The indicators and the menu set the player's modes; the screen keeps them for its next opening. */
	@Test
	public void shuffleAndRepeatAreKeptWhenTheScreenIsOpenedAgain() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Repeat cycles from off to one track to all tracks, so two taps reach all.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Closing and opening again checks that the modes come back from what the screen kept.
		controller.close();

		open();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		play(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		controller.close();

		open();
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
		// From off, a single tap each turns shuffle on and repeat to one track, the first step of
		// its cycle.
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
	}

	@Test
	public void goToTheCurrentTrack() {
		open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		play(0);
		// Cleared so the assertion reads the toast from the second click, not the first.
		ShadowToast.reset();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** The menu shares what plays; a row's context menu shares its own track, an episode with its feed's fields. */
	@Test
	public void shareSendsWhatIsPlayingOrTheRowsTrack() {
		open();
		play(2);
		shadowOf(screen).clickMenuItem(R.id.share);
		// The send intent is the next started activity; for the stream it carries the title and
		// the stream URL.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + spec.radio + " " + spec.stream, share.getStringExtra(Intent.EXTRA_TEXT));
		play(3);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Episode 1 " + EPISODE_1, shared());
		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to " + spec.secondTone, shared());
		contextMenu(4, R.string.audio_context_menu_share);
		// Only Episode 2's share has the bracketed fields, in the order that albumBeforeArtist
		// sets.
		assertEquals("Listening to Episode 2 (" + (spec.albumBeforeArtist ? "Example Podcast, Tester" : "Tester, Example Podcast")
				+ ") " + EPISODE_2, shared());
	}

	/**
	 * Each call takes the next started activity, so calls have to follow the shares in order.
	 */
	private String shared() {
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void rotationKeepsWhatIsShown() {
		open();
		play(1);
		// The landscape qualifier and recreate act as a turn; screen is reassigned because
		// recreate yields a new instance.
		RuntimeEnvironment.setQualifiers("+land");
		MivorioActivity before = screen;
		screen = controller.recreate().get();
		run();
		assertNotEquals(before, screen);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(spec.secondTone, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(1).isActivated());
	}

	/** Opened on a track, the screen plays it, and only once: turned after a stop, it stays stopped. */
	@Test
	public void aTrackTheScreenIsOpenedOnPlaysOnce() {
		// Built with AutoPlayTrack 1 instead of open(), so the screen starts on the second tone.
		controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		run();
		assertEquals(spec.secondTone, text(R.id.track_title));
		tap(R.id.stop);
		// The recreated screen still has AutoPlayTrack in its intent, yet after the stop it must
		// not play again.
		screen = controller.recreate().get();
		run();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
	}

	@Test
	public void upReturnsToTheLauncher() {
		open();
		// android.R.id.home is the Up arrow; it must start MainActivity and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The tags reach their own fields; where a file has no title tag, the list's title stands. */
	@Test
	public void trackInfoOfABundledFileShowsItsTags() throws Exception {
		// Tags are added before opening, under the same DataSource that bundled() gives the
		// screen; the first tone has no title or album, and the second has no artist or year.
		ShadowMediaMetadataRetriever.addMetadata(bundled(spec.firstHertz), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(bundled(spec.firstHertz), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		ShadowMediaMetadataRetriever.addMetadata(bundled(spec.secondHertz), MediaMetadataRetriever.METADATA_KEY_TITLE, "Major");
		ShadowMediaMetadataRetriever.addMetadata(bundled(spec.secondHertz), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals(spec.firstTone, info(R.id.title_text));
		assertEquals("Tester", info(R.id.artist_text));
		assertEquals("2016", info(R.id.year_text));
		assertNull(info(R.id.album_text));
		assertEquals("A bundled tone of " + spec.firstHertz + " Hz", info(R.id.description_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Once the info is shown, no pending-read flag is saved with the state.
		assertFalse(state.containsKey("GettingTrackInfo"));

		// Robolectric prepares a dialog only when it is created: the next one is asked on a new screen
		controller.close();
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals(spec.titleFromTags ? "Major" : spec.secondTone, info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals("Tones", info(R.id.album_text));
		assertNull(info(R.id.year_text));
		assertEquals("A bundled tone of " + spec.secondHertz + " Hz", info(R.id.description_text));
	}

	/** What MediaMetadataRetriever reads from the bundled tone of that pitch. */
	private DataSource bundled(int hertz) throws IOException {
		// openFd gives the tone's place inside the packed assets, and its start offset is what
		// names it.
		try (AssetFileDescriptor file = app.getAssets().openFd(spec.folder + "/tone_" + hertz + ".wav")) {
			// Robolectric tells file descriptors apart only by object: the test names them by offset.
			DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
			return DataSource.toDataSource("bundled@" + file.getStartOffset());
		}
	}

	/** Turned while a bundled tone's info is read, the screen reads it again and shows it. */
	@Test
	public void trackInfoAskedBeforeATurnIsShownAfterIt() {
		open();
		// An executor that drops tasks keeps the read from finishing before the turn; switching to
		// one that runs tasks at once lets the new screen's read complete in run().
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(0, R.string.audio_context_menu_track_info);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = controller.recreate().get();
		// As Android restores the progress dialog after onStart, before the list has loaded
		Dialog progress = ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onCreateDialog", from(int.class, 3));
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onPrepareDialog", from(int.class, 3), from(Dialog.class, progress));
		run();
		assertEquals(spec.firstTone, info(R.id.title_text));
	}

	@Test
	public void aLiveStreamShowsItsStatusFromItsServer() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		// The title gains the stream's current song after a blank line, and the server's figures
		// go to their own field.
		assertEquals(spec.radio + "\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Status: on the air\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s", info(R.id.shoutcast_text));
		assertEquals("A live stream", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
	}

	/**
	 * The first sound asks to modify system settings, then for storage; the others find both held. A
	 * bundled tone and a feed's episode are copied as they are.
	 */
	@Test
	public void aTrackBecomesRingtoneNotificationSoundAndAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Write-settings starts out not held, so the first sound asks for it and
		// answerWriteSettings then grants it.
		writeSettings(false);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		answerWriteSettings(true);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(STORAGE, request.requestedPermissions);
		// The storage request uses the ringtone type as its code, and the grant is passed back
		// with that same code.
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.requestCode);
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		// The stored ringtone is a byte-for-byte copy of the bundled tone.
		assertArrayEquals(read(app.getAssets().open(spec.folder + "/tone_" + spec.firstHertz + ".wav")),
				sound(RingtoneManager.TYPE_RINGTONE));
		// Setting one type leaves the other types unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertArrayEquals(read(app.getAssets().open(spec.folder + "/tone_" + spec.secondHertz + ".wav")),
				sound(RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		// The episode's stored bytes equal EPISODE_AUDIO in UTF-8.
		assertArrayEquals(EPISODE_AUDIO.getBytes(StandardCharsets.UTF_8), sound(RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Reads the file behind the current default URI of that type.
	 */
	private byte[] sound(int type) throws IOException {
		return read(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return ByteStreams.toByteArray(stream);
		}
	}

	@Test
	public void aLiveStreamIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		open();
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		// Neither refusal started SetRingtoneService.
		for (Intent intent : started) {
			assertFalse(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		}
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void theFeedsEpisodesAreListedAndSaved() throws Exception {
		open();
		// The first opening fetches the feed once.
		assertEquals(1, feedFetches);
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Reads back the file the screen saved, named after its class.
		loader.load(app, type.getSimpleName() + "_playlist.json");
		Playlist saved = loader.read(app);
		assertEquals(5, saved.size());
		assertEquals(EPISODE_1, saved.getItemUri(3));
		assertEquals(EPISODE_2, saved.getItemUri(4));
		// Besides its items, the saved list keeps the asset folder and uses the class name as both
		// its id and its owner.
		assertEquals(spec.folder, saved.folder);
		assertEquals(type.getName(), saved.playlistId);
		assertEquals(type.getName(), saved.ownerClassName);
	}

	/**
	 * Within the day the saved list is loaded, its bundled tones still playing from their folder; a
	 * day later the feed is fetched again.
	 */
	@Test
	public void openedAgainWithinTheDayItLoadsWithoutFetching() {
		open();
		controller.close();
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		controller.close();
		run();

		File saved = app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
		// Moves the file's time back 25 hours (90000000 ms), past a day, so the next opening
		// fetches again.
		saved.setLastModified(saved.lastModified() - 25 * 60 * 60 * 1000L);
		open();
		assertEquals(2, feedFetches);
		assertEquals("Episode 2", title(4));
	}

	@Test
	public void refreshFetchesAgainWithItsSpinner() {
		open();
		// The next fetch returns a renamed second episode, so its title shows whether the refresh
		// took effect.
		feed = FEED.replace("Episode 2", "Episode Two");
		MenuItem refresh = menu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item holds an action view while fetching and loses it once the fetch ends.
		assertNotNull(refresh.getActionView());
		run();
		assertNull(refresh.getActionView());
		assertEquals(2, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode Two", title(4));
	}

	@Test
	public void anUnreachableFeedEndsInTheManagersErrorAndTheSpinnerStops() throws Exception {
		open();
		MenuItem refresh = menu().findItem(R.id.refresh);
		// With http.proxyPort at 1, the refresh's fetch is expected to fail, leaving
		// ERROR_EXPANDING and the five rows.
		System.setProperty("http.proxyPort", "1");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertNull(refresh.getActionView());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** A feed expanded again with the screen closed reaches the player that holds its list and plays nothing. */
	@Test
	public void aListExpandedAgainReachesTheIdlePlayer() {
		open();
		controller.close();
		controller = null;
		feed = FEED.replace("Episode 2", "Episode Two");
		// Hands the screen's first EXPAND intent straight to the manager with the screen closed,
		// then reads the player's list.
		handle(sent("action.EXPAND"));
		assertEquals("Episode Two", audioService.getPlaylist().getItem(4).title);
	}

	/** A saved list that can't be read isn't left loading: the manager reports ERROR_LOADING. */
	@Test
	public void aSavedFileThatIsNoPlaylistEndsInErrorLoading() throws Exception {
		open();
		// Overwrites the saved list with text that isn't a playlist before LOAD is handled.
		try (FileOutputStream out = app.openFileOutput(type.getSimpleName() + "_playlist.json", 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		handle(sent("action.LOAD"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	/** The first intent the screen sent its manager with that action. */
	private Intent sent(String action) {
		// Searches the harness's started list by action suffix and fails the test when nothing
		// matches.
		for (Intent intent : started) {
			if (intent.getAction() != null && intent.getAction().endsWith(action)) {
				return intent;
			}
		}
		throw new AssertionError("no " + action);
	}

	private void handle(Intent intent) {
		// The manager's IntentService handles the intent on this thread; idling the main looper
		// then delivers whatever it posted.
		Robolectric.buildIntentService(manager.asSubclass(IntentService.class), intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The manager's status, through its static reader (readStatus or getStatus, by screen). */
	private PlaylistStatus status() throws Exception {
		// Takes the first static method that returns PlaylistStatus and calls it with the screen
		// as its only argument, so exactly one such method is expected.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, screen);
			}
		}
		throw new AssertionError(manager.getName() + " has no status reader");
	}
}
