package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.event.util.WaitEventUtil;

/**
 *	带业务事件参数的任务 <br>
 *	广播、等待等节点的基类：抛出或等待业务事件时携带的参数
 */
public abstract class EventSupportTask extends Task {

	protected List<EventParam> eventParams = new ArrayList<EventParam>();
	protected String entityId;
	protected String entityName;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public List<EventParam> getEventParams() {
		return eventParams;
	}

	public void setEventParams(List<EventParam> eventParams) {
		this.eventParams = eventParams;
	}

	/**
	 * The event parameters as a JSON object: number to value, expression values evaluated
	 * against the bill of the execution.
	 */
	public ObjectNode getEventParamsJson(DelegateExecution execution) {
		// Reads the current list, so parameters set through setEventParams are the ones used.
		return WaitEventUtil.getEventParamsJson(execution, eventParams);
	}

	/**
	 * Replaces the event parameters by clones of the other task's; none in the other task gives
	 * an empty list.
	 */
	protected void cloneEventParams(EventSupportTask otherElement) {
		// A fresh list even when the other task has none, so the two tasks never share one
		// parameter list.
		eventParams = new ArrayList<EventParam>();
		if (otherElement.getEventParams() != null) {
			for (EventParam param : otherElement.getEventParams()) {
				eventParams.add(param.clone());
			}
		}
	}
}
