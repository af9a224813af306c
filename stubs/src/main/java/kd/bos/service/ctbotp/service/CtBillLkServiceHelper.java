/* Stand-in for the host platform: the bill links across tenants (remote; none). */
package kd.bos.service.ctbotp.service;

import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.framework.StandInRecorder;

public class CtBillLkServiceHelper {

	private CtBillLkServiceHelper() {
	}

	public static Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tenantId, String accountId, String entityNumber, Long[] billIds, boolean onlyDirect) {
		StandInRecorder.record("ctbotp.up", tenantId, accountId, entityNumber, billIds);
		// Empty here after recording the call, whereas the platform loads the links from the other
		// tenant.
		return new HashMap<>();
	}

	public static Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String tenantId, String accountId, String entityNumber, Long[] billIds, boolean onlyDirect) {
		StandInRecorder.record("ctbotp.down", tenantId, accountId, entityNumber, billIds);
		return new HashMap<>();
	}
}
