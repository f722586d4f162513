/*
 * Repeats a given Runnable on the main looper every 500 ms. start() posts a loop that reschedules
 * itself, and stop() removes that loop so no further tick runs.
 */
package com.mivorio.dev794332.app1065329;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
final class BlinkController {

	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after each tick keeps the loop going. Because there is only ever one
			// pending post of this Runnable, removeCallbacks in start() and stop() catches it.
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** A second start() restarts the ticks rather than adding another run of them. */
	void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLISECS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
