/*
 * Runs Audio618684's own cases through ScreenHarness helpers, which build the screen and its
 * fakes. Each test supplies only the station title or the two track files that the shared check
 * expects.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Audio618684's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618684Test extends ScreenHarness<Audio618684> {

	public Audio618684Test() {
		super(Audio618684.class);
	}

	@Test
	public void aFailedFetchGivesTheToast() {
		failedFetchGivesTheToast("Example Radio");
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		deniedPermissionStartsNothing();
	}

	@Test
	public void theBoundScreenMarksThePlayingTrackInTheCache() {
		open();
		theCacheMarksThePlayingTrackOnReturn("tone_440.wav", "tone_660.wav");
	}
}
