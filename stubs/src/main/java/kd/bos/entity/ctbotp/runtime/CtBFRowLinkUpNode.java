/* Stand-in for the host platform: a cross-tenant row with the source rows it was made from (upward links). */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

public class CtBFRowLinkUpNode {

	private final CtBFRowId rowId;
	private Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new HashMap<>();

	public CtBFRowLinkUpNode(CtBFRowId rowId) {
		this.rowId = rowId;
	}

	public CtBFRowId getRowId() {
		return rowId;
	}

	public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() {
		return sNodes;
	}

	public void setSNodes(Map<CtBFRowId, CtBFRowLinkUpNode> sNodes) {
		this.sNodes = sNodes;
	}
}
