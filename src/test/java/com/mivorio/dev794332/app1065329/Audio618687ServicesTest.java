package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/** The screen's services: its PlaylistManager, which expands the feed entry, and the cache. */
public class Audio618687ServicesTest extends Audio618687Harness {

	@Test
	public void theExpandedListIsSavedAndLoadedWhenTheScreenIsOpenedAgain() {
		open();
		assertEquals(1, feedFetches);
		assertTrue(app.getFileStreamPath("Audio618687_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio618687_PlaylistManager.readStatus(screen));
		controller.pause().stop().destroy();

		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 1", title(3));
		// The bundled tones keep their folder through the expansion and the file
		row(0).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
	}

	@Test
	public void refreshExpandsTheFeedAgainWithTheSpinnerShownMeanwhile() {
		open();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		run();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(2, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void theCacheIsBoundWithTheScreensFileAndItsEntriesFollowThePlayer() {
		open();
		// Connected, the screen has the cache load its own file and merge it into the shared one
		Intent merge = null;
		for (Intent intent : started) {
			if ("Audio618687_cache.dat".equals(intent.getStringExtra(P + "extra.FILENAME"))) {
				merge = intent;
			}
		}
		assertEquals(AudioCacheLoader.class.getName(), merge.getComponent().getClassName());
		assertTrue(merge.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		String episode = "http://podcast.example.com/episode1.mp3";
		cacheService.setState(episode, CacheItem.CacheState.PLAYING);
		controller.pause().stop();
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

		controller.restart();
		run();
		assertEquals(CacheItem.CacheState.STOPPED, cacheService.getCacheItem(episode).state);
	}
}
