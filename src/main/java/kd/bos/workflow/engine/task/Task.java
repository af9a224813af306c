/*
 * Mutable task view extending TaskInfo with setters for id, description, priority, owner,
 * assignee, due date, category, parent task and form key, plus delegation state and suspension.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public interface Task extends TaskInfo {

	/**
	 * 设置对象ID
	 */
	void setId(Long taskId);

	void setDescription(String description);

	void setPriority(int priority);

	void setOwner(String owner);

	void setAssignee(ILocaleString assignee);

	String getDelegationState();

	void setDelegationState(String delegationState);

	void setDueDate(Date dueDate);

	void setCategory(String category);

	void setParentTaskId(Long parentTaskId);

	void setFormKey(String formKey);

	boolean isSuspended();

	@Override
	String getBusinessKey();

}
