/* Stand-in for the host platform: runs bill operations; the stand-in host has no operation engine (records the call, no result). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.framework.StandInRecorder;

public class OperationServiceHelper {

	private OperationServiceHelper() {
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
		StandInRecorder.record("operation", operationKey, entityNumber, objects, option);
		return null;
	}

	/** The same for the bills of those primary keys. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		StandInRecorder.record("operation", operationKey, entityNumber, pks, option);
		return null;
	}
}
