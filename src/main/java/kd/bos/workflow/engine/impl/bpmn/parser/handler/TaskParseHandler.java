/*
 * Assigns plain Task elements the behaviour built by the parse's activity behaviour factory.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

public class TaskParseHandler extends AbstractActivityBpmnParseHandler<Task> {
	
	public Class<? extends BaseElement> getHandledType() {
		return Task.class;
	}

	protected void executeParse(BpmnParse bpmnParse, Task task) {
		// Stored directly; this handler has no wrapping step.
		task.setBehavior(bpmnParse.getActivityBehaviorFactory().createTaskActivityBehavior(task));
	}
}
