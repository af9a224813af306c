/*
 * A task handler adds an after-sign to the node of their own task. execute calls the inherited
 * validate and returns any message it gives instead of throwing. If validation passes, it writes
 * an operation log and loads the task's execution. It then clears any after-sign already made for
 * the same activity instance and creates a new one from the serialized AddSignInfo. Finally it
 * drops the node's rejectToForkInnerAndSkip variable from the process instance and, if BEC event
 * dispatch is enabled, fires wf.AfterAddAssignEvent.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/*
 * 后加签
 */
public class TaskAddSignAfterCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	/**
	 * Task whose node gets the after-sign; it is used to find the execution and is stored on the
	 * operation log.
	 */
	private Long taskId;

	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignAfterCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
		this.processInstanceId = processInstanceId;
		this.taskId = taskId;
		this.addSignInfo = addSignInfo;
	}

	@Override
	public String execute(CommandContext commandContext) {

		// Validation uses the add-sign type and owner id from AddSignInfo.
		String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType(),
				addSignInfo.getOwnerId());
		if (WfUtils.isNotEmpty(result)) {
			// The caller gets either this message or ADDSINGSUCCESS as the command's result.
			return result;
		}
		saveOperationLog(commandContext, taskId);
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);

		// 检查是否存在加签
		QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter qActityId = new QFilter("activityid", "=", execution.getActivityId());
		// The match is scoped to the current activity instance, so repeating an after-sign on the
		// same running node replaces the earlier one.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		QFilter qType = new QFilter("type", "=", AddSignConstant.ADDSIGNAFTER);
		QFilter[] qFilters = new QFilter[] { qActityId, qActInstId, qType, qInstanceId };
		List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		// 已经存在加签,清理掉
		if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
			// Clearing runs before createDynProcess, so only the newly built after-sign remains
			// for this node.
			DynProcessProcessorHelper.clearDynProcess(execution, AddSignConstant.ADDSIGNAFTER);
		}
		// 进行后加签操作
		execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
		// The current flow element must be a FlowNode, or the cast throws a ClassCastException.
		DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) execution.getCurrentFlowElement(),
				AddSignConstant.ADDSIGNAFTER, new HashMap<String, Object>());

		// For an activity "UserTask1" the key is "UserTask1_rejectToForkInnerAndSkip"; it is
		// removed from the process instance, not from the task's execution.
		String key = String.format("%s_%s", execution.getCurrentActivityId(), "rejectToForkInnerAndSkip");
		execution.getProcessInstance().removeVariable(key);

		// 事件触发
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("currentNodeId", execution.getActivityId());
			// The message map is sent through its toString form; a null map would already have
			// failed while the log was written.
			jsonMap.put("addSignMsg", addSignInfo.getAddSingMsg().toString());

			EventTriggerCmd eventCmd = new EventTriggerCmd("wf.AfterAddAssignEvent", execution, jsonMap);
			eventCmd.execute(commandContext);
		}

		return AddSignConstant.ADDSINGSUCCESS;
	}

	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {

		LocaleString localeString = new LocaleString();

		for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
			// Each language key maps to its value with the prefix up to the first colon removed.
			localeString.put(entry.getKey(), getAddSignMsgStr(entry.getValue()));
		}
		return localeString;
	}

	// 删除多语前缀类型
	private String getAddSignMsgStr(String addSignMsgStr) {
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}

		// "en_US:ok" becomes "ok"; a value without a colon is kept whole, because indexOf returns
		// -1.
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType(OperationLogEntityConstants.TYPE_ADDSIGN);
		// The request user id is parsed as a long, so a non-numeric id throws a
		// NumberFormatException before anything is saved.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));

		operationLog.setNote(WfUtils.getPromptWordLocaleString("后加签", "TaskAddSignAfterCmd_0", "bos-wf-engine"));

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

}
