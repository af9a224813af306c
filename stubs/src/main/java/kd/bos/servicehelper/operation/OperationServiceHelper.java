/* Stand-in for the host platform: runs bill operations; records each call; a submit saves the bills, other operations give no result. */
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
		if (!"submit".equals(operationKey)) {
			return null;
		}
		OperationResult result = new OperationResult();
		for (DynamicObject bill : objects) {
			bill.set("billstatus", "B");
		}
		SaveServiceHelper.save(objects);
		for (DynamicObject bill : objects) {
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		result.setSuccess(true);
		return result;
	}

	/** The same for the bills of those primary keys. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		StandInRecorder.record("operation", operationKey, entityNumber, pks, option);
		return null;
	}
}
