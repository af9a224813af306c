/*
 * Decides whether every task in a batch may be transferred. With no preloaded tasks, each id is
 * loaded from the runtime task store; otherwise the given tasks are checked directly, and both
 * loops stop at the first refusal. For each task, a transfer entry in its control JSON decides on
 * its own. Without control data, the flag is read from the task's BPMN element according to its
 * category. Other categories, a task not found or a failure loading the model give false, while an
 * empty batch gives true.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;

public class AllTasksAllowTransferCmd implements Command<Boolean> {

	private static final Log log = LogFactory.getLog(AllTasksAllowTransferCmd.class);

	private List<Long> taskIds;
	private List<TaskInfo> tasks;

	public AllTasksAllowTransferCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public AllTasksAllowTransferCmd(List<Long> taskIds, List<TaskInfo> tasks) {
		this.taskIds = taskIds;
		this.tasks = tasks;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		// With no preloaded tasks the ids are used; an empty id list then yields true because no
		// task refuses.
		if (tasks == null || tasks.isEmpty()) {
			return isAllTasksAllowTransfer(commandContext);
		} else {
			return isAllTasksAllowTransfer(commandContext, tasks);
		}
	}

	public boolean isAllTasksAllowTransfer(CommandContext commandContext) {
		boolean isAllTasksAllowTransfer = true;
		for (Long taskId : taskIds) {
			if (!isAllowTransfer(commandContext, taskId)) {
				isAllTasksAllowTransfer = false;
				break;
			}
		}
		return isAllTasksAllowTransfer;
	}

	private Boolean isAllTasksAllowTransfer(CommandContext commandContext, List<TaskInfo> tasks) {
		boolean isAllTasksAllowTransfer = true;
		for (TaskInfo task : tasks) {
			// Passing a null id makes isAllowTransfer use the given task as is, without a lookup.
			if (!isAllowTransfer(commandContext, null, task)) {
				isAllTasksAllowTransfer = false;
				break;
			}
		}
		return isAllTasksAllowTransfer;
	}

	public static boolean isAllowTransfer(CommandContext commandContext, Long taskId) {
		return isAllowTransfer(commandContext, taskId, null);
	}

	private static boolean isAllowTransfer(CommandContext commandContext, Long taskId, TaskInfo taskEntity) {
		if (taskEntity == null && taskId != null) {
			// Only these six fields are loaded, enough for the control check and the model lookup.
			taskEntity = commandContext.getTaskEntityManager().findById(taskId, String.format("%s,%s,%s,%s,%s,%s", "id", "taskDefinitionKey", "processInstanceId", "processDefinitionId", "category", "control"));
		}
		boolean isAllowTransfer = false;
		if (taskEntity != null) {
			String control = taskEntity.getControl();
			// Non-blank control JSON decides alone: a missing transfer entry means not allowed,
			// and the model is not read.
			if (StringUtils.isNotBlank(control)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = SerializationUtils.fromJsonString(control, Map.class);
				Object transfer = map.get("transfer");
				return transfer != null && (boolean) transfer;
			}

			Long processInstanceId = taskEntity.getProcessInstanceId();
			BpmnModel bpmnModel;
			try {
				// A failure loading the model is logged, and the task is refused instead of the
				// error being thrown.
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), processInstanceId);
			} catch (Exception e) {
				log.error(WfUtils.getExceptionStacktrace(e));
				return Boolean.FALSE;
			}

			String currentActivityId = taskEntity.getTaskDefinitionKey();
			String category = taskEntity.getCategory();

			// Each case casts the element found under the task definition key to the class named
			// by the category and reads its allow-transfer flag. Any other category keeps false.
			switch (category) {
			case "UserTask":
				UserTask userTask = (UserTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = userTask.isAllowTransfer();
				break;
			case "AuditTask":
				AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = auditTask.isAllowTransfer();
				break;
			case "YunzhijiaTask":
				YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = yunzhijiaTask.isAllowTransfer();
				break;
			case "BillTask":
				BillTask billTask = (BillTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = billTask.isAllowTransfer();
				break;
			default:
				break;
			}
		}
		return isAllowTransfer;
	}

}
