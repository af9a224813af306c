/*
 * Runnable that, when run, has the WorkflowService from ServiceFactory apply one rule to a user's
 * existing tasks for the given scene.
 */
package kd.bos.workflow.engine.impl.cmd.task.thread;

import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ExecuteRuleThread implements Runnable{
	private Long ruleId;
	private Long userId;
	private String scene;
	
	public ExecuteRuleThread(Long ruleId, Long userId, String scene) {
		super();
		this.ruleId = ruleId;
		this.userId = userId;
		this.scene = scene;
	}

	@Override
	public void run() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		// The service takes the user first and the rule second, the reverse of the constructor's
		// order.
		wfService.applyRuleToExistTask(userId, ruleId, scene);
	}
	
}
