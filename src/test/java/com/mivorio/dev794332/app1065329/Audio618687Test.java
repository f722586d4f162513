/*
 * Checks that Audio618687 binds the cache service and starts AudioCacheLoader to merge its own
 * cache file into the shared one. It also checks that an entry left PLAYING becomes STOPPED after
 * the screen restarts.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/** Audio618687's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618687Test extends ScreenHarness<Audio618687> {

	public Audio618687Test() {
		super(Audio618687.class);
	}

	@Test
	public void theCacheIsBoundWithTheScreensFileAndItsEntriesFollowThePlayer() {
		open();
		// Connected, the screen has the cache load its own file and merge it into the shared one
		Intent merge = null;
		// Keeps the last started intent that names this screen's file; merge stays null if none
		// was started.
		for (Intent intent : started) {
			if ("Audio618687_cache.dat".equals(intent.getStringExtra(P + "extra.FILENAME"))) {
				merge = intent;
			}
		}
		assertEquals(AudioCacheLoader.class.getName(), merge.getComponent().getClassName());
		assertTrue(merge.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		cacheService.setState(EPISODE_1, CacheItem.CacheState.PLAYING);
		leave();
		// Leaving the screen unbinds two service connections.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

		controller.restart();
		run();
		assertEquals(CacheItem.CacheState.STOPPED, cacheService.getCacheItem(EPISODE_1).state);
	}
}
