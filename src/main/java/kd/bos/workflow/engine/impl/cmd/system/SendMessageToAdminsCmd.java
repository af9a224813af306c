/*
 * Notifies process administrators that a job has failed or been suspended, using an alarm message
 * that links to the dead-letter job form. Recipients are the admins of the job's process
 * definition plus those registered from the application entry. When there are none, the reason is
 * appended to the job's exception message instead of sending anything. getMessage picks the text
 * from the suspend flag and from whatever subject or definition can be found, and getContentUrl
 * builds the link. Any exception while sending is logged as a warning and swallowed, so the
 * command returns null on every path.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFEngineException;

public class SendMessageToAdminsCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 3421698460468102069L;
	private static Log logger = LogFactory.getLog(SendMessageToAdminsCmd.class);

	private JobEntity job;
	private boolean suspend;

	/**
	 * May be null, in which case the error text placed in the message is empty.
	 */
	private WFEngineException engineException;

	/**
	 * suspend为true表示流程挂起，suspend为false表示执行过程出错，不挂起
	 * 
	 * @param job
	 * @param suspend
	 * @param engineException
	 */
	public SendMessageToAdminsCmd(JobEntity job, boolean suspend, WFEngineException engineException) {
		this.job = job;
		this.suspend = suspend;
		this.engineException = engineException;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Without a job, nothing can be resolved, so the command logs a warning and returns.
		if (this.job == null) {
			logger.warn("向流程管理员发送消息前参数Job为null");
			return null;
		}
		try {
			Set<Long> userIds = commandContext.getAdministratorEntityManager()
					.findAdminsByProcessDefinitionId(this.job.getProcessDefinitionId());
			// 新增从应用注册添加的流程管理员
			List<Long> userIdsFromAppEntry = WfAdminUtil.getUserIdsFromAppEntry(this.job.getProcessDefinitionId());
			// Merges the app-entry admins into the definition's admins. Being a Set, an id present
			// in both lists is kept once.
			userIds.addAll(userIdsFromAppEntry);
			// 流程管理员
			if (userIds == null || userIds.isEmpty()) {
				String errorPerson = String.format(
						ResManager.loadKDString("Job“%s”没有找到相关流程管理员。", "SendMessageToAdminsCmd_1", "bos-wf-engine"),
						this.job.getId());
				String errorOld = this.job.getExceptionMessage();
				// Keeps any earlier text: an old message "timeout" becomes "timeout " followed by
				// the no-admin notice.
				String errorMsg = WfUtils.isEmptyString(errorOld) ? errorPerson : errorOld + " " + errorPerson;
				logger.debug(errorMsg);
				this.job.setExceptionMessage(errorMsg);
				return null;
			}

			MessageContext ctx = new MessageContext();
			ctx.setBusinessKey(this.job.getBusinessKey());
			ctx.setElementId(this.job.getElementId());
			ctx.setEntityNumber(this.job.getEntityNumber());
			ctx.setProcessDefinitionId(this.job.getProcessDefinitionId());
			ctx.setProcessInstanceId(this.job.getProcessInstanceId());

			MessageInfo msg = MessageServiceUtil.buildAlarmMessageInfo(this.job.getProcessInstanceId(),
					this.job.getElementId());
			// The message takes a list copy of the merged recipient set.
			msg.setUserIds(new ArrayList<Long>(userIds));
			msg.setMessageContent(getMessage(commandContext));
			msg.setEntityNumber("wf_deadletterjob");
			// Both the message and the context have their entity number replaced with
			// wf_deadletterjob, which overrides the job's entity set on the context above.
			ctx.setEntityNumber("wf_deadletterjob");
			msg.setContentUrl(this.getContentUrl());
			// The business data id is the rootjobid field of the job's dynamic object, not the
			// job's own id.
			msg.setBizDataId(this.job.getDynamicObject().getLong("rootjobid"));
			msg.setType("alarm");

			msg.setTplScene(MessageTypeEnum.ADMINALARM.getNumber());

			WFMessageServiceHelper.sendMessageToAdmins(ctx, msg);

			logger.debug(String.format("%s%s%s", "向流程管理员【", userIds.toString(), "】发送消息成功"));
		} catch (Exception e) {
			logger.warn(String.format("job[%s]向流程管理员发送消息失败,异常信息[%s]", this.job.getId(), e.getMessage()), e);
		}
		return null;
	}

	/**
	 * Starts with a generic suspended or error text. This is replaced with subject-based text when
	 * an execution with a subject is found, or else with the definition's key and version. If
	 * neither is found, the generic text is returned.
	 */
	private ILocaleString getMessage(CommandContext commandContext) {

		// 消息内容
		ILocaleString message = new LocaleString();

		String errMsg = this.engineException == null ? "" : this.engineException.getMessage();

		if (this.suspend) {
			message = WfUtils.getPromptWordLocaleString("流程已挂起，请及时处理。", "SendMessageToAdminsCmd_7",
					"bos-wf-engine");
		} else {
			ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程在执行过程中出错“%s”，请及时处理。",
					"SendMessageToAdminsCmd_9", "bos-wf-engine");
			message = WfMultiLangUtils.getMultiLangValue(multiLangValue, new LocaleString(errMsg));
		}
		ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
				.findById(this.job.getExecutionId());
		// For an audit flow that sits on a CallActivity with no subject, moves up one level to the
		// parent execution so its subject can be used.
		if (executionEntity != null
				&& ProcessType.AuditFlow.name().equals(executionEntity.getProcessType())
				&& executionEntity.getCurrentFlowElement() != null
				&& "CallActivity".equals(executionEntity.getCurrentFlowElement().getType())
				&& WfUtils.isEmpty(executionEntity.getSubject())
				&& WfUtils.isNotEmpty(executionEntity.getParentId())) {
			executionEntity = commandContext.getExecutionEntityManager().findById(executionEntity.getParentId());
		}
		if (executionEntity != null && WfUtils.isNotEmpty(executionEntity.getSubject())) {
			ILocaleString subject = executionEntity.getSubject();
			ILocaleString billName = executionEntity.getEntraBillName();
			ILocaleString activityName = executionEntity.getActivityName();
			// The suspended text names the subject, the bill name and the activity. The error text
			// adds the exception message as a fourth value.
			if (this.suspend) {
				ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString(
						"主题为“%1$s”的“%2$s”已在“%3$s”挂起，请及时处理。",
						"SendMessageToAdminsCmd_11", "bos-wf-engine");
				message = WfMultiLangUtils.getMultiLangValue(multiLangValue,
						subject, billName, activityName);
			} else {
				ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString(
						"主题为“%1$s”的“%2$s”，在执行“%3$s”过程中出错“%4$s”，请及时处理。",
						"SendMessageToAdminsCmd_13", "bos-wf-engine");
				message = WfMultiLangUtils.getMultiLangValue(multiLangValue,
						subject, billName, activityName,
						new LocaleString(errMsg));
			}
		} else {
			// Used when no subject is available. The definition's key and version fill the first
			// two placeholders, and the error text fills the third for failures.
			ProcessDefinitionEntity processDefinitionEntity = commandContext.getProcessDefinitionEntityManager()
					.findById(this.job.getProcessDefinitionId());
			if (processDefinitionEntity != null) {
				String key = processDefinitionEntity.getKey();
				String version = processDefinitionEntity.getVersion();
				if (this.suspend) {
					ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString(
							"流程“%1$s：%2$s”已挂起，请尽快处理。",
							"SendMessageToAdminsCmd_15", "bos-wf-engine");
					message = WfMultiLangUtils.getMultiLangValue(multiLangValue,
							new LocaleString(key), new LocaleString(version));
				} else {
					ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString(
							"流程“%1$s：%2$s”执行过程中出错“%3$s”，请及时处理。",
							"SendMessageToAdminsCmd_17", "bos-wf-engine");
					message = WfMultiLangUtils.getMultiLangValue(multiLangValue,
							new LocaleString(key), new LocaleString(version),
							new LocaleString(errMsg));
				}
			}
		}
		return message;
	}

	/**
	 * Builds a link that opens the dead-letter job form in view mode for this job's id, with the
	 * id passed through encode.
	 */
	private String getContentUrl() {

		String clientUrl = UrlService.getDomainContextUrl();
		StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
		// Appends a slash only when the trimmed context URL lacks one, so index.html is never
		// joined straight onto the last path segment.
		if (!clientUrl.trim().endsWith("/")) {
			urlWithEncodedParams.append("/");
		}
		urlWithEncodedParams.append("index.html?").append("&formId=wf_deadletterjob")
				.append("#/dform?formId=wf_deadletterjob").append("&pkId=")
				.append(YunzhijiaCommonUtil.encode(String.valueOf(this.job.getId()))).append("&operationStatus=view");
		return urlWithEncodedParams.toString();
	}
}
