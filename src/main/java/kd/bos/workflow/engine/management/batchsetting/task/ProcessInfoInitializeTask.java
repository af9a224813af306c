/*
 * Initializes process info for every process definition the management service reports as pending,
 * one definition at a time. Each failure is counted, logged and added to a localized message, and
 * the loop continues with the next id. At the end it feeds back the failed and succeeded counts
 * and the joined messages.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ProcessInfoInitializeTask extends AbstractTask {

	private Log log = LogFactory.getLog(getClass());

	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// Only an actual Boolean.TRUE enables ongoing definitions. A missing value or the String
		// "true" leaves it false.
		boolean includeOngoing = Boolean.TRUE.equals(params.get("ongoing"));
		// String.valueOf turns a missing value into the text "null" rather than null.
		String language = String.valueOf(params.get("language"));
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = wfService.getRepositoryService();
		List<Long> procDefIds = wfService.getManagementService().findToBeInitializedProcDefIds(includeOngoing);
		// With nothing to initialize the task returns without sending any custom result data.
		if (procDefIds.isEmpty()) {
			return;
		}
		int progress = 0;
		int failedCount = 0;
		int successCount = 0;
		StringBuilder failedMsg = new StringBuilder();
		int size = procDefIds.size();
		for (int i = 0; i < size; i++) {
			Long procDefId = procDefIds.get(i);
			LocaleString descLocalStrinfg = ResManager.getLocaleString("初始化批量设置流程数据  %1$s / %2$s",
					"ProcessInfoInitializeTask_1", "bos-wf-engine");
			String desc = String.format(descLocalStrinfg.get(language), i + 1, size);
			// Progress is computed before the item is processed. With 4 ids it reports 0, 25, 50
			// and 75, so it never reaches 100 inside the loop.
			progress = 100 * i / size;
			feedbackProgress(progress, desc, null);
			if (isStop()) {
				stop();
			}
			try {
				initProcessInfo(wfService, procDefId, language);
				successCount++;
			} catch (Exception e) {
				failedCount++;
				// The definition is loaded again, with only name and key, so the failure message
				// can name it.
				ProcessDefinitionEntity entity = (ProcessDefinitionEntity) repositoryService.findEntityById(procDefId, "wf_processdefinition", "name,key");
				LocaleString failedMsgLocalStrinfg = ResManager.getLocaleString("初始化流程失败，流程名称：%1$s，流程编码：%2$s，原因：%3$s。",
						"ProcessInfoInitializeTask_2", "bos-wf-engine");
				// Each message is prefixed with two spaces so that successive failures stay
				// separated in one string.
				failedMsg.append("  ").append(String.format(failedMsgLocalStrinfg.get(language),entity.getName(),entity.getKey(),e.getMessage()));
				log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("failed", failedCount);
		result.put("successed", successCount);
		result.put("failedMessage", failedMsg.toString());
		feedbackCustomdata(result);
	}

	private void initProcessInfo(WorkflowService wfService, Long procDefId, String language) {
		wfService.getManagementService().initProcessInfoByProcDefId(procDefId, language);
	}
}
