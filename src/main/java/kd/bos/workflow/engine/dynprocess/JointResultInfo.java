/*
 * Carries a snapshot of a joint audit as a serializable bean: three vote counters and the list of
 * JointAuditInfo votes. The counters are independent ints. Nothing here checks that completed plus
 * active equals the total, or that the list size matches the completed count, so whoever builds
 * the instance keeps them consistent.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.List;

/**
 * The state of a joint audit handed to a third-party plug-in: how many participants there are, how
 * many voted, how many are still to vote, and the votes.
 */
public class JointResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int nrOfInstances;
	private int nrOfCompletedInstances;
	private int nrOfActiveInstances;
	/**
	 * Stored as the reference passed in, so later changes to that list show through the getter. It
	 * stays null when the no-argument constructor is used.
	 */
	private List<JointAuditInfo> auditInfos;

	public JointResultInfo() {
	}

	public JointResultInfo(int nrOfInstances, int nrOfCompletedInstances, int nrOfActiveInstances, List<JointAuditInfo> auditInfos) {
		this.nrOfInstances = nrOfInstances;
		this.nrOfCompletedInstances = nrOfCompletedInstances;
		this.nrOfActiveInstances = nrOfActiveInstances;
		this.auditInfos = auditInfos;
	}

	public int getNrOfInstances() {
		return nrOfInstances;
	}

	public void setNrOfInstances(int nrOfInstances) {
		this.nrOfInstances = nrOfInstances;
	}

	public int getNrOfCompletedInstances() {
		return nrOfCompletedInstances;
	}

	public void setNrOfCompletedInstances(int nrOfCompletedInstances) {
		this.nrOfCompletedInstances = nrOfCompletedInstances;
	}

	public int getNrOfActiveInstances() {
		return nrOfActiveInstances;
	}

	public void setNrOfActiveInstances(int nrOfActiveInstances) {
		this.nrOfActiveInstances = nrOfActiveInstances;
	}

	public List<JointAuditInfo> getAuditInfos() {
		return auditInfos;
	}

	public void setAuditInfos(List<JointAuditInfo> auditInfos) {
		this.auditInfos = auditInfos;
	}

	@Override
	public String toString() {
		// Appending auditInfos calls the list's toString, which in turn uses
		// JointAuditInfo.toString for each vote, so every vote's message appears in the output.
		return "JointResultInfo [nrOfInstances=" + nrOfInstances + ", nrOfCompletedInstances=" + nrOfCompletedInstances + ", nrOfActiveInstances=" + nrOfActiveInstances + ", auditInfos=" + auditInfos + "]";
	}

}
