/*
 * Serializable bean holding one item of a test-case path: the node and its activity type, an
 * execution type, an assignee id, a variables map, a modify expression, source and target ids,
 * step and cycle strings and an int level; it has getters and setters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.io.Serializable;
import java.util.Map;

/**
 * 测试用例的一条路径项（由前端以 JSON 传入）：节点、执行方式、处理人、变量及在路径中的位置
 */
public class PathItem implements Serializable {

	/**
	 * Fixed at 1. Changing it makes previously serialized path items fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String nodeId;
	private String activityType;
	private String executionType;
	/**
	 * A boxed Long, so it stays null when no assignee is given.
	 */
	private Long assigneeId;
	/**
	 * The setter stores the given map and the getter returns that same map, so the caller and this
	 * item share and can both mutate it.
	 */
	private Map<String, Object> variables;
	private String modifyExp;
	private String sourceId;
	private String targetId;
	private String step;
	private String cycle;
	/**
	 * A primitive, so it reads 0 when never set, while the object fields read null.
	 */
	private int level;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public String getModifyExp() {
		return modifyExp;
	}

	public void setModifyExp(String modifyExp) {
		this.modifyExp = modifyExp;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
