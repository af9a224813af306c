/*
 * Transfers running process instances to a new creator, one comma-separated execution id at a
 * time. For each id it loads the process instance and finds the id of the first user task in its
 * BPMN model. It then writes an "execution" transfer log, sets the creator to receiverIds, marks
 * priorityShow as "transfer", and updates the matching historic process instance when one exists.
 * An exception stops only the current id, which is counted as failed with its message. A "title"
 * summary and a "details" text of failure messages are returned.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class TransferWorkflowExecutionsCmd implements Command<Map<String, String>>, Serializable {

	private String executionIds;
	private String transferId;
	private String receiverIds;

	public TransferWorkflowExecutionsCmd(String executionIds, String transferId, String receiverIds) {
		this.executionIds = executionIds;
		this.transferId = transferId;
		this.receiverIds = receiverIds;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {

		Map<String, String> results = new HashMap<>();

		StringBuilder resultSb = new StringBuilder();
		int success = 0;
		int fail = 0;
		// Unlike the scheme transfer, receiverIds is parsed as a single long below, so a list of
		// several receivers makes every id fail.
		String[] split = executionIds.split(",");
		for (String executionId : split) {
			String result = "";
			try {

				ExecutionEntityManager manager = commandContext.getExecutionEntityManager();
				// If no instance is found, the call below throws, and the loop counts that id as a
				// failure instead of aborting.
				ExecutionEntity execution = manager.findProcessInstanceById(Long.parseLong(executionId));
				// 获取第一个人工活动节点信息
				String userActivityId = queryFirstUserTaskInfo(execution);

				commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(transferId),
						receiverIds, Long.parseLong(executionId), execution.getProcessDefinitionId(), 0L, userActivityId,
						"execution");
				execution.setCreatorId(Long.parseLong(receiverIds)); // 创建人
				execution.setPriorityShow("transfer"); // 移交标识
				manager.update(execution);

				// 同时更新历史流程实例
				HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = commandContext
						.getHistoricProcessInstanceEntityManager();
				// The historic instance is looked up by the runtime execution's id; when it is
				// missing, only the runtime record is changed.
				HistoricProcessInstanceEntity hisProcInstEntity = historicProcessInstanceEntityManager
						.findById(execution.getId());
				if (hisProcInstEntity != null) {
					hisProcInstEntity.setCreatorId(Long.parseLong(receiverIds)); // 创建人
					hisProcInstEntity.setPriorityShow("transfer");
					historicProcessInstanceEntityManager.update(hisProcInstEntity);
				}
				result = "OK";
			} catch (Exception e) {
				result = e.getMessage();
			}
			// A null exception message also ends up here as a failure, because
			// equalsIgnoreCase(null) returns false.
			if ("OK".equalsIgnoreCase(result)) {
				success++;
			} else {
				fail++;
				resultSb.append(result).append("\r\n");
			}
		}

		// Total, success and fail always add up, since each split entry increments exactly one
		// counter.
		String title = String.format(ResManager.loadKDString("移交%1$s条涉及的在办申请，成功%2$s条，失败%3$s条。",
				"TransferWorkflowExecutionsCmd_1", "bos-wf-engine"), split.length, success, fail);
		StringBuilder details = new StringBuilder();
		if (resultSb.length() > 0) {
			details.append(
					ResManager.loadKDString("失败原因:", "TransferWorkflowExecutionsCmd_2", "bos-wf-engine")).append(resultSb);
		}

		results.put("title", title);
		results.put("details", details.toString());
		return results;
	}

	private String queryFirstUserTaskInfo(ExecutionEntity entity) {
		Long processInstanceId = entity.getProcessInstanceId();
		Long processDefinitionId = entity.getProcessDefinitionId();
		// The model is resolved with both the definition and instance ids, and the first user task
		// of its main process provides the activity id stored in the transfer log.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		UserTask userTask = BpmnModelUtil.getFirstUserTask(process);
		return userTask.getId();
	}
}
