package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Behaviour of a gateway: where branches split or meet.
 */
public abstract class GatewayActivityBehavior extends FlowNodeActivityBehavior {

	/**
	 * Adds no behaviour: a gateway leaves at once unless a subclass overrides execute.
	 */
	private static final long serialVersionUID = 1L;

}
