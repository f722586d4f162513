package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import java.io.File;
import org.junit.Test;

/** The screen's podcast feed through its PlaylistManager, and its download cache. */
public class Audio618685PlaylistTest extends Audio618685Harness {

	@Test
	public void theFeedsEpisodesAreListedAndSaved() throws Exception {
		open();
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		assertEquals(PlaylistStatus.SAVED, Audio618685_PlaylistManager.readStatus(screen));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio618685_playlist.json");
		Playlist saved = loader.read(app);
		assertEquals(5, saved.size());
		assertEquals(EPISODE_1, saved.getItemUri(3));
		assertEquals("Audio618685/playlist_1", saved.folder);
		assertEquals(Audio618685.class.getName(), saved.playlistId);
		assertEquals(Audio618685.class.getName(), saved.ownerClassName);
	}

	@Test
	public void openedAgainItLoadsTheSavedListWithoutFetching() {
		open();
		controller.pause().stop().destroy();
		open();
		assertEquals(1, feedFetches);
		assertEquals("Episode 2", title(4));
	}

	@Test
	public void refreshFetchesAgainWithItsSpinner() {
		open();
		MenuItem refresh = menu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		run();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(2, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void anUnreachableFeedEndsInTheManagersErrorAndTheSpinnerStops() {
		open();
		MenuItem refresh = menu().findItem(R.id.refresh);
		System.setProperty("http.proxyPort", "1");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618685_PlaylistManager.readStatus(screen));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** Back on the screen, the bound cache marks a downloaded file of the list as cached. */
	@Test
	public void theBoundScreenMarksADownloadedFileCached() throws Exception {
		open();
		cacheService.setState(EPISODE_1, CacheItem.CacheState.DOWNLOADED);
		File file = new File(cacheService.getFilePath(EPISODE_1));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(cacheService.getCacheItem(EPISODE_1).cached);
		controller.restart().start().resume();
		run();
		assertTrue(cacheService.getCacheItem(EPISODE_1).cached);
	}
}
