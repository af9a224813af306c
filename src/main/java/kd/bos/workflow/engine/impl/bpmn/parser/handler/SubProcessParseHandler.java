/*
 * Handles embedded subprocesses. It sets a subprocess behavior on the container and then has
 * BpmnParse parse the elements inside it.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 嵌入子流程：设置子流程行为，再解析子流程内的元素。
 */
public class SubProcessParseHandler extends AbstractActivityBpmnParseHandler<SubProcess> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return SubProcess.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, SubProcess subProcess) {
		// Set before the children are processed, so the container already has its behavior while
		// its inner elements are parsed.
		subProcess.setBehavior(bpmnParse.getActivityBehaviorFactory().createSubprocessActivityBehavior(subProcess));
		bpmnParse.processFlowElements(subProcess.getFlowElements());
	}

}
