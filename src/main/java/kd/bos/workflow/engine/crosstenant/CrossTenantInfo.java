/*
 * Serializable answer from a cross-tenant extension: whether the call crosses tenants (false
 * unless set), the target tenant id and the user who starts the sub process.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;

/**
 * 扩展给出的跨租户结果：是否跨租户、目标租户与子流程发起人。
 */
public class CrossTenantInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean crossTenant;
	private String targetTenantId;
	/**
	 * A boxed Long, so it stays null when no initiator was given.
	 */
	private Long callActityInitiator;

	public boolean isCrossTenant() {
		return crossTenant;
	}

	public void setCrossTenant(boolean crossTenant) {
		this.crossTenant = crossTenant;
	}

	public String getTargetTenantId() {
		return targetTenantId;
	}

	public void setTargetTenantId(String targetTenantId) {
		this.targetTenantId = targetTenantId;
	}

	public Long getCallActityInitiator() {
		return callActityInitiator;
	}

	public void setCallActityInitiator(Long callActityInitiator) {
		this.callActityInitiator = callActityInitiator;
	}

}
