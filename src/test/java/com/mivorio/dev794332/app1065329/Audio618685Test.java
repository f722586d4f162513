/*
 * Tests Audio618685 through ScreenHarness. It covers the blinking elapsed time, the toast on a
 * failed fetch, and the cache service marking a downloaded file once the screen binds again.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import java.io.File;
import org.junit.Test;

/** Audio618685's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618685Test extends ScreenHarness<Audio618685> {

	public Audio618685Test() {
		super(Audio618685.class);
	}

	/** The elapsed time blinks while paused and stays shown while playing. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		open();
		play(0);
		View time = screen.findViewById(R.id.time_current);
		wait(600);
		assertEquals(View.VISIBLE, time.getVisibility());
		tap(R.id.pause);
		// Hidden 600 ms after the pause and shown again 500 ms later, so the paused blink switches
		// inside that span.
		wait(600);
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		tap(R.id.play);
		// After play resumes, 1100 ms pass with the time still visible.
		wait(1100);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void aFailedFetchGivesTheToast() {
		failedFetchGivesTheToast("Example Live Radio");
	}

	/** Back on the screen, the bound cache marks a downloaded file of the list as cached. */
	@Test
	public void theBoundScreenMarksADownloadedFileCached() throws Exception {
		open();
		cacheService.setState(EPISODE_1, CacheItem.CacheState.DOWNLOADED);
		File file = new File(cacheService.getFilePath(EPISODE_1));
		file.getParentFile().mkdirs();
		// An empty file at the cache's path is enough for the entry to be counted as present.
		assertTrue(file.createNewFile());
		leave();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// While the screen is unbound the entry stays uncached even with the file on disk, so the
		// mark must come from the refresh on return.
		assertFalse(cacheService.getCacheItem(EPISODE_1).cached);
		comeBack();
		assertTrue(cacheService.getCacheItem(EPISODE_1).cached);
	}
}
