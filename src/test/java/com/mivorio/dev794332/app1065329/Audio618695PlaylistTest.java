package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The manager's load, expand and save of the list with its podcast feed, and the cache connection. */
public class Audio618695PlaylistTest extends Audio618695Harness {

	@Test
	public void theFeedIsExpandedIntoTheListAndSaved() throws Exception {
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 1", title(3));
		assertEquals(PlaylistStatus.SAVED, Audio618695_PlaylistManager.readStatus(screen));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio618695_playlist.json");
		Playlist saved = loader.read(app);
		assertEquals("http://podcast.example.com/episode2.mp3", saved.getItemUri(4));
		assertEquals("Audio618695/playlist_6", saved.folder);
		assertEquals(Audio618695.class.getName(), saved.ownerClassName);
	}

	@Test
	public void openedAgainWithinTheDayTheSavedListIsLoaded() {
		open();
		controller.pause().stop().destroy();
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
