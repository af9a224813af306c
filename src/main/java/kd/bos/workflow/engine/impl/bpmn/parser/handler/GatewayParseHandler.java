/*
 * One handler class serves any gateway subtype chosen at construction. Each instance handles
 * exactly the class passed in, and every such gateway gets the behavior from
 * createWarpGatewayActivitybehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 包容网关、复杂网关：分支与汇聚由网关包装行为处理。
 */
public class GatewayParseHandler extends AbstractActivityBpmnParseHandler<Gateway> {

	/**
	 * Returned unchanged by getHandledType, so one instance is needed for each gateway class to be
	 * handled.
	 */
	protected Class<? extends BaseElement> handledType;

	public GatewayParseHandler(Class<? extends Gateway> handledType) {
		this.handledType = handledType;
	}

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return handledType;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, Gateway element) {
		element.setBehavior(bpmnParse.getActivityBehaviorFactory().createWarpGatewayActivitybehavior(element));
	}

}
