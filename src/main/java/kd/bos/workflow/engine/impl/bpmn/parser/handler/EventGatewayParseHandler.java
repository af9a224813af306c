/*
 * Gives an event gateway the event-based gateway behavior created from the element. The inherited
 * parse may wrap it for loop characteristics.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 事件网关。
 */
public class EventGatewayParseHandler extends AbstractActivityBpmnParseHandler<EventGateway> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return EventGateway.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, EventGateway element) {
		element.setBehavior(bpmnParse.getActivityBehaviorFactory().createEventBasedGatewayActivityBehavior(element));
	}

}
