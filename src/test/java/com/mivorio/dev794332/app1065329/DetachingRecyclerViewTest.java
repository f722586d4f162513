/*
 * Checks that DetachingRecyclerView drops its adapter when it leaves the window. It is attached by
 * adding it to an activity's content and detached by removing it again.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

	@Test
	public void leavingTheWindowDropsTheAdapter() {
		// setup takes the activity through its lifecycle, so views added to its content are
		// attached to a window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// A minimal adapter with three blank rows, enough for the list to hold a non-null adapter.
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		content.addView(list);
		assertNotNull(list.getAdapter());

		// Removing the view detaches it from the window, and that detach is what clears the
		// adapter.
		content.removeView(list);
		assertNull(list.getAdapter());
	}
}
