/*
 * A RecyclerView that drops its adapter whenever it leaves the window. Its three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	// Clear the adapter when detached from the window
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true removes the current item views and hands them to the recycled pool, and the
		// view stays empty until a new adapter is set.
		swapAdapter(null, true);
	}
}
