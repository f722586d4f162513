/*
 * Tests Audio618692 through ScreenHarness. It covers the toast on a failed fetch, nothing started
 * after a denied permission, and the merge and refresh of the screen's own cache file.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** Audio618692's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618692Test extends ScreenHarness<Audio618692> {

	public Audio618692Test() {
		super(Audio618692.class);
	}

	@Test
	public void aFailedFetchGivesTheToast() {
		failedFetchGivesTheToast("Example Radio");
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		deniedPermissionStartsNothing();
	}

	/**
	 * Bound, the cache takes in the screen's own index; back on the screen its refresh marks the
	 * track that plays and forgets a download whose file is gone.
	 */
	@Test
	public void theScreensCacheIsMergedAndRefreshed() throws Exception {
		// The screen's index is saved under its file name before open, with episode 1 marked
		// downloaded.
		AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		screenMap.setState(EPISODE_1, CacheItem.CacheState.DOWNLOADED);
		File screenFile = app.getFileStreamPath("Audio618692_cache.dat");
		screenMap.save(screenFile);
		open();
		assertTrue(cacheService.isCached(EPISODE_1));
		// Once merged, the screen's file is deleted and the entry keeps its DOWNLOADED state in
		// the shared cache.
		assertFalse(screenFile.exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(EPISODE_1).state);

		// Episode 1, now cached, serves as the second track for the shared playing-mark check.
		theCacheMarksThePlayingTrackOnReturn("tone_523.wav", EPISODE_1);
	}
}
