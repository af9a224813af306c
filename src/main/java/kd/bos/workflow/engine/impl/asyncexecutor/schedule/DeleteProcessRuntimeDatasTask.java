/*
 * Scheduled task that, once the process engine is initialized, asks the workflow history service
 * to delete the runtime data of finished processes.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 删除已完成流程的运行时数据
 * 
 * 
 */
public class DeleteProcessRuntimeDatasTask extends AbstractTask {

	public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
		// Returns without touching the service when the engine is not initialized.
		if (!ProcessEngines.isInitialized()) {
			return;
		}
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		service.getHistoryService().deleteFinishedProcessDatas();
	}
}
