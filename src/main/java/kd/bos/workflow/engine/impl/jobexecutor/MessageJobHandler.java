/*
 * Sends a workflow notification when an asynchronous message job runs. The job configuration is
 * restored to a map whose model entry holds the serialized message. That message is parsed and
 * sent through the message center. For no-code flows only, one detail-log record per channel is
 * then written. Failures leave as message-service exceptions built from the job.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class MessageJobHandler extends AbstractJobHandler {
	public static final String CONTEXT = "context";
	public static final String MODEL = "model";
	public static final String SERVICE_KEY = "service";
	/**
	 * The type string this handler is found by; jobs stored with this type reach execute.
	 */
	public static final String TYPE = "async-msg";

	@Override
	public String getType() {
		return TYPE;
	}

	public String getName() {
		return ResManager.loadKDString("通知", "MessageJobHandler_0", "bos-wf-engine", new Object[0]);
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		try {
			Map<String, Object> cfgMap = restoreContext(configuration);

			String strModelJson = (String) cfgMap.get(MODEL);
			MessageInfo messageInfo = MessageServiceUtil.getMessageInfoFromString(strModelJson);
			MessageCenterServiceHelper.sendMessage(messageInfo);

			recordNoCodeFlowDetailLog(messageInfo, cfgMap, commandContext);
		} catch (WFMessageServiceException e) {
			throw e;
		} catch (KDException e) {
			throw ExceptionUtil.createWFMessageServiceException(job, e);
		} catch (Exception e) {
			throw ExceptionUtil.createWFMessageServiceException(job, e, WFErrorCode.messageJobHandlerException());
		}
	}

	private static void recordNoCodeFlowDetailLog(MessageInfo messageInfo, Map<String, Object> cfgMap,
			CommandContext commandContext) {
		// 仅无代码流程需要记录
		if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(messageInfo.getSource())) {
			return;
		}
		// 根据细节节点ID判断
		String contextStr = (String) cfgMap.get(MessageJobHandler.CONTEXT);
		JSONObject context = JSONObject.parseObject(contextStr);
		String actId = context.getString("elementId");
		// Only elements whose id contains NotifyTask get a detail log; other no-code elements
		// return here.
		if (!actId.contains("NotifyTask")) {
			return;
		}
		// 获取任务名称
		Long processInstanceId = context.getLong("processInstanceId");
		Long processDefinitionId = context.getLong("processDefinitionId");
		// The model is loaded only to read the notify node's display name for the log entry.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
		FlowElement notifyFlowElement = bpmnModel.getFlowElement(actId);
		String activityName = notifyFlowElement.getName();

		String businessKey = context.getString("businessKey");
		String entityNumber = context.getString("entityNumber");

		String notifyType = messageInfo.getNotifyType();
		// The message-center channel is always logged, and is appended when absent. Example:
		// notifyType "sms" becomes "sms," plus the message-center number, which splits into two
		// channels. If the number is already present, nothing is appended.
		if (!notifyType.contains(MessageChannels.MC.getNumber())) {
			notifyType += "," + MessageChannels.MC.getNumber();
		}
		String[] channels = notifyType.split(",");
		// Writes one detail-log row per channel; all rows share the message id and use the send
		// time as the create date.
		for (String channel : channels) {
			DetailLogEntity detailLog = new DetailLogEntityImpl();
			detailLog.setProcInstId(processInstanceId);
			detailLog.setProcDefId(processDefinitionId);
			detailLog.setEntityNumber(entityNumber);
			detailLog.setBusinessKey(businessKey);
			detailLog.setActivityId(actId);
			detailLog.setActivityName(new LocaleString(activityName));
			detailLog.setMessageId(messageInfo.getId());
			detailLog.setChannel(channel);
			detailLog.setCreateDate(messageInfo.getSendTime());
			detailLog.setType("message");
			commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
		}
	}
}
