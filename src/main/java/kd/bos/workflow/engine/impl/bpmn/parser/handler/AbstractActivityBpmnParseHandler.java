/*
 * Runs the inherited flow-node parse first. When the element is an Activity with loop
 * characteristics, it then replaces the behavior on that activity with a sequential or parallel
 * multi-instance behavior built around it. The inner behavior is whatever the element holds once
 * the inherited parse returns.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MultiInstanceLoopCharacteristics;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 节点解析处理器基类：节点配置了多实例时，把节点行为包成串行或并行多实例行为。
 *
 * @param <T> 处理的节点类型
 */
public abstract class AbstractActivityBpmnParseHandler<T extends FlowNode> extends AbstractFlowNodeBpmnParseHandler<T> {

	@Override
	public void parse(BpmnParse bpmnParse, BaseElement element) {
		super.parse(bpmnParse, element);
		// Non-activity flow nodes, and activities without loop characteristics, keep the behavior
		// the inherited parse left on them.
		if (element instanceof Activity && ((Activity) element).getLoopCharacteristics() != null) {
			createMultiInstanceLoopCharacteristics(bpmnParse, (Activity) element);
		}
	}

	/**
	 * Passes the element's current behavior as the inner behavior. If that behavior is non-null
	 * and not an AbstractBpmnActivityBehavior, the cast throws ClassCastException.
	 */
	protected void createMultiInstanceLoopCharacteristics(BpmnParse bpmnParse, Activity modelActivity) {
		MultiInstanceLoopCharacteristics loopCharacteristics = modelActivity.getLoopCharacteristics();
		// isSequential picks the sequential factory method; false picks the parallel one.
		if (loopCharacteristics.isSequential()) {
			modelActivity.setBehavior(bpmnParse.getActivityBehaviorFactory().createSequentialMultiInstanceBehavior(modelActivity,
					(AbstractBpmnActivityBehavior) modelActivity.getBehavior()));
		} else {
			modelActivity.setBehavior(bpmnParse.getActivityBehaviorFactory().createParallelMultiInstanceBehavior(modelActivity,
					(AbstractBpmnActivityBehavior) modelActivity.getBehavior()));
		}
	}

}
