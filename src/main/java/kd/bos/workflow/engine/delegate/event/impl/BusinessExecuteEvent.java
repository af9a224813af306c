package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Outcome of a business operation run by the engine (success or failure): the operation, its
 * message and parameters, and the task it ran for.
 */
public class BusinessExecuteEvent extends ActivitiEventImpl {

	protected String operation;
	protected String msg;
	/**
	 * Declared as Object, so listeners must check its type before they use it.
	 */
	protected Object params;
	protected Long taskId;

	public BusinessExecuteEvent(ActivitiEventType type, String operation, String msg, Object params, Long taskId) {
		// Only the type goes to the base class; the execution, instance and definition ids stay
		// null until they are set.
		super(type);
		this.operation = operation;
		this.msg = msg;
		this.params = params;
		this.taskId = taskId;
	}

	public String getOperation() {
		return operation;
	}

	public String getMsg() {
		return msg;
	}

	public Object getParams() {
		return params;
	}

	public Long getTaskId() {
		return taskId;
	}
}
