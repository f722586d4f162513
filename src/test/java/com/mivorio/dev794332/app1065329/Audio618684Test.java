package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Audio618684's own jobs; those that all seven screens do are in AudioScreensTest. */
public class Audio618684Test extends ScreenHarness<Audio618684> {

	public Audio618684Test() {
		super(Audio618684.class);
	}

	@Test
	public void rotationKeepsWhatIsShown() {
		open();
		play(1);
		RuntimeEnvironment.setQualifiers("+land");
		Audio618684 before = screen;
		screen = controller.recreate().get();
		run();
		assertNotEquals(before, screen);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Tone E", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(1).isActivated());
	}

	@Test
	public void aFailedFetchGivesTheToast() {
		failedFetchGivesTheToast("Example Radio");
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		deniedPermissionStartsNothing();
	}

	@Test
	public void theBoundScreenMarksThePlayingTrackInTheCache() {
		open();
		theCacheMarksThePlayingTrackOnReturn("tone_440.wav", "tone_660.wav");
	}
}
