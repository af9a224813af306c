/*
 * Base for BPMN behaviors that holds a shared log and two public ways to leave a node. Both ways
 * end in performOutgoingBehavior, which plans taking the outgoing sequence flows on the current
 * agenda.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * BPMN元素行为操作
 * 
 * 
 */
public class BpmnActivityBehavior implements Serializable {

	private static final long serialVersionUID = 1L;
	
	protected static Log log = LogFactory.getLog(BpmnActivityBehavior.class);

	/**
	 * 离开该节点行为
	 * 
	 * @param activityExecution
	 *            执行对象
	 */
	public void performDefaultOutgoingBehavior(ExecutionEntity activityExecution) {
		performOutgoingBehavior(activityExecution, true, false);
	}

	/**
	 * 按照直接顺序离开
	 * 
	 * @param activityExecution  活动流转指针
	 */
	public void performIgnoreConditionsOutgoingBehavior(ExecutionEntity activityExecution) {
		performOutgoingBehavior(activityExecution, false, false);
	}

	/** 离开节点行为 */
	protected void performOutgoingBehavior(ExecutionEntity execution, boolean checkConditions,
			boolean throwExceptionIfExecutionStuck) {
		// The checkConditions and stuck flags are not read here, and the agenda call always passes
		// true, so both public entry points plan the same operation unless a subclass overrides
		// this method.
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation(execution, true);
	}

}
