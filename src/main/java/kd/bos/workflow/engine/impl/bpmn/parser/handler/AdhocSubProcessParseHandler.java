/*
 * Handles ad hoc subprocess elements along the same path as the embedded subprocess handler. The
 * difference is that the container gets an ad hoc subprocess behavior.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.AdhocSubProcess;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 自由子流程：设置自由子流程行为，再解析其中的元素。
 */
public class AdhocSubProcessParseHandler extends SubProcessParseHandler {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return AdhocSubProcess.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, SubProcess subProcess) {
		// The container's behavior is set before its child flow elements are handed back to
		// BpmnParse, so the nested elements are parsed afterwards.
		subProcess.setBehavior(bpmnParse.getActivityBehaviorFactory().createAdhocSubprocessActivityBehavior(subProcess));
		bpmnParse.processFlowElements(subProcess.getFlowElements());
	}

}
