/*
 * Starts the app the way the launcher does and checks the home list. It confirms that the
 * manifest's application class ran, then resolves the package's launch intent and builds
 * MainActivity from it. It lays the list out, prints the visible rows and saves a screenshot, then
 * taps the last row and checks which screen opens. A second test checks that the BackgroundState
 * flag follows the activity into the background and back.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher named by the manifest, through MivorioApplication. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** The README's start command: prints the titles listed and writes target/start.png. */
	@Test
	public void start() throws Exception {
		// Robolectric creates the application class named in the manifest before the test runs.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		assertNotNull("MivorioApplication.onCreate ran", MivorioApplication.getAppContext());
		// The launch intent is resolved from the manifest, so the following assertion proves
		// MainActivity is the declared launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		ListView list = activity.getListView();
		// The list creates child views only after measure and layout, and only for rows that fit
		// in the 480 by 800 area.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The adapter holds seven entries; only the laid-out children are printed below.
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(((TextView) list.getChildAt(i)).getText());
		}
		assertEquals(activity.getString(R.string.Audio618684_activity_title), list.getAdapter().getItem(0));

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size. The native graphics mode set on the class is
		// what gives the drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory; FileOutputStream throws if the target directory does
		// not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// Position 6 is the last of the seven entries and opens Audio618695.
		shadowOf(list).performItemClick(6);
		assertEquals("com.mivorio.dev794332.app1065329.Audio618695",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void movingToTheBackgroundAndBackReachesBackgroundState() {
		// BackgroundState.inBackground is a static flag that the activity's stop and restart
		// switch.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(BackgroundState.inBackground);
		controller.pause().stop();
		assertTrue(BackgroundState.inBackground);
		controller.restart().start().resume();
		assertFalse(BackgroundState.inBackground);
	}
}
