package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What an instance of a multi-instance node reports to its root: its execution, its task and how
 * the task came about ("byHand" for a task created for a person).
 */
public class ChildInstanceReport {

	/**
	 * The execution and the task are fixed when the report is made; only the execution type can be
	 * changed afterwards, through setExecutionType.
	 */
	private final DelegateExecution execution;
	private final TaskEntity task;
	private String executionType;

	public ChildInstanceReport(DelegateExecution execution, TaskEntity task, String executionType) {
		this.execution = execution;
		this.task = task;
		this.executionType = executionType;
	}

	public DelegateExecution getExecution() {
		return execution;
	}

	public TaskEntity getTask() {
		return task;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}
}
