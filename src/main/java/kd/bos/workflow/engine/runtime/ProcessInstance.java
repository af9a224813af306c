/*
 * Process instance view that extends Execution with its definition's id, name, key and version,
 * plus deployment id, business key, process variables and starting user id.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface ProcessInstance extends Execution {

	Long getProcessDefinitionId();

	String getProcessDefinitionName();

	String getProcessDefinitionKey();

	Integer getProcessDefinitionVersion();

	Long getDeploymentId();

	String getBusinessKey();

	@Override
	boolean isSuspended();
	
	Map<String, Object> getProcessVariables();

	@Override
	ILocaleString getName();
	
	@Override
	ILocaleString getDescription();

	Long getStartUserId();
}
