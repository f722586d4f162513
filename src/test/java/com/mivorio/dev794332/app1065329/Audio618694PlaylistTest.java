package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import org.junit.Test;

/** The screen's podcast feed through its PlaylistManager, and its download cache. */
public class Audio618694PlaylistTest extends Audio618694Harness {

	private static final String FILE = "Audio618694_playlist.json";

	@Test
	public void theFeedsEpisodesAreListedAndSaved() throws Exception {
		open();
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		assertEquals(PlaylistStatus.SAVED, Audio618694_PlaylistManager.getStatus(screen));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		Playlist saved = loader.read(app);
		assertEquals(5, saved.size());
		assertEquals("http://podcast.example.com/episode2.mp3", saved.getItemUri(4));
		assertEquals("Audio618694/playlist_5", saved.folder);
		assertEquals(Audio618694.class.getName(), saved.ownerClassName);
	}

	@Test
	public void openedAgainItLoadsWithoutFetching() {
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
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618694_PlaylistManager.getStatus(screen));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** The cache is bound while the screen shows; back on it, the cache's refresh clears a stale mark. */
	@Test
	public void theCacheIsBoundWhileShownAndRefreshedOnReturn() {
		open();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		String episode = "http://podcast.example.com/episode1.mp3";
		cacheService.setState(episode, CacheItem.CacheState.PLAYING);
		controller.pause().stop();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

		controller.restart().start().resume();
		run();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(CacheItem.CacheState.STOPPED, cacheService.getCacheItem(episode).state);
	}
}
