/* Stand-in for the host platform: a row with the target rows made from it (downward links). */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class BFRowLinkDownNode {

	private final BFRowId rowId;
	private Map<BFRowId, BFRowLinkDownNode> tNodes = new HashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return tNodes;
	}

	public void setTNodes(Map<BFRowId, BFRowLinkDownNode> tNodes) {
		this.tNodes = tNodes;
	}
}
