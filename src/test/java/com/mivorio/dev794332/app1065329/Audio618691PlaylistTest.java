package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import org.junit.Test;

/**
 * The screen's arrays hold a podcast feed, so its PlaylistManager loads, expands and saves the
 * list; and the screen's connection to the download cache.
 */
public class Audio618691PlaylistTest extends Audio618691Harness {

	private PlaylistStatus status() {
		return Audio618691_PlaylistManager.getStatus(screen);
	}

	@Test
	public void theFeedIsExpandedAndSaved() throws Exception {
		open();
		assertEquals(1, feedFetches);
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio618691_playlist.json");
		Playlist saved = loader.read(app);
		assertEquals(5, saved.size());
		assertEquals("Audio618691/playlist_3", saved.folder);
		assertEquals(Audio618691.class.getName(), saved.playlistId);
		assertEquals("http://podcast.example.com/talk2.mp3", saved.getItemUri(4));
	}

	@Test
	public void openedAgainWithinADayTheSavedListIsLoaded() {
		open();
		controller.pause().stop().destroy();
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 1", title(3));
	}

	@Test
	public void refreshFetchesTheFeedAgainWithASpinner() {
		open();
		feed = FEED.replace("Episode 2", "Episode Two");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		run();
		assertNull(refresh.getActionView());
		assertEquals(2, feedFetches);
		assertEquals("Episode Two", title(4));
	}

	@Test
	public void aFeedThatCantBeHadStopsTheSpinnerAndKeepsTheList() {
		open();
		feed = null;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	/** Once connected, the cache's entries follow the player: the track playing is PLAYING. */
	@Test
	public void theCacheConnectionMarksTheTrackPlaying() {
		open();
		row(0).performClick();
		run();
		controller.pause().stop();
		controller.restart().resume();
		run();
		assertEquals(CacheItem.CacheState.PLAYING, cacheService.getCacheItem("tone_294.wav").state);
		assertEquals(CacheItem.CacheState.NONE, cacheService.getCacheItem("tone_349.wav").state);
	}
}
