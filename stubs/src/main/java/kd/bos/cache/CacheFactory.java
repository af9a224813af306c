/* Stand-in for the host platform: hands out the shared caches, held in process memory. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	/** The cache of the given region; one instance per region. */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return caches.computeIfAbsent(region, r -> new MemoryCache());
	}

	/** The in-memory cache: every key holds one value, hash, set or list, with an optional expiry time. */
	private static class MemoryCache implements DistributeSessionlessCache {

		private final Map<String, Object> values = new HashMap<>();
		private final Map<String, Long> expiries = new HashMap<>();

		private Object value(String key) {
			Long expiry = expiries.get(key);
			if (expiry != null && expiry < System.currentTimeMillis()) {
				values.remove(key);
				expiries.remove(key);
			}
			return values.get(key);
		}

		private void expire(String key, int timeoutSeconds) {
			if (timeoutSeconds > 0) {
				expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
			} else {
				expiries.remove(key);
			}
		}

		private void store(String key, Object value, int timeoutSeconds) {
			values.put(key, value);
			expire(key, timeoutSeconds);
		}

		@SuppressWarnings("unchecked")
		private <T> T typed(String key, Class<T> type, boolean create) {
			Object v = value(key);
			if (type.isInstance(v)) {
				return (T) v;
			}
			if (!create) {
				return null;
			}
			Object n = type == Map.class ? new LinkedHashMap<String, String>()
					: type == Set.class ? new LinkedHashSet<String>() : new ArrayList<String>();
			values.put(key, n);
			expiries.remove(key);
			return (T) n;
		}

		public synchronized void put(String key, String value) {
			store(key, value, 0);
		}

		public synchronized void put(String key, String value, int timeoutSeconds) {
			store(key, value, timeoutSeconds);
		}

		public synchronized void put(String key, Map<String, String> map) {
			put(key, map, 0);
		}

		@SuppressWarnings("unchecked")
		public synchronized void put(String key, Map<String, String> map, int timeoutSeconds) {
			Map<String, String> hash = typed(key, Map.class, true);
			hash.putAll(map);
			expire(key, timeoutSeconds);
		}

		public synchronized String get(String key) {
			Object v = value(key);
			return v instanceof String ? (String) v : null;
		}

		@SuppressWarnings("unchecked")
		public synchronized Map<String, String> getAll(String key) {
			Map<String, String> hash = typed(key, Map.class, false);
			return hash == null ? new HashMap<>() : new HashMap<>(hash);
		}

		public synchronized boolean contains(String key) {
			return value(key) != null;
		}

		public synchronized void remove(String key) {
			values.remove(key);
			expiries.remove(key);
		}

		public synchronized void remove(String[] keys) {
			for (String key : keys) {
				remove(key);
			}
		}

		@SuppressWarnings("unchecked")
		public synchronized void remove(String key, String field) {
			Map<String, String> hash = typed(key, Map.class, false);
			if (hash != null) {
				hash.remove(field);
			}
		}

		public synchronized int addToSet(String key, String[] members) {
			return addToSet(key, members, 0);
		}

		@SuppressWarnings("unchecked")
		public synchronized int addToSet(String key, String[] members, int timeoutSeconds) {
			Set<String> set = typed(key, Set.class, true);
			int added = 0;
			for (String m : members) {
				if (set.add(m)) {
					added++;
				}
			}
			expire(key, timeoutSeconds);
			return added;
		}

		@SuppressWarnings("unchecked")
		public synchronized String[] getSetValues(String key) {
			Set<String> set = typed(key, Set.class, false);
			return set == null ? new String[0] : set.toArray(new String[0]);
		}

		@SuppressWarnings("unchecked")
		public synchronized void removeSetValues(String key, String[] members) {
			Set<String> set = typed(key, Set.class, false);
			if (set != null) {
				set.removeAll(Arrays.asList(members));
			}
		}

		public synchronized long inc(String key) {
			return incrBy(key, 1);
		}

		public synchronized long incrBy(String key, long amount) {
			String v = get(key);
			long n = (v == null ? 0 : Long.parseLong(v)) + amount;
			values.put(key, String.valueOf(n));
			return n;
		}

		@SuppressWarnings("unchecked")
		public synchronized void addList(String key, String[] items) {
			List<String> list = typed(key, List.class, true);
			Collections.addAll(list, items);
		}

		@SuppressWarnings("unchecked")
		public synchronized String[] getList(String key) {
			List<String> list = typed(key, List.class, false);
			return list == null ? new String[0] : list.toArray(new String[0]);
		}

		@SuppressWarnings("unchecked")
		public synchronized int getListLength(String key) {
			List<String> list = typed(key, List.class, false);
			return list == null ? 0 : list.size();
		}

		@SuppressWarnings("unchecked")
		public synchronized String getListObject(String key, int index) {
			List<String> list = typed(key, List.class, false);
			return list == null || index >= list.size() ? null : list.get(index);
		}

		@SuppressWarnings("unchecked")
		public synchronized void removeListObject(String key, int index) {
			List<String> list = typed(key, List.class, false);
			if (list != null && index < list.size()) {
				list.remove(index);
			}
		}
	}
}
