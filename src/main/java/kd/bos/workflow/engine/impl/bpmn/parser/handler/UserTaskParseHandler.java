/*
 * Gives a user task the user task behavior, wrapped by
 * DefaultActivityBehaviorFactory.warpActivityBehavior. The inherited parse may then add a
 * multi-instance wrapper.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;

/**
 * 用户任务。
 */
public class UserTaskParseHandler extends AbstractActivityBpmnParseHandler<UserTask> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return UserTask.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, UserTask element) {
		// The wrapper takes both the created behavior and the element.
		element.setBehavior(DefaultActivityBehaviorFactory.warpActivityBehavior(
				bpmnParse.getActivityBehaviorFactory().createUserTaskActivityBehavior(element), element));
	}

}
