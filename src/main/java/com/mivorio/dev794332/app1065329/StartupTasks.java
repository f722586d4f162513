/*
 * Sets the application's foreground listener to MivorioApplication.updateForegroundState. It is
 * meant to run once at start.
 */
package com.mivorio.dev794332.app1065329;

/**
 * Work done once when the application starts.
 */
final class StartupTasks {

	private StartupTasks() {
	}

	static void run() {
		// Moves of the whole app to and from the background reach BackgroundState.
		MivorioApplication.foregroundListener = MivorioApplication::updateForegroundState;
	}
}
