/*
 * Serializable bean for one decision of a node. WFUserTask keeps a list of these.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A decision offered at a free-flow node: number, name, type (approve, reject ...), whether it is the
 * default, and the nodes a rejection may go back to.
 */
public class WFDecisionOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private LocaleString name;
	/**
	 * A plain string; nothing here ties its value to whether rejectOptions is filled.
	 */
	private String auditType;
	/**
	 * Primitive, so false unless set. Nothing here stops several options in one list from being
	 * marked default, or none.
	 */
	private boolean defaultDecision;
	/**
	 * Null until set. Each entry is a WFRejectNodesModel that pairs a node's item id with its
	 * name.
	 */
	private List<WFRejectNodesModel> rejectOptions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public boolean isDefaultDecision() {
		return defaultDecision;
	}

	public void setDefaultDecision(boolean defaultDecision) {
		this.defaultDecision = defaultDecision;
	}

	public List<WFRejectNodesModel> getRejectOptions() {
		return rejectOptions;
	}

	public void setRejectOptions(List<WFRejectNodesModel> rejectOptions) {
		this.rejectOptions = rejectOptions;
	}

}
