/*
 * A task handler adds a before-sign: the current task is skipped and control passes to the added
 * signers before the node continues. execute validates and returns any message it gets. If
 * validation passes, it logs the action and loads the task's execution. It then adjusts two
 * variables that would otherwise change routing, and runs SkipTaskAndContinueCmd with the
 * serialized AddSignInfo and dyntype "addsignbefore". After that it may notify the added users and
 * fire wf.AfterAddBeforeAssignEvent.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/*
 * 前加签
 */
public class TaskAddSignBeforeCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	/**
	 * This command also uses the task id when building the notification, to load the task and set
	 * the message's business data.
	 */
	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	private Long taskId;

	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignBeforeCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
		this.processInstanceId = processInstanceId;
		this.taskId = taskId;
		this.addSignInfo = addSignInfo;
	}

	@Override
	public String execute(CommandContext commandContext) {

		String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType(),
				addSignInfo.getOwnerId());

		if (WfUtils.isNotEmpty(result)) {
			return result;
		}

		saveOperationLog(commandContext, taskId);
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);

		// 如果第一个节点是用来发起进行加签的，那么最后一个用户处理节点要修改为可加签节点
		String lastUserNode = (String) execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
		// When the last user-handled node, read locally on this execution, is the start marker, it
		// is changed to "jump" so the start node counts as a node where signing can be added.
		if (WfUtils.isNotEmpty(lastUserNode) && lastUserNode.equals(VariableConstants.START)) {
			execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, "jump");
		}

		Object rejectBackToNode = execution.getVariable(VariableConstants.REJECTBACKTONODE);
		// Only the String "true" counts, because a Boolean value is never equal to the String
		// "true"; when it matches, it is reset before the skip so the flow does not return to a
		// rejected-from node.
		boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
		if (isRejectBackToNode)
			execution.setVariable(VariableConstants.REJECTBACKTONODE, "false");

		// These values travel with SkipTaskAndContinueCmd instead of being set on the execution
		// first.
		Map<String, Object> variables = new HashMap<>();
		variables.put("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
		variables.put(VariableConstants.DYNTYPE, "addsignbefore");

		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		// The skip runs as the current request user, whose id is parsed from the request context.
		new SkipTaskAndContinueCmd(execution, curUserId, variables, false).execute(commandContext);

		// 给加签人发送消息通知
		sendMessageToAddSingers(addSignInfo, execution, commandContext);

		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			jsonMap.put("currentNodeId", execution.getActivityId());
			jsonMap.put("addSignMsg", addSignInfo.getAddSingMsg().toString());

			EventTriggerCmd eventCmd = new EventTriggerCmd("wf.AfterAddBeforeAssignEvent", execution, jsonMap);
			eventCmd.execute(commandContext);
		}

		return AddSignConstant.ADDSINGSUCCESS;
	}

	// 前加签给可加签人发送通知消息
	private void sendMessageToAddSingers(AddSignInfo addSignInfo, ExecutionEntity execution, CommandContext cmdContext) {
		// Notices go out only if the pre-add-sign message setting is on and at least one user is
		// listed.
		boolean sendable = WfConfigurationUtil.needPreAddSignMsg();
		if (!sendable) {
			return;
		}
		List<Long> userIds = addSignInfo.getUserIds();
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		// 依次加签时只发给第一个加签人
		if ("seq".equals(addSignInfo.getAddSignDealType())) {
			List<Long> newUserIds = new ArrayList<>();
			newUserIds.add(userIds.get(0));
			userIds = newUserIds;
		}

		LocaleString addSignMsg = getAddSignMsg(addSignInfo.getAddSingMsg());

		ILocaleString entraBillName = execution.getEntraBillName();
		String currentUserId = RequestContext.get().getUserId();
		ILocaleString currentUserName = WfUtils.findUserName(Long.valueOf(currentUserId));
		// The title fills %s with the bill name of the execution.
		ILocaleString contentValue = WfUtils.getPromptWordLocaleString("加签：%s", "TaskAddSignBeforeCmd_3",
				"bos-wf-engine");
		ILocaleString content = WfMultiLangUtils.getMultiLangValue(contentValue, entraBillName);

		// The detail fills in the current user's name and the add-sign message, with each value's
		// prefix up to the first colon removed.
		ILocaleString preContentDetail = WfUtils.getPromptWordLocaleString("加签人：%1$s 加签说明：%2$s",
				"TaskAddSignBeforeCmd_4", "bos-wf-engine");
		ILocaleString contentDetail = WfMultiLangUtils.getMultiLangValue(preContentDetail, currentUserName,
				addSignMsg);

		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setUserIds(userIds);
		messageInfo.setMessageTitle(content);
		messageInfo.setMessageContent(contentDetail);
		messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "TaskAddSignBeforeCmd_1", "bos-wf-engine"));
		messageInfo.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
		messageInfo.setPubaccNumber("flowassist");
		messageInfo.setTplScene(MessageTypeEnum.ADDSIGN.getNumber());
		messageInfo.setEntityNumber("wf_task");

		// Both the business data id and the message context are keyed by the task id.
		messageInfo.setBizDataId(taskId);
		
		// 传递任务数据
		TaskEntity taskEntity = cmdContext.getTaskEntityManager().findById(taskId);
		messageInfo.getParams().put("bizEntityObject",
				DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));

		messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));

		MessageContext messageContext = MessageServiceUtil.buildMessageContext(taskId);

		// The recipients are the user ids already set on messageInfo.
		WFMessageServiceHelper.sendMessageToAdmins(messageContext, messageInfo);
	}

	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {

		LocaleString localeString = new LocaleString();

		for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
			// Each language key gets its value with the prefix up to the first colon removed.
			localeString.put(entry.getKey(), getAddSignMsgStr(entry.getValue()));
		}
		return localeString;
	}

	// 删除多语前缀类型
	private String getAddSignMsgStr(String addSignMsgStr) {
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}

		// "zh_CN:please review" becomes "please review"; text without a colon is kept whole.
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType(OperationLogEntityConstants.TYPE_ADDSIGN);
		// Same owner lookup as in execute; a non-numeric request user id throws a
		// NumberFormatException here, before any execution change.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));

		operationLog.setNote(WfUtils.getPromptWordLocaleString("前加签", "TaskAddSignBeforeCmd_5", "bos-wf-engine"));

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

}
