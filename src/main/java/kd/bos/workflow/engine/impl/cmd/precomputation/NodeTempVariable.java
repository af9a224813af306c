package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What precomputation remembers about one node it passed: the node and its task, the nodes it was
 * reached from, and the outcome (handlers, decision, execution type).
 */
public class NodeTempVariable {

	private String nodeId;
	private FlowElement currentFlowElement;
	private TaskEntity currentTask;
	private Set<String> preNodeIds = new LinkedHashSet<>();
	private List<Long> assigneeId = new ArrayList<>();
	private String auditNumber;
	private String auditType;
	private String executionType;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public FlowElement getCurrentFlowElement() {
		return currentFlowElement;
	}

	public void setCurrentFlowElement(FlowElement currentFlowElement) {
		this.currentFlowElement = currentFlowElement;
	}

	public TaskEntity getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(TaskEntity currentTask) {
		this.currentTask = currentTask;
	}

	public Set<String> getPreNodeIds() {
		return preNodeIds;
	}

	/**
	 * Records that the node nodeId is reached from preNodeId.
	 */
	public void addPreNodeId(String nodeId, String preNodeId) {
		this.nodeId = nodeId;
		this.preNodeIds.add(preNodeId);
	}

	public List<Long> getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(List<Long> assigneeId) {
		this.assigneeId = assigneeId;
	}

	public String getAuditNumber() {
		return auditNumber;
	}

	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}
}
