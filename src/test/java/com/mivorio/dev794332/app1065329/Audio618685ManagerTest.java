package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import org.junit.Test;

/** The playlist manager's load, expand and save, and the download cache's connection. */
public class Audio618685ManagerTest extends Audio618685Harness {

	@Test
	public void savedListIsLoadedAndRefreshExpandsTheFeedAgain() {
		open();
		assertEquals(1, feedFetches);
		close();
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		run();
		assertNull(refresh.getActionView());
		assertEquals(2, feedFetches);
		assertEquals(PlaylistStatus.SAVED, Audio618685_PlaylistManager.readStatus(screen));
	}

	@Test
	public void cacheConnectionMarksADownloadedFileOfTheListCached() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setState(EPISODE_1, CacheItem.CacheState.DOWNLOADED);
		File file = new File(map.getFilePath(EPISODE_1));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		AudioCacheService.registerMap("audio_cache.dat", map);
		open();
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(cacheService.getCacheItem(EPISODE_1).cached);
		controller.restart().resume();
		run();
		assertTrue(cacheService.getCacheItem(EPISODE_1).cached);
	}
}
