/*
 * Runs checks that only Audio618694 needs, on top of the ScreenHarness helpers. One covers a
 * stream whose status can't be read. The other covers the cache connection being bound, dropped
 * and refreshed as the screen is left and shown again.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Audio618694's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618694Test extends ScreenHarness<Audio618694> {

	public Audio618694Test() {
		super(Audio618694.class);
	}

	@Test
	public void aStreamWithoutStatusShowsItsTitle() {
		unreadableStatusShowsTheItemAlone("Example Radio");
	}

	/** The cache is bound while the screen shows; back on it, the cache's refresh clears a stale mark. */
	@Test
	public void theCacheIsBoundWhileShownAndRefreshedOnReturn() {
		open();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		// A PLAYING mark set while nothing plays the episode is the stale mark that the refresh on
		// return must turn back into STOPPED.
		cacheService.setState(EPISODE_1, CacheItem.CacheState.PLAYING);
		leave();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

		comeBack();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(CacheItem.CacheState.STOPPED, cacheService.getCacheItem(EPISODE_1).state);
	}
}
