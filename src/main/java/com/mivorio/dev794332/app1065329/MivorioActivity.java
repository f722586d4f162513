/*
 * Base activity for the screens. onCreate runs the subclass's layout set-up, then installs the
 * toolbar as the support action bar. After the subclass's own onCreate has finished, onPostCreate
 * reports the toolbar's colours and posts a delayed ad hook on the decor view, which onDestroy
 * removes again. Up is resolved by trying each parent class name against the package manager and
 * opening the first that resolves. The order matters: setContentView() must run before
 * R.id.toolbar is looked up.
 */
package com.mivorio.dev794332.app1065329;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The frame of the screens: the layout that setContentView() gives, its toolbar as the action bar,
 * Up to the first parent named by getParentClassNamesArray() that the package holds, the toolbar's
 * colours handed to onToolbarSwatchReady once the screen's onCreate has run, and onDelayedAdLoad a
 * little later.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * The hook runs one second after onPostCreate.
	 */
	private static final long AD_LOAD_DELAY_MILLISECS = 1000;

	private Toolbar toolbar;

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout, which holds the view R.id.toolbar when isToolbarEnabled(). */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Whether the toolbar offers Up. */
	protected abstract boolean isParentReachable();

	/** Class names of the activities that Up may open, the first one the package holds. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen's Up only closes it, going back to the screen under it. */
	protected abstract boolean isDetailActivity();

	// The screens answer these three for a window colouring and an analytics service that this
	// build does not have, so nothing here asks them.
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * swatch is the toolbar's background colour, theme the colour of its text and icons; -1 for
	 * either means none.
	 */
	protected abstract void onToolbarSwatchReady(int swatch, int theme);

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// A null from findViewById leaves the screen without an action bar, the same as a disabled
		// toolbar.
		toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
			// it here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Runs after the screen's onCreate, so the views it inflated are found. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			// Only a plain ColorDrawable background yields a colour. Any other background, or
			// none, gives -1.
			int swatch = toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			onToolbarSwatchReady(swatch, ThemeUtils.getControlColor(toolbar.getContext()));
		}
		// Posting to the decor view ties the delay to this window. onDestroy removes the post, so
		// the hook does not run after the activity is destroyed.
		getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
	}

	@Override
	protected void onDestroy() {
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends the screens' onCreateOptionsMenu(Menu) after they inflated their own menu. The flag asks
	 * for the frame's own items; the frame has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up opens the parent, over the screens between, and closes this one. */
	@Override
	public boolean onSupportNavigateUp() {
		// A detail screen skips the parent lookup and falls straight through to finish().
		Intent parent = isDetailActivity() ? null : getSupportParentActivityIntent();
		if (parent != null) {
			// CLEAR_TOP brings an existing parent in the task forward and closes the screens above
			// it, instead of stacking a new copy.
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// This runs in every case, including when no parent resolves, so Up always closes this
		// screen.
		finish();
		return true;
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		// The first name that resolves wins: for names [A, B] where the package holds no A, the
		// result is B.
		for (String className : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, className);
			if (getPackageManager().resolveActivity(intent, 0) != null) {
				return intent;
			}
		}
		// Null when no name resolves, which makes ParentChecker report Up as not reachable.
		return null;
	}

	/** Tells whether Up from a screen has a parent to open. */
	public static class ParentChecker {
		/** style is the look the screen is drawn in; each screen here names "material", the only one. */
		public boolean isReachable(Activity activity, String style) {
			// Any activity that does not extend MivorioActivity is reported as not reachable.
			return activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).getSupportParentActivityIntent() != null;
		}
	}
}
