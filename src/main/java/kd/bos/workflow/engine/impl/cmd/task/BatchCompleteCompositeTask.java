/*
 * Completes a batch of audit tasks in one command, each task with its own variables keyed by task
 * id. execute loads the tasks for those ids and validates each audit-category task with
 * TaskHelper. A task that passes is hidden, quick-completed in async mode, and given a
 * compensation job after DEALWITHCOMPOSITETASK is set to false in its variables. Other categories
 * and exceptions become failure entries, handled ids go into a log entry, and the outcome is
 * returned as a JSON string with success, counts, result and message.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 批量提交复合任务命令
 */
public class BatchCompleteCompositeTask implements Command<String> {

	private Log logger = LogFactory.getLog(getClass());

	private Map<Long, Map<String, Object>> batchTasks;

	private static final String LITERAL = "%s[%s]";

	public BatchCompleteCompositeTask(Map<Long, Map<String, Object>> tasks) {
		// A null map becomes an empty one, so execute returns null instead of failing.
		this.batchTasks = tasks == null ? Collections.emptyMap() : tasks;
	}

	@Override
	public String execute(CommandContext commandContext) {
		if (batchTasks.isEmpty())
			return null;
		JSONObject jsonObject = new JSONObject();
		int failedCount = 0;
		int successCount = 0;
		StringBuilder result = new StringBuilder();
		StringBuilder message = new StringBuilder();
		String resultFinal = "";
		String messageFinal = "";
		List<TaskEntity> tasks = null;		
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// Ids come from the map keys, so each loaded task's id is a key for the variables lookup
		// below.
		Long[] taskids = batchTasks.keySet().toArray(new Long[0]);
		tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids,true);
		// Fixed to true and passed to quickCompleteTask for every task.
		boolean async = true;
		StringBuilder sb = new StringBuilder();
		for (TaskEntity task : tasks) {
			try{
				boolean isAuditTask = BpmnModelUtil.instanceofAuditTask(task.getCategory());		
				if (isAuditTask) {
					Map<String, Object> variable = batchTasks.get(task.getId());
					// A task that fails validation without throwing is neither counted nor
					// reported.
					boolean handle = taskHelper.isValidate(task, variable);		
					if (handle) {				
						if (task.isDisplay()) {
							task.setDisplay(false);
							commandContext.getTaskEntityManager().update(task);
						}
						successCount++;
						sb.append(task.getId()).append(",");
						taskHelper.quickCompleteTask(task, async);
						// Set on the caller's own per-task map after quick completion, so the
						// compensation job receives the flag and the map passed in is changed.
						variable.put(BatchComplateMCTasks.DEALWITHCOMPOSITETASK, false);
						taskHelper.planCompensationTaskJob(task,variable);
					}
				} else {					
					result.append(String.format(ResManager.loadKDString("%1$s“%2$s”的当前节点为人工节点,无法批量处理。", "BatchCompleteCompositeTask_1", "bos-wf-engine", new Object[0]), task.getEntityName().getLocaleValue(), task.getBillNo()));
					failedCount++;
				}
			}catch (Exception e) {
				// Each exception counts one failure and appends a ';'-terminated entry with the
				// bill number, e.g. "B01[reason];".
				logger.error(e);
				failedCount++;
				if (e instanceof WFBizOperationException || e instanceof KDBizException) {
					result.append(String.format(LITERAL, task.getBillNo(), e.getMessage())).append(";");
				} else if (e instanceof WFBizException) {
					result.append(String.format(LITERAL, task.getBillNo(), e.getMessage())).append(";");
				} else if (e instanceof WFObjectNotFoundException) {
					result.append(String.format(LITERAL, task.getBillNo(), ResManager.loadKDString("任务已处理，无法再次提交。", "BatchCompleteCompositeTask_2", "bos-wf-engine", new Object[0]))).append(";");
				} else {
					String errorTemplate = ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。", "BatchCompleteCompositeTask_3", "bos-wf-engine", new Object[0]);
					result.append(String.format(errorTemplate, task.getBillNo(), e.getMessage())).append(";");
				}
			}
		}
		// The log entry lists the handled ids with a trailing comma, e.g. "11,12,".
		if(sb.length() > 0){
			WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务", "BatchCompleteCompositeTask_4", "bos-wf-engine", new Object[0]), sb.toString());
		}
		if (0 != result.length()) {
			resultFinal = result.substring(0, result.toString().length() - 1);
		}
		if (0 != message.length()) {
			messageFinal = message.substring(0, message.toString().length() - 1);
		}
		// When no task was loaded, failedCount becomes exactly 1 and message carries the not-found
		// text; otherwise message stays empty.
		if (WfUtils.isEmptyForCollection(tasks)) {
			failedCount = 1;
			messageFinal= ResManager.loadKDString("当前任务不存在，可能已被处理。","BatchCompleteCompositeTask_5", "bos-wf-engine", new Object[0]);
		}
		jsonObject.put("success", failedCount == 0);
		jsonObject.put("failedCount", failedCount);
		jsonObject.put("successCount", successCount);
		jsonObject.put("result", resultFinal);
		jsonObject.put("message", messageFinal);
		return jsonObject.toJSONString();
	}

	

	/**
	 * 获取当前用户ID
	 *
	 * @return 用户ID
	 */
	private Long getUserId() {
		// Reads the id of the current request's user as a Long.
		return Long.valueOf(RequestContext.get().getUserId());
	}
}
