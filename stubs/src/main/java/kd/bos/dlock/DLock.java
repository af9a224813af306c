/* Stand-in for the host platform: a named lock; all locks of one name share one in-process reentrant lock. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

	private static final Map<String, Entry> LOCKS = new ConcurrentHashMap<>();

	private final String key;
	private final String desc;
	private int held;

	private DLock(String key, String desc) {
		this.key = key;
		this.desc = desc;
	}

	public static DLock create(String key) {
		return new DLock(key, null);
	}

	public static DLock create(String key, String desc) {
		return new DLock(key, desc);
	}

	/** The holder's information while the lock of that name is held, otherwise null. */
	public static DLockInfo getLockInfo(String key) {
		Entry entry = LOCKS.get(key);
		if (entry == null || !entry.lock.isLocked()) {
			return null;
		}
		return new DLockInfo(entry.desc);
	}

	/** The fast mode of the host changes only how the lock is kept remotely; in process it is the same lock. */
	public DLock fastMode() {
		return this;
	}

	private Entry entry() {
		return LOCKS.computeIfAbsent(key, k -> new Entry());
	}

	public void lock() {
		Entry entry = entry();
		entry.lock.lock();
		acquired(entry);
	}

	public boolean tryLock() {
		Entry entry = entry();
		if (entry.lock.tryLock()) {
			acquired(entry);
			return true;
		}
		return false;
	}

	public boolean tryLock(long timeoutMillis) {
		Entry entry = entry();
		try {
			if (entry.lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
				acquired(entry);
				return true;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private void acquired(Entry entry) {
		entry.desc = desc;
		held++;
	}

	public void unlock() {
		Entry entry = LOCKS.get(key);
		if (held > 0 && entry != null && entry.lock.isHeldByCurrentThread()) {
			held--;
			entry.lock.unlock();
		}
	}

	/** Releases every hold this object still has. */
	@Override
	public void close() {
		while (held > 0) {
			int before = held;
			unlock();
			if (held == before) {
				break;
			}
		}
	}

	private static class Entry {
		final ReentrantLock lock = new ReentrantLock();
		volatile String desc;
	}
}
