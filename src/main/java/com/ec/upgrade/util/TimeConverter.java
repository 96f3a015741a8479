/*
 * Splits milliseconds into whole minutes, leftover seconds and leftover milliseconds, and leaves
 * out leading units that are zero.
 */
package com.ec.upgrade.util;

import java.util.concurrent.TimeUnit;

/**
 * Turns a duration into text for the log, such as "1 min 5 s 120 ms".
 */
public final class TimeConverter {

	private TimeConverter() {
	}

	public static String convert(long millis) {
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
		// For 65120 ms: minutes 1, seconds 65 - 60 = 5, rest 65120 - 60000 - 5000 = 120, giving 1
		// min 5 s 120 ms; 450 ms gives just 450 ms.
		long rest = millis - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds);
		StringBuilder text = new StringBuilder();
		if (minutes > 0) {
			text.append(minutes).append(" min ");
		}
		if (minutes > 0 || seconds > 0) {
			text.append(seconds).append(" s ");
		}
		return text.append(rest).append(" ms").toString();
	}
}
