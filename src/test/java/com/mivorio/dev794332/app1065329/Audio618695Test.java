/*
 * Checks behaviour that only Audio618695 has, through ScreenHarness helpers: a failed fetch's
 * toast, a denied permission, and the cache's mark on the playing track after a return.
 */
package com.mivorio.dev794332.app1065329;

import org.junit.Test;

/** Audio618695's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618695Test extends ScreenHarness<Audio618695> {

	public Audio618695Test() {
		super(Audio618695.class);
	}

	@Test
	public void aFailedFetchGivesTheToast() {
		failedFetchGivesTheToast("Example Radio");
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		deniedPermissionStartsNothing();
	}

	/** Back on the screen, the cache connection's refresh marks the track that plays. */
	@Test
	public void theCacheConnectionMarksThePlayingTrack() {
		open();
		// The two names are this screen's bundled tone files, one per pitch.
		theCacheMarksThePlayingTrackOnReturn("tone_587.wav", "tone_880.wav");
	}
}
