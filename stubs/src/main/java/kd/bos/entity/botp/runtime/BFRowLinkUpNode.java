/* Stand-in for the host platform: a row with the source rows it was made from (upward links). */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class BFRowLinkUpNode {

	private final BFRowId rowId;
	private Map<BFRowId, BFRowLinkUpNode> sNodes = new HashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}

	public void setSNodes(Map<BFRowId, BFRowLinkUpNode> sNodes) {
		this.sNodes = sNodes;
	}
}
