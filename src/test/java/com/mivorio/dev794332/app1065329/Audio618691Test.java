/*
 * Covers Audio618691: a stream whose status cannot be read still shows the item, and after binding
 * the cache marks the playing track among two of the screen's files.
 */
package com.mivorio.dev794332.app1065329;

import org.junit.Test;

/** Audio618691's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618691Test extends ScreenHarness<Audio618691> {

	public Audio618691Test() {
		super(Audio618691.class);
	}

	@Test
	public void aFailedStreamIsShownWithoutItsStatus() {
		unreadableStatusShowsTheItemAlone("Example Jazz Radio");
	}

	/** Once connected, the cache's entries follow the player: the track playing is PLAYING. */
	@Test
	public void theCacheConnectionMarksTheTrackPlaying() {
		open();
		theCacheMarksThePlayingTrackOnReturn("tone_294.wav", "tone_349.wav");
	}
}
