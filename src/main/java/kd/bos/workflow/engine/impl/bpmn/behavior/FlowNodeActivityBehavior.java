package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Behaviour of a node that leaves at once through its outgoing flows. Nodes that wait override
 * execute, and trigger for the signal that ends the wait.
 */
public abstract class FlowNodeActivityBehavior implements ActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected static Log logger = LogFactory.getLog(FlowNodeActivityBehavior.class);

	/**
	 * Each behaviour has its own helper, and every execution passing the node uses it.
	 */
	protected BpmnActivityBehavior bpmnActivityBehavior = new BpmnActivityBehavior();

	@Override
	public void execute(DelegateExecution execution) {
		leave(execution);
	}

	/**
	 * Takes the outgoing flows whose conditions hold.
	 */
	public void leave(DelegateExecution execution) {
		bpmnActivityBehavior.performDefaultOutgoingBehavior((ExecutionEntity) execution);
	}

	/**
	 * Takes every outgoing flow, whatever its condition.
	 */
	public void leaveIgnoreConditions(DelegateExecution execution) {
		bpmnActivityBehavior.performIgnoreConditionsOutgoingBehavior((ExecutionEntity) execution);
	}

	/**
	 * Nodes that wait for a signal override this; the others are never waiting.
	 */
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		// Reaching this means a trigger came to a node that never waits, so the command fails.
		throw new WFEngineException("this activity isn't waiting for a trigger");
	}
}
