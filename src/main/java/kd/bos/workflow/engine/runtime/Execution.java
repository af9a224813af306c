/*
 * Read-only view of an execution: its id, suspended and ended flags, current activity, links to
 * parent, super and root executions, and localized texts.
 */
package kd.bos.workflow.engine.runtime;

import kd.bos.dataentity.entity.ILocaleString;

public interface Execution {

	Long getId();
	
	boolean isSuspended();
	
	boolean isEnded();
	
	String getActivityId();
	
	Long getProcessInstanceId();
	
	Long getParentId();
	
	Long getSuperExecutionId();
	
	Long getRootProcessInstanceId();

	ILocaleString getName();

	ILocaleString getDescription();
	
	String getEntityNumber();
}
