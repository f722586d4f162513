package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screen's own jobs: its list, playback and its controls, the menu and Up. */
public class Audio618685Test extends Audio618685Harness {

	@Test
	public void opensWithItsTitleAndTracks() {
		open();
		assertEquals("Audio 618685", screen.getSupportActionBar().getTitle());
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Tone C", title(0));
		assertEquals("Tone G", title(1));
		assertEquals("Example Live Radio", title(2));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		row(1).performClick();
		run();
		assertEquals("Tone G", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		wait(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void pauseResumeAndStop() {
		open();
		row(0).performClick();
		run();
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The elapsed time blinks while paused and stays shown while playing. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		open();
		row(0).performClick();
		run();
		View time = screen.findViewById(R.id.time_current);
		wait(600);
		assertEquals(View.VISIBLE, time.getVisibility());
		tap(R.id.pause);
		wait(600);
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		tap(R.id.play);
		wait(1100);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheTracks() {
		open();
		row(0).performClick();
		run();
		tap(R.id.next);
		assertEquals("Tone G", text(R.id.track_title));
		tap(R.id.next);
		assertEquals("Example Live Radio", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Tone G", text(R.id.track_title));
		assertTrue(row(1).isActivated());
	}

	@Test
	public void seekingWithTheBarMovesThePlayer() {
		open();
		row(0).performClick();
		run();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		run();
		assertEquals(30000, audioService.getCurrentPosition(), 100);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeat() {
		open();
		row(0).performClick();
		run();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void goToTheCurrentTrack() {
		open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** The menu shares what plays; a row's context menu shares its own track. */
	@Test
	public void shareSendsWhatIsPlayingOrTheRowsTrack() {
		open();
		row(3).performClick();
		run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Episode 1 " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone G", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
