/*
 * Truncates to whole seconds: 125999 ms gives 125 s, shown as "2:05". Minutes never roll over into
 * hours.
 */
package com.mivorio.dev794332.app1065329;

import java.util.Locale;

/** Shows a time in milliseconds as minutes and seconds, "m:ss". */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
