/*
 * Gives a call activity the call activity behavior, wrapped by
 * DefaultActivityBehaviorFactory.warpActivityBehavior. With loop characteristics, the inherited
 * parse wraps the element's behavior again in a multi-instance behavior.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;

/**
 * 调用活动（子流程）。
 */
public class CallActivityParseHandler extends AbstractActivityBpmnParseHandler<CallActivity> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return CallActivity.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, CallActivity element) {
		// The created behavior and the element both go to the static wrapper, and the wrapper's
		// result is what the element keeps.
		element.setBehavior(DefaultActivityBehaviorFactory.warpActivityBehavior(
				bpmnParse.getActivityBehaviorFactory().createCallActivityBehavior(element), element));
	}

}
