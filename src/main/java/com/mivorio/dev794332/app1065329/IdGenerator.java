/*
 * Hands out increasing ints from one atomic counter, starting at 1, with no repeats across threads
 * until the counter overflows.
 */
package com.mivorio.dev794332.app1065329;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each new in this process. */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
