/*
 * Lets an element expose and replace its list of execution listeners.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 *	带执行监听器的元素的接口
 */
public interface HasExecutionListeners {

	List<ActivitiListener> getExecutionListeners();

	void setExecutionListeners(List<ActivitiListener> executionListeners);

}
