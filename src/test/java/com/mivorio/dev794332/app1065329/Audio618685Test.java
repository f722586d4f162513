package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio618685Test extends Audio618685Harness {

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.audio_title)).getText().toString();
	}

	@Test
	public void listShowsTheBundledTracksTheStreamAndTheFeedsEpisodes() {
		open();
		assertEquals("Audio 618685", screen.getTitle().toString());
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Tone C", title(0));
		assertEquals("Tone G", title(1));
		assertEquals("Example Live Radio", title(2));
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		assertTrue(app.getFileStreamPath("Audio618685_playlist.json").exists());
	}

	@Test
	public void playPauseStopNextPreviousAndSeek() {
		open();
		row(0).performClick();
		run();
		assertTrue(audioService.isPlaying());
		assertEquals("Tone C", audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		tap(R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertTrue(audioService.isPlaying());

		tap(R.id.next);
		assertEquals("Tone G", audioService.getCurrentItem().title);
		assertTrue(row(1).isActivated());
		tap(R.id.prev);
		assertEquals("Tone C", audioService.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		run();
		assertEquals(30000, audioService.getCurrentPosition());
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

		tap(R.id.stop);
		assertTrue(audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The elapsed time blinks while paused and stays shown while playing. */
	@Test
	public void timeBlinksOnlyWhilePaused() {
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
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheCurrentTrackOrARowsTrack() {
		open();
		row(3).performClick();
		run();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode 1 " + EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone G", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upGoesBackToTheLauncher() {
		open();
		menu(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
