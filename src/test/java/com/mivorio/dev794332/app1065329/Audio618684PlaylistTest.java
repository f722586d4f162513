package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import java.io.File;
import org.junit.Test;

/** The screen's podcast feed through its PlaylistManager, and its download cache. */
public class Audio618684PlaylistTest extends Audio618684Harness {

	private static final String FILE = "Audio618684_playlist.json";

	@Test
	public void theFeedsEpisodesAreListedAndSaved() throws Exception {
		open();
		assertEquals("Episode 1", title(3));
		assertEquals("Episode 2", title(4));
		assertEquals(PlaylistStatus.SAVED, Audio618684_PlaylistManager.readStatus(screen));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		Playlist saved = loader.read(app);
		assertEquals(5, saved.size());
		assertEquals("http://podcast.example.com/episode2.mp3", saved.getItemUri(4));
		assertEquals("Audio618684/playlist_0", saved.folder);
		assertEquals(Audio618684.class.getName(), saved.ownerClassName);
	}

	/** Within the day the saved list is loaded; a day later the feed is fetched again. */
	@Test
	public void openedAgainWithinTheDayItLoadsWithoutFetching() {
		open();
		controller.pause().stop().destroy();
		open();
		assertEquals(1, feedFetches);
		assertEquals("Episode 2", title(4));
		controller.pause().stop().destroy();
		run();

		File saved = app.getFileStreamPath(FILE);
		saved.setLastModified(saved.lastModified() - 25 * 60 * 60 * 1000L);
		open();
		assertEquals(2, feedFetches);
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
		assertNotNull(MenuItemCompat.getActionView(refresh));
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618684_PlaylistManager.readStatus(screen));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** Back on the screen, the bound cache marks the track that plays. */
	@Test
	public void theBoundScreenMarksThePlayingTrackInTheCache() {
		open();
		row(0).performClick();
		run();
		controller.pause().stop();
		controller.restart().start().resume();
		run();
		assertEquals(CacheItem.CacheState.PLAYING, cacheService.getCacheItem("tone_440.wav").state);
	}
}
