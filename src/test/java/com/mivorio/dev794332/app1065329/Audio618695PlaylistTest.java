package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import org.junit.Test;

/** The manager's load, expand and save of the list with its podcast feed, and the cache connection. */
public class Audio618695PlaylistTest extends Audio618695Harness {

	@Test
	public void theFeedIsExpandedIntoTheListAndSaved() {
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 1", title(3));
		assertEquals(PlaylistStatus.SAVED, Audio618695_PlaylistManager.readStatus(screen));
		assertTrue(new File(app.getFilesDir(), "Audio618695_playlist.json").exists());
	}

	@Test
	public void openedAgainWithinTheDayTheSavedListIsLoaded() {
		open();
		controller.pause().stop().destroy();
		run();
		// Robolectric's clock is not the file system's: the saved file is stamped with the app's now.
		new File(app.getFilesDir(), "Audio618695_playlist.json").setLastModified(System.currentTimeMillis());
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 2", title(4));
	}

	@Test
	public void refreshFetchesTheFeedAgainWithTheSpinner() {
		open();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		run();
		assertEquals(2, feedFetches);
		assertNull(menu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void anUnreachableFeedEndsInTheManagersErrorAndStopsTheSpinner() {
		open();
		feed = null;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618695_PlaylistManager.readStatus(screen));
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** Back on the screen, the cache connection's refresh marks the track that plays. */
	@Test
	public void theCacheConnectionMarksThePlayingTrack() {
		open();
		row(0).performClick();
		run();
		controller.pause().stop().restart().resume();
		run();
		assertEquals(CacheItem.CacheState.PLAYING, cacheService.getCacheItem("tone_587.wav").state);
	}
}
