/*
 * Serializable holder of what a CrossTenantInteraction extension is given when it decides whether
 * a call activity crosses tenants: the bill's entity number and business key, the process instance
 * and definition ids, the node id, and the call activity's input parameters. All values are filled
 * through setters, and any value not set stays null.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;
import java.util.Map;

/**
 * 判断调用活动是否跨租户时交给扩展的信息：发起的单据、流程与节点，以及调用活动的输入参数。
 */
public class CrossTenantArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityNumber;
	private String businesskey;
	/**
	 * The setter stores the caller's map reference itself, so later changes to that map show here.
	 */
	private Map<String, Object> inParameters;
	/**
	 * The boxed Long ids are null until they are set.
	 */
	private Long processInstanceId;
	private Long processDefinitionId;
	private String activityId;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public Map<String, Object> getInParameters() {
		return inParameters;
	}

	public void setInParameters(Map<String, Object> inParameters) {
		this.inParameters = inParameters;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

}
