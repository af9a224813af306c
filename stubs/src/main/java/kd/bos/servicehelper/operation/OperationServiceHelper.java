/*
 * Stand-in for the host platform: runs bill operations; records each call. The standard operations act on the bills'
 * data: submit, unsubmit, audit and unaudit set the status of bills that have one (B, A, C, B) and save them, save
 * saves, delete deletes; any other operation leaves the bills as they are. The result holds the keys of the bills it
 * ran on.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.framework.StandInRecorder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	private static final String BILL_STATUS = "billstatus";

	private OperationServiceHelper() {
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
		StandInRecorder.record("operation", operationKey, entityNumber, objects, option);
		return run(operationKey, entityNumber, objects, objects.length);
	}

	/** The same for the bills of those primary keys. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		StandInRecorder.record("operation", operationKey, entityNumber, pks, option);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObject[] bills = type == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(pks, type);
		return run(operationKey, entityNumber, bills, pks.length);
	}

	private static OperationResult run(String operationKey, String entityNumber, DynamicObject[] bills, int asked) {
		OperationResult result = new OperationResult();
		String status = "submit".equals(operationKey) || "unaudit".equals(operationKey) ? "B"
				: "unsubmit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "C" : null;
		boolean statusChange = status != null && bills.length > 0 && bills[0].getDataEntityType().getProperties().containsKey(BILL_STATUS);
		for (int i = 0; statusChange && i < bills.length; i++) {
			bills[i].set(BILL_STATUS, status);
		}
		if (statusChange || "save".equals(operationKey)) {
			SaveServiceHelper.save(bills);
		}
		List<Object> pks = new ArrayList<>();
		for (DynamicObject bill : bills) {
			pks.add(bill.getPkValue());
		}
		if ("delete".equals(operationKey) && bills.length > 0) {
			DeleteServiceHelper.delete(bills[0].getDataEntityType(), pks.toArray());
		}
		result.getSuccessPkIds().addAll(pks);
		result.setSuccess(!pks.isEmpty() && pks.size() == asked);
		if (!result.isSuccess()) {
			result.setMessage("no bill of " + entityNumber + " to " + operationKey + " for some of the keys");
		}
		return result;
	}
}
