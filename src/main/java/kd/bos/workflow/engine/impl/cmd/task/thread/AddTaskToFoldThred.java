/*
 * Runnable that, when run, asks the WorkflowService from ServiceFactory to add a user's existing
 * tasks to a folder, passing the async flag through unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task.thread;

import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AddTaskToFoldThred implements Runnable{
	
	private Long folderId;
	private Long userId;
	private boolean async;
	
	public AddTaskToFoldThred(Long folderId, Long userId, boolean async) {
		super();
		this.folderId = folderId;
		this.userId = userId;
		this.async = async;
	}

	@Override
	public void run() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		// The service takes the user first and the folder second, the reverse of the constructor's
		// order.
		wfService.addExistTaskToFold(userId, folderId, async);
	}
	
}
