package kd.bos.workflow.engine.delegate.event;

/**
 * A sequence flow was taken: the flow id and the nodes at both of its ends.
 */
public interface ActivitiSequenceFlowTakenEvent extends ActivitiEvent {

	/**
	 * Id of the sequence flow itself, not of either node it joins.
	 */
	String getId();

	String getSourceActivityId();

	String getSourceActivityName();

	String getSourceActivityType();

	/**
	 * Class name of the source node's behaviour.
	 */
	String getSourceActivityBehaviorClass();

	String getTargetActivityId();

	String getTargetActivityName();

	String getTargetActivityType();

	String getTargetActivityBehaviorClass();
}
