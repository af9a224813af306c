/* Stand-in for the host platform: the bill-flow links between bills; the stand-in host records none. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {

	private BFTrackerServiceHelper() {
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return new HashMap<>();
	}

	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return new HashMap<>();
	}

	public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
		return new HashMap<>();
	}

	public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
		return new HashMap<>();
	}

	public static List<BFRow> loadSourceRowIds(String entityNumber, Long[] billIds, OperateOption option) {
		return new ArrayList<>();
	}
}
