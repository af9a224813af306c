/*
 * Abstract base for event definitions; each subclass must return its own type from clone.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	事件定义 <br>
 *	业务流程模型中事件定义的基类
 */
public abstract class EventDefinition extends BaseElement {

	@Override
	public abstract EventDefinition clone();
}
