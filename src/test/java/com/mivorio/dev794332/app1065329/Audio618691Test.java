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
public class Audio618691Test extends Audio618691Harness {

	@Test
	public void opensWithItsTitleAndTracks() {
		open();
		assertEquals("Audio 618691", screen.getSupportActionBar().getTitle());
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Tone D", title(0));
		assertEquals("Example Jazz Radio", title(2));
		assertEquals("Episode 2", title(4));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		row(1).performClick();
		run();
		assertEquals("Tone F", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		wait(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 1000);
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
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheTracks() {
		open();
		row(2).performClick();
		run();
		tap(R.id.next);
		assertEquals("Episode 1", text(R.id.track_title));
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Tone F", text(R.id.track_title));
		assertTrue(row(1).isActivated());
	}

	@Test
	public void seekingWithTheBarMovesThePlayer() {
		open();
		row(3).performClick();
		run();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
		run();
		assertEquals(42000, audioService.getCurrentPosition(), 100);
		assertEquals("0:42", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptWhenTheScreenIsOpenedAgain() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		open();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		row(0).performClick();
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
	}

	@Test
	public void goToTheCurrentTrack() {
		open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		open();
		row(2).performClick();
		run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Example Jazz Radio http://radio.example.com/jazz",
				share.getStringExtra(Intent.EXTRA_TEXT));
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
