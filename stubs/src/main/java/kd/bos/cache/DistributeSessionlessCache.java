/* Stand-in for the host platform: a shared key/value cache with strings, hashes, sets, lists and expiry. */
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {

	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	void put(String key, Map<String, String> values);

	void put(String key, Map<String, String> values, int timeoutSeconds);

	String get(String key);

	Map<String, String> getAll(String key);

	boolean contains(String key);

	void remove(String key);

	void remove(String[] keys);

	/** Removes one field of the hash at key. */
	void remove(String key, String field);

	int addToSet(String key, String[] values);

	int addToSet(String key, String[] values, int timeoutSeconds);

	String[] getSetValues(String key);

	void removeSetValues(String key, String[] values);

	long inc(String key);

	long incrBy(String key, long amount);

	void addList(String key, String[] values);

	String[] getList(String key);

	int getListLength(String key);

	String getListObject(String key, int index);

	void removeListObject(String key, int index);
}
