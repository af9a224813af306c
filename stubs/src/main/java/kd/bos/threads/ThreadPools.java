/* Stand-in for the host platform: the platform's thread pools; work runs with a copy of the caller's request context. */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kd.bos.context.RequestContext;

public class ThreadPools {

	private static final Map<String, ExecutorService> ONCE_POOLS = new ConcurrentHashMap<>();

	private ThreadPools() {
	}

	/** Runs the task on the single thread kept for that name, with the caller's request context. */
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		RequestContext current = RequestContext.get();
		RequestContext ctx = current == null ? null : current.copy();
		ExecutorService pool = ONCE_POOLS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, n);
			t.setDaemon(true);
			return t;
		}));
		pool.execute(() -> {
			RequestContext.set(ctx);
			try {
				task.run();
			} finally {
				RequestContext.set(null);
			}
		});
	}

	public static ExecutorService newExecutorService(String name, int threads) {
		return Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}
}
