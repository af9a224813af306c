/*
 * Serializable pair of a node's item id and name, listed in a WFDecisionOption's rejectOptions.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * A node a rejection may go back to.
 */
public class WFRejectNodesModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name is kept beside itemId and is not checked against it.
	 */
	private String itemId;
	private String name;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
