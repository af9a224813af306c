/* Stand-in for the host platform: a cross-tenant row with the target rows made from it (downward links). */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

public class CtBFRowLinkDownNode {

	private final CtBFRowId rowId;
	private Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new HashMap<>();

	public CtBFRowLinkDownNode(CtBFRowId rowId) {
		this.rowId = rowId;
	}

	public CtBFRowId getRowId() {
		return rowId;
	}

	public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
		return tNodes;
	}

	public void setTNodes(Map<CtBFRowId, CtBFRowLinkDownNode> tNodes) {
		this.tNodes = tNodes;
	}
}
