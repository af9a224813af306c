/* Stand-in for the host platform: unique ids; a counter seeded from the clock (milliseconds times 1000). */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

	private ID() {
	}

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}
}
