/* Stand-in for the host platform: creates thread-locals the platform clears between requests (here after each job and queue message). */
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {

	private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();

	private ThreadLocals() {
	}

	public static <T> ThreadLocal<T> create() {
		ThreadLocal<T> local = new ThreadLocal<>();
		CREATED.add(local);
		return local;
	}

	/** Ends a request on this thread: removes the values of all thread-locals made here. */
	public static void clear() {
		CREATED.forEach(ThreadLocal::remove);
	}
}
