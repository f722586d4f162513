/*
 * Tests the shared MivorioActivity frame through Screen, a subclass built as the Audio screens
 * build theirs: it uses the audio_main layout, inflates the music controls into their stub and
 * records callbacks in calls. build sets the theme, and optionally the parent class names, before
 * any lifecycle step runs. Tests then run setup and check Up navigation, the order of the toolbar
 * colour and delayed ad callbacks, time formatting, and the row taps that PlaylistAdapter passes
 * on.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' frame and its rows, through a screen made as the Audio screens make theirs. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	/**
	 * Public and static so Robolectric can create it. Its fields are set by the tests before setup
	 * and read by the frame's hooks.
	 */
	public static class Screen extends MivorioActivity {
		/**
		 * Parent class names that the frame tries in order for Up; build can replace them.
		 */
		String[] parents = {MainActivity.class.getName()};
		boolean detail;
		/**
		 * Hooks append in call order, so tests can assert both which callbacks ran and their
		 * sequence.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio618684_activity_title);
			// Inflates the controls into their stub. NO_ID leaves the inflated root with the id
			// from its own layout, which onToolbarSwatchReady later looks up by
			// R.id.music_controls.
			ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			controls.inflate();
			calls.add("onCreate");
		}

		@Override
		protected void onToolbarSwatchReady(int swatch, int theme) {
			findViewById(R.id.music_controls).setBackgroundColor(swatch);
			calls.add("swatch " + Integer.toHexString(swatch) + " " + Integer.toHexString(theme));
		}

		@Override
		public void onDelayedAdLoad() {
			calls.add("ad");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean isParentReachable() {
			// Delegates to the ParentChecker that noParentInThePackageMeansNoUp also calls
			// directly with the same "material" argument.
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}

		@Override
		protected boolean isDetailActivity() {
			return detail;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}
	}

	/**
	 * The controller is only built, not started, so the theme and parents are set before onCreate
	 * runs.
	 */
	private static ActivityController<Screen> build(String... parents) {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
		controller.get().setTheme(R.style.AppTheme_NoActionBar);
		if (parents.length > 0) {
			controller.get().parents = parents;
		}
		return controller;
	}

	@Test
	public void timeIsShownAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Seconds are truncated, not rounded: 59999 ms is 59.999 s and shows as 0:59.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		// Minutes do not roll over into hours: 3661000 ms is 61 min 1 s, shown as 61:01.
		assertEquals("61:01", TimeFormatter.format(3661000));
	}

	@Test
	public void upOpensTheLauncherNamedByTheParentClasses() {
		// The first parent does not exist, so Up skips it and opens the second, MainActivity,
		// clearing the activities above it and finishing this one.
		Screen screen = build("com.mivorio.dev794332.app1065329.NoSuchActivity", MainActivity.class.getName())
				.setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio618684_activity_title), toolbar.getTitle());
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noParentInThePackageMeansNoUp() {
		Screen screen = build("com.mivorio.dev794332.app1065329.NoSuchActivity").setup().get();
		assertFalse(new MivorioActivity.ParentChecker().isReachable(screen, "material"));
		// With no resolvable parent the home item is not handled, so clickMenuItem returns false
		// and nothing starts.
		assertFalse(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void upFromADetailScreenOnlyClosesIt() {
		ActivityController<Screen> controller = build();
		// Set before setup, because setup runs onCreate.
		controller.get().detail = true;
		Screen screen = controller.setup().get();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void toolbarColoursReachTheControlsAfterOnCreateAndTheAdLoadsLater() {
		Screen screen = build().setup().get();
		int primary = screen.getResources().getColor(R.color.primary);
		assertEquals("onCreate", screen.calls.get(0));
		// The swatch callback comes second, after onCreate, with the primary colour and a theme
		// value of ffffffff.
		assertEquals("swatch " + Integer.toHexString(primary) + " ffffffff", screen.calls.get(1));
		assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(2, screen.calls.size());
		// The ad hook is delayed, so it has not run at setup and appears only after the clock
		// moves forward 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("ad", screen.calls.get(2));
	}

	@Test
	public void rowTapsAndLongPressesReachTheScreenWithTheirPosition() {
		Screen screen = build().setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder("id", "name").withArrays(
				new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
				new String[] {"first", "second"}, new String[] {"asset", "asset"}).build();
		// Current index 1 makes the second row the activated one.
		playlist.setCurrentIndex(1);
		final List<String> calls = new ArrayList<>();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(screen));
		recycler.setAdapter(new PlaylistAdapter(screen, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				calls.add("click " + position);
			}
		}, new PlaylistAdapter.ContextMenuBuilder() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				calls.add("menu " + position);
				menu.add("Track info");
			}
		}, playlist, R.layout.audio_list_row_audio618684));
		// The recycler creates its rows only after measure and layout.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		View row = recycler.getChildAt(1);
		assertEquals("B", ((android.widget.TextView) row.findViewById(R.id.audio_title)).getText().toString());
		assertTrue(row.isActivated());
		assertFalse(recycler.getChildAt(0).isActivated());
		row.performClick();
		// The long press must return true and reach the context-menu builder with the same
		// position as the tap, after the click.
		assertTrue(row.performLongClick());
		assertEquals("[click 1, menu 1]", calls.toString());
	}
}
