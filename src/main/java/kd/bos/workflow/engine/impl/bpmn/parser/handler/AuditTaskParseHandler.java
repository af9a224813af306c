/*
 * Gives each AuditTask its runtime behaviour while a BPMN model is parsed. The parse's activity
 * behaviour factory builds the audit behaviour, warpActivityBehavior wraps it together with the
 * element, and the wrapped result is stored on the element.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class AuditTaskParseHandler extends AbstractActivityBpmnParseHandler<AuditTask> {
	public Class<? extends BaseElement> getHandledType() {
		return AuditTask.class;
	}
	
	protected void executeParse(BpmnParse bpmnParse, AuditTask element) {
	    ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createAuditTaskActivityBehavior(element), element);
	    element.setBehavior(behavior);
	}
}
