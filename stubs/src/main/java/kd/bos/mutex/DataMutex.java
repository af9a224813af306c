/* Stand-in for the host platform: exclusive locks on data for an operation, held in process. */
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {

	private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

	private Map<String, String> failedLockInfo;

	public static DataMutex create() {
		return new DataMutex();
	}

	private static String key(String dataObjectId, String groupId, String entityId) {
		return entityId + "/" + groupId + "/" + dataObjectId;
	}

	/** Takes the lock when free (or held by the same user when reentrant); false when someone else holds it. */
	public boolean require(String dataObjectId, String groupId, String entityId, String operationKey, boolean reentrant) {
		RequestContext rc = RequestContext.get();
		String userId = rc == null ? null : rc.getUserId();
		Map<String, String> info = new HashMap<>();
		info.put("userid", userId);
		info.put("opkey", operationKey);
		Map<String, String> held = LOCKS.putIfAbsent(key(dataObjectId, groupId, entityId), info);
		boolean success = held == null || reentrant && userId != null && userId.equals(held.get("userid"));
		failedLockInfo = success ? null : held;
		return success;
	}

	/** The holder of the lock the last require failed on. */
	public Map<String, String> getLockInfo() {
		return failedLockInfo;
	}

	/** The holder (userid, opkey) of the lock, or null when free. */
	public Map<String, String> getLockInfo(String dataObjectId, String groupId, String entityId) {
		return LOCKS.get(key(dataObjectId, groupId, entityId));
	}

	public static void release(String dataObjectId, String groupId, String entityId) {
		LOCKS.remove(key(dataObjectId, groupId, entityId));
	}

	@Override
	public void close() throws IOException {
	}
}
