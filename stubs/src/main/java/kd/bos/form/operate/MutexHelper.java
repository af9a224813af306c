/* Stand-in for the host platform: the operation mutex groups and their release. */
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {

	private static final String DEFAULT_GROUP = "DefaultGroup";

	private MutexHelper() {
	}

	public static String getMutexGroupId(String entityId, String operationKey) {
		return DEFAULT_GROUP;
	}

	public static boolean release(String entityId, String operationKey, String dataObjectId) {
		DataMutex.release(dataObjectId, getMutexGroupId(entityId, operationKey), entityId);
		return true;
	}
}
