/*
 * Reassigns the participants of one or more workflow tasks as an administrator and returns a
 * summary map of successes and failures. execute splits the comma-separated task ids and runs
 * transferTask on each task it finds, catching per-task exceptions so one failure does not stop
 * the rest. transferTask validates the change, then either re-sends a coordinate request for the
 * original participant's coordinate record or, for an ordinary task, replaces identity links,
 * writes transfer handle logs, and updates to-do messages, history and variables. Each successful
 * task adds an event parameter to a shared list, which execute publishes as one event after the
 * loop when the BEC event dispatcher is enabled.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TasksTransferEventParams;

public class AdminTransferTaskCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = -4544432358434166458L;
	private String taskIds; // 用逗号隔开
	/**
	 * Only when set does transferTask look for coordinate records or write the works-transfer log;
	 * it is parsed with Long.valueOf wherever it is used.
	 */
	private String originUserId;// 原参与人，没有指定则默认为任务原参与人
	/**
	 * Parsed by getCurrentParticipantIds into the new participant list, and also passed as the raw
	 * string to the coordinate cleanup command, the works log, the member variables and the BEC
	 * event.
	 */
	private String transferIds; // 新参与人，用逗号隔开
	private transient ILocaleString suggestion;
	private Boolean subscribe;
	/**
	 * When true it replaces the summary title, adds a works-transfer log per task and gives handle
	 * logs a handover note with the opinion cleared.
	 */
	private Boolean worksBatchTransfer = Boolean.FALSE; // 是否是事务批量转交
	/**
	 * Filled by transferTask only for tasks that reach "OK", and published by execute in one event
	 * after all tasks.
	 */
	private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<TasksTransferEventParams>();
	/**
	 * Per-command cache of user names, filled by queryUserName and read both during validation and
	 * when handle logs are created.
	 */
	private transient Map<Long, ILocaleString> userInfo = new HashMap<Long, ILocaleString>();
	/**
	 * Captured when the command is constructed, not when it runs; it is the owner of new handle
	 * logs and selects which old transfer logs are deleted.
	 */
	private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());

	/**
	 * Takes precedence over worksBatchTransfer when the handle-log note is chosen.
	 */
	private Boolean isAutoTransfer = Boolean.FALSE; // 是否为系统自动转交，默认为否

	/**
	 * 重新设定参与人
	 * 
	 * @param taskIds
	 * @param transferIds
	 * @param suggestion
	 * @param subscribe
	 */
	public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe) {
		// Base form: no original participant, not a works batch and not automatic, so
		// coordinate-record checks are skipped and the plain reassignment note is used.
		this.taskIds = taskIds;
		this.transferIds = transferIds;
		this.suggestion = suggestion;
		this.subscribe = subscribe;
	}

	/**
	 * 重置参与人 + 是否系统自动转交
	 * 
	 * @param taskIds
	 * @param transferIds
	 * @param suggestion
	 * @param subscribe
	 * @param isAutoTransfer
	 */
	public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe,
			Boolean isAutoTransfer) {
		// Same as the base form, but a true flag switches the handle-log note to the
		// automatic-transfer wording.
		this(taskIds, transferIds, suggestion, subscribe);
		this.isAutoTransfer = isAutoTransfer;
	}

	/**
	 * 针对事务批量转交提供的API重载 + 原参与人 + 是否批量转交
	 * 
	 * @param taskIds
	 * @param originUserId
	 * @param transferIds
	 * @param suggestion
	 * @param subscribe
	 * @param worksBatchTransfer
	 */
	public AdminTransferTaskCmd(String taskIds, String originUserId, String transferIds, ILocaleString suggestion,
			Boolean subscribe, Boolean worksBatchTransfer) {
		// Setting originUserId enables the coordinate-record branches in transferTask; the batch
		// flag changes the title, the note and the extra logging.
		this(taskIds, transferIds, suggestion, subscribe);
		this.originUserId = originUserId;
		this.worksBatchTransfer = worksBatchTransfer;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {
		// resultsb gathers raw failure reasons for details, while the two message lists pair bill
		// number and task name with each outcome.
		StringBuilder resultsb = new StringBuilder();
		Map<String, String> results = new HashMap<String, String>();
		String[] taskIdsArray = taskIds.split(",");

		int success = 0;
		int fail = 0;
		List<String> failMsgList = new ArrayList<String>(taskIdsArray.length);
		List<String> successMsgList = new ArrayList<String>(taskIdsArray.length);
		if (taskIdsArray.length > 0) {
			for (String taskIdStr : taskIdsArray) {
				String result = "";
				// Parsed outside the per-task try, so a non-numeric id propagates out of execute
				// instead of being counted as a failure.
				Long taskId = Long.valueOf(taskIdStr);
				TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
				// A missing task leaves result empty, so it is counted as a failure with the
				// message "task <id> is null".
				if (task != null) {
					// 单条任务转交失败时记录失败原因，不影响其他任务
					try {
						result = transferTask(commandContext, task);
					} catch (Exception e) {
						// The exception message becomes the failure reason shown in details and
						// failMsgList.
						result = e.getMessage();
					}
					if ("OK".equals(result)) {
						// The composite-task follow-up runs only for tasks that were transferred
						// successfully.
						TaskHelper.dealWithCompositeTask(taskId);
					}
				}
				if ("OK".equalsIgnoreCase(result)) {
					success++;
					if (task != null) {
						successMsgList.add(task.getBillNo() + " " + task.getName());
					}
				} else {
					fail++;
					if (task == null) {
						failMsgList.add("task " + taskId + " is null");
					} else {
						failMsgList.add(task.getBillNo() + " " + task.getName() + ":" + result);
					}
					resultsb.append(result).append("\r\n");
				}
			}

		}

		// Sent once per command after every task, carrying only the parameters of successful
		// tasks; the opinion and transfer ids go in as given and the map is serialized to JSON.
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> eventMap = new HashMap<>();
			eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
			eventMap.put("transferOpinion", suggestion);
			eventMap.put("transferId", transferIds);
			eventMap.put("transferType", "AdminTransfer");

			EventTriggerCmd eventTriggerCmd = new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(),
					SerializationUtils.toJsonString(eventMap));
			eventTriggerCmd.execute(commandContext);
		}

		StringBuilder details = new StringBuilder();
		// Example: 5 ids with 4 transferred and 1 failed fill the placeholders with the configured
		// transfer name, 5, 4 and 1; the total counts every id supplied, including ones whose task
		// was not found.
		String title = String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条","AdminTransferTaskCmd_1", "bos-wf-engine"),
				WfConfigurationUtil.getTransferName(),taskIdsArray.length, success, fail);
		// A works batch transfer replaces the title with a handover wording that has no
		// transfer-name placeholder.
		if (worksBatchTransfer != null && worksBatchTransfer) {
			title = String.format(ResManager.loadKDString("共移交%1$s条待处理任务，成功%2$s条，失败%3$s条。","AdminTransferTaskCmd_23", "bos-wf-engine"),
					taskIdsArray.length, success, fail);
		}
		// details stays empty when nothing failed.
		if (resultsb.length() > 0) {
			details.append(ResManager.loadKDString("失败原因:","AdminTransferTaskCmd_2", "bos-wf-engine")).append(resultsb);
		}
		results.put("title", title);
		results.put("details", details.toString());
		// Entries are joined with commas, so an empty list yields an empty string.
		results.put("failMsgList", Joiner.on(",").join(failMsgList));
		results.put("successMsgList", Joiner.on(",").join(successMsgList));
		return results;
	}

	private String transferTask(CommandContext commandContext, TaskEntity task) {

		Long taskId = task.getId();

		// originUsers holds only the users of participant-type links and is null when there are
		// none; currentParticipantIds is never null.
		List<Long> originUsers = getParticipantIdsByTaskId(commandContext, taskId); // 获取任务原参与人
		List<Long> currentParticipantIds = getCurrentParticipantIds();

		TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
		tasksTransferEventParam.setTaskId(taskId);
		tasksTransferEventParam.setOwnerId(originUsers);
		tasksTransferEventParam.setBusinessKey(task.getBusinessKey());
		tasksTransferEventParam.setBillNo(task.getBillNo());
		tasksTransferEventParam.setEntityNumber(task.getEntityNumber());

		// A coordinate record is checked only when an original participant was given; otherwise
		// both coordinate branches are skipped and the task is reassigned normally.
		boolean autoCoordinateRecord = false;
		if (!WfUtils.isEmpty(originUserId)) {
			autoCoordinateRecord = CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId));
		}
		// Validation is skipped only for a Yunzhijia task whose original participant has an
		// automatic coordinate record, and that case always takes the first coordinate branch, so
		// transferToHandleTask always runs after validation passed with a non-empty originUsers.
		if (!("YunzhijiaTask".equals(task.getCategory()) && autoCoordinateRecord)) { // 云之家任务的自动会审记录不做校验
			String validationInfo = getValidationInfo(currentParticipantIds, originUsers, task);
			if (!WfUtils.isEmpty(validationInfo)) {
				return validationInfo;
			}
		}

		// Branch order matters: an automatic coordinate record wins over a manual one, and only a
		// task with neither gets its participants replaced.
		if (!WfUtils.isEmpty(originUserId) && autoCoordinateRecord) {
			transferCoordinateTask(commandContext, taskId, currentParticipantIds, true);
		} else if (!WfUtils.isEmpty(originUserId)
				&& CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId))) {
			transferCoordinateTask(commandContext, taskId, currentParticipantIds, false);

		} else {
			transferToHandleTask(commandContext, task, taskId, originUsers, currentParticipantIds);
		}

		// 记录事务转交日志
		if (worksBatchTransfer != null && Boolean.TRUE.equals(worksBatchTransfer)) {
			// Written only when both the batch flag and an original participant are set; the zero
			// ids and the empty string are passed as given.
			if (!WfUtils.isEmpty(originUserId)) {
				commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(originUserId),
						transferIds, taskId, 0L, 0L, "", "task");
			}
		}

		// Reached only on success, so failed tasks never appear in the published event.
		tasksTransferEventParams.add(tasksTransferEventParam);
		return "OK";
	}

	private void transferCoordinateTask(CommandContext commandContext, Long taskId, List<Long> currentParticipantIds,
			Boolean isAuto) {
		// Finds the original participant's coordinate links on this task; the owner filter selects
		// links owned by 1 for an automatic record and links with any other owner otherwise.
		QFilter filter1 = new QFilter("taskid", "=", taskId);
		QFilter filter2 = new QFilter("type", "=", "coordinate");
		QFilter filter3 = new QFilter("userid", "=", Long.valueOf(originUserId));
		QFilter filter4 = new QFilter("ownerid", "!=", 1L);
		if (isAuto) {
			filter4 = new QFilter("ownerid", "=", 1L);
		}
		QFilter[] filters = new QFilter[] { filter1, filter2, filter3, filter4 };
		List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(filters);
		// With no matching link nothing is re-sent, yet transferTask still reports the task as OK.
		if (identityLinks == null || identityLinks.isEmpty()) {
			return;
		}
		// Opinion and visibility are taken from the first matching link only.
		ILocaleString coordinateMsg = identityLinks.get(0).getTransferOpinion();
		Boolean isPublic = identityLinks.get(0).getIsPublic();
		// Each language's opinion is used as a format template, so a "%s" in it is replaced by the
		// coordinate name for that language.
		for (Map.Entry<String, String> entry : coordinateMsg.entrySet()) {
			String lang = entry.getKey();
			coordinateMsg.setItem(lang,
					String.format(entry.getValue(), WfConfigurationUtil.getCoordinateNameByLanguage(lang)));
		}

		if (isAuto) {
			// 系统自动转交会审时,会审发起人为系统管理员
			Long ownerId = WfConstanst.ADMIN;
			new TaskCoordinateRequestCmd(taskId, true, Long.valueOf(originUserId), currentParticipantIds, coordinateMsg,
					ownerId, isPublic, isAuto, true).execute(commandContext);
		} else {
			// A manual coordinate record is re-sent with the original participant id and the new
			// participants, keeping the link's visibility.
			new TaskCoordinateRequestCmd(taskId, true, true, currentParticipantIds, coordinateMsg,
					Long.valueOf(originUserId), isPublic).execute(commandContext);
		}
	}

	private void transferToHandleTask(CommandContext commandContext, TaskEntity task, Long taskId,
			List<Long> originUsers, List<Long> currentParticipantIds) {
		// 先处理掉所有的会签和校领
		new TaskTransferDealWithCoordinateCmd(taskId, transferIds, true).execute(commandContext);
		// 记录原参与人，删除旧的转交日志
		String orinignalParticipant = collectorOrinignalParticipant(commandContext, taskId);
		// Must follow collectorOrinignalParticipant, which reads existing transfer logs; deleting
		// first could drop the stored original participant before it is copied.
		deleteOldTaskHandleLog(commandContext, taskId);
		// 委托产生的参与人不作为原参与人
		List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
		// Users who came from a delegation are removed from originUsers, so dealWithToDoInfo
		// neither deletes their to-do nor treats them as existing participants.
		for (IdentityLinkEntity identityLink : identityLinks) {
			if (WfUtils.isNotEmpty(identityLink.getDelegateId())) {
				originUsers.remove(identityLink.getUserId());
			}
		}
		// 恢复委托任务
		new ResumeDelegateTasksCmd(taskId).execute(commandContext);
		// 删除旧的identityLink
		IdentityLinkEntity identityLinkEntity = deleteOldIdentityLink(commandContext, task, transferIds);
		// One handle log is collected per new participant, and the first deleted link serves as
		// the template for every new link.
		List<TaskHandleLogEntity> entities = (null == currentParticipantIds) ? new ArrayList<>(0)
				: new ArrayList<>(currentParticipantIds.size());
		// 创建新的identityLink && 创建任务办理日志,判断参与人是否删除
		TaskHandleLogEntity entity = null;
		// With no new participants no logs, links, events or to-do changes are made, but history,
		// variables and listeners below still run.
		if (currentParticipantIds != null && !currentParticipantIds.isEmpty()) {
			for (Long transferId : currentParticipantIds) {
				// 创建新的任务办理日志
				entity = insertNewTaskHandleLog(task, transferId, commandContext, orinignalParticipant);
				entities.add(entity);
				// 创建新的identityLink
				insertNewIdentityLink(task, identityLinkEntity, transferId, commandContext);
			}
			// 执行任务转交事件监听
			if (null != entities && !entities.isEmpty()) {
				dispatchTransferEvent(entities, originUsers);
			}
			// 处理待办
			dealWithToDoInfo(taskId, originUsers, currentParticipantIds, commandContext);
		}
		// 记录新参与人日志
		commandContext.getHistoryManager().recordTaskParticipant(taskId, 0L, currentParticipantIds);

		// 记录任务转交新旧参与人变量信息
		Object ownerId = originUserId != null ? originUserId
				: (originUsers == null || originUsers.isEmpty() ? 0L : (Object) originUsers.get(0));
		commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, ownerId,
				transferIds);

		new TaskTransferDealWithSameUserCmd(taskId, currentParticipantIds).execute(commandContext);

		// 命令结束时通知任务监听器参与人已变更
		if (!task.isBizTask()) {
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(
					task.getProcessDefinitionId(), task.getProcessInstanceId());
            String activitiId = task.getTaskDefinitionKey();
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask) process.getFlowElement(activitiId), task,
                            "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }
	}

	/**
	 * Prefers the original participant stored on the first transfer log found, and each new log
	 * copies this value, so once stored it is carried forward; otherwise it joins the user ids of
	 * all current links, e.g. links for 101 and 102 give "101,102", and returns null when there
	 * are none.
	 */
	private String collectorOrinignalParticipant(CommandContext commandContext, Long taskId) {
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager
				.findEntitiesByTaskIdAndType(taskId, "transfer");
		if (CollectionUtil.isNotEmpty(taskHandleLogEntities)) {
			if (taskHandleLogEntities.get(0).getOriginalParticipant() != null) {
				return taskHandleLogEntities.get(0).getOriginalParticipant();
			}
		}
		// 没有转交日志记录时取任务当前的identityLink
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		String orinignalParticipant = null;
		if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
			List<String> userId = identityLinkEntitys.stream()
					.map((identityLinkEntity) -> String.valueOf(identityLinkEntity.getUserId()))
					.collect(Collectors.toList());
			orinignalParticipant = userId.stream().collect(Collectors.joining(","));
		}
		return orinignalParticipant;
	}

	/**
	 * 校验能否重新设置参与人，包括参与人是否发生变化
	 * 
	 * @param currentParticipantIds
	 * @param originUsers
	 * @param task
	 * @return 校验不通过时的提示信息，通过时为null
	 */
	private String getValidationInfo(List<Long> currentParticipantIds, List<Long> originUsers, TaskEntity task) {
		// Checks run in order and the first failing one wins; a null originUsers means
		// getParticipantIdsByTaskId found no participant links and is reported as a missing task.
		if (null == originUsers) {
			return String.format(ResManager.loadKDString("任务“%s”不存在。","AdminTransferTaskCmd_4", "bos-wf-engine"), task.getBillNo());
		} else if (originUsers.isEmpty()) {
			return String.format(ResManager.loadKDString("任务“%s”没有参与人。","AdminTransferTaskCmd_5", "bos-wf-engine"), task.getBillNo());
		}

		// Each new participant must resolve to a name; lookups go through the cache.
		for (Long currentParticipantId : currentParticipantIds) {
			if (WfUtils.isEmpty(queryUserName(currentParticipantId))) {
				return String.format(ResManager.loadKDString("人员姓名不能为空，请重新选择。","AdminTransferTaskCmd_3", "bos-wf-engine"));
			}
		}

		// Example: originUsers [5, 7] and transferIds "7,5" have the same size and contents, so
		// the change is rejected unless the original participant holds a coordinate record, where
		// the same people are allowed.
		if (originUsers.size() == currentParticipantIds.size() && originUsers.containsAll(currentParticipantIds)
				&& !isCoordinateRecord(task)) {
			return String.format(ResManager.loadKDString("任务“%s”参与人没有发生变化。","AdminTransferTaskCmd_6", "bos-wf-engine"), task.getBillNo());
		}

		// 针对云之家所做校验,会审节点的处理人只能有一个
		if ("YunzhijiaTask".equals(task.getCategory()) && currentParticipantIds.size() > 1) {
			return String.format(ResManager.loadKDString("任务“%s”是会审节点，不能设置多个参与人。","AdminTransferTaskCmd_7", "bos-wf-engine"),
					task.getBillNo());
		}

		// 共享审批节点不能重新设置参与人
		if ("SSCApprove".equals(task.getCategory())) {
			return String.format(ResManager.loadKDString("任务“%s”是共享审批节点，不能重新设置参与人。","AdminTransferTaskCmd_8", "bos-wf-engine"),
					task.getBillNo());
		}

		return null;
	}

	private boolean isCoordinateRecord(TaskEntity task) {
		Long taskId = task.getId();
		// False without an original participant; otherwise true when that user has an automatic or
		// a manual coordinate record on the task.
		if (WfUtils.isEmpty(originUserId)) {
			return false;
		}
		return (CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId))
				|| CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId)));
	}

	private List<Long> getCurrentParticipantIds() {
		List<Long> currentParticipantIds = null;
		// Each comma-separated entry is parsed with Long.valueOf; a blank or non-numeric entry
		// throws NumberFormatException, which execute records as that task's failure. The result
		// is never null.
		String[] transferIdsArray = transferIds.split(",");
		if (WfUtils.isNotEmptyForArrays(transferIdsArray)) {
			currentParticipantIds = new ArrayList<Long>(transferIdsArray.length);
			for (String transferId : transferIdsArray) {
				currentParticipantIds.add(Long.valueOf(transferId));
			}
		} else {
			currentParticipantIds = new ArrayList<Long>(1);
		}
		return currentParticipantIds;
	}

	private void deleteOldTaskHandleLog(CommandContext commandContext, Long taskId) {
		// Removes the transfer logs that this command's user earlier wrote for the task, so the
		// logs inserted next replace them instead of adding to them.
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		QFilter taskFilter = new QFilter("taskId", "=", taskId);
		QFilter userFilter = new QFilter("ownerId", "=", currentUserId);
		QFilter typeFilter = new QFilter("type", "=", "transfer");
		taskHandleLogEntityManager.deleteByFilters(new QFilter[] { taskFilter, userFilter, typeFilter });
	}

	/**
	 * <pre>
	 * 	删除旧的identityLink
	 * </pre>
	 * 
	 * @param commandContext
	 * @param task
	 * @param transferIds
	 * @return 第一个被删除的identityLink
	 */
	private IdentityLinkEntity deleteOldIdentityLink(CommandContext commandContext, TaskEntity task,
			String transferIds) {

		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		HistoricIdentityLinkEntityManager hiUserMgr = commandContext.getHistoricIdentityLinkEntityManager();
		RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();

		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(
				task.getId(),
				// 只查询需要的字段
				identityLinkEntityManager.getSelectFields());

		List<IdentityLinkEntity> newIdentityLinkEntitys = new ArrayList<IdentityLinkEntity>();
		for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
			// 保留系统自动发起的会审记录，但新参与人的记录都要删除
			if (!"coordinate".equals(identityLinkEntity.getType()) || identityLinkEntity.getOwnerId() != 1) {
				newIdentityLinkEntitys.add(identityLinkEntity);
			}
			// This is a substring test on the raw id string: user 12 matches "123,45".
			if (transferIds.contains(identityLinkEntity.getUserId().toString())) {
				newIdentityLinkEntitys.add(identityLinkEntity);
			}
		}
		// Removed from the task's in-memory list before deletion so later reads of the task's
		// links see only the survivors.
		task.getIdentityLinks().removeAll(newIdentityLinkEntitys);
		IdentityLinkEntity identityLinkEntity = null;
		for (IdentityLinkEntity identity : newIdentityLinkEntitys) {
			if (identityLinkEntity == null) {
				identityLinkEntity = identity;
			}
			// Each deleted link is also removed from history by id, and that user's coordinate
			// rule relations on the task are deleted.
			identityLinkEntityManager.delete(identity);
			hiUserMgr.delete(identity.getId());
			ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(task.getId(), "coordinate", identity.getUserId().toString());
		}
		return identityLinkEntity;
	}

	/**
	 * <pre>
	 * 	创建新的任务办理日志
	 * </pre>
	 * 
	 * @param task
	 * @param transferId
	 * @param commandContext
	 * @param orinignalParticipant
	 * @return 新建的任务办理日志
	 */
	private TaskHandleLogEntity insertNewTaskHandleLog(TaskEntity task, Long transferId,
			CommandContext commandContext, String orinignalParticipant) {
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
		// Creation and modification share one engine clock time; the owner is the user captured at
		// construction and the assignee is the new participant.
		Date date = commandContext.getProcessEngineConfiguration().getClock()
				.getCurrentTime();

		taskHandleLogEntity.setAssigneeid(transferId);
		taskHandleLogEntity.setAssignee(queryUserName(transferId));
		taskHandleLogEntity.setOwnerId(currentUserId);
		taskHandleLogEntity.setCreateDate(date);
		taskHandleLogEntity.setModifyDate(date);
		taskHandleLogEntity.setType("transfer");
		taskHandleLogEntity.setTaskId(task.getId());
		if (suggestion != null && suggestion.toString() != null) {
			taskHandleLogEntity.setOpinion(suggestion);
		}
		if (subscribe != null) {
			taskHandleLogEntity.setSubscribe(subscribe);
		}
		taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
		taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
		taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
		taskHandleLogEntity.setBillNo(task.getBillNo());
		taskHandleLogEntity.setIsadminforward(true);
		taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
		taskHandleLogEntity.setActivityName(task.getName());
		taskHandleLogEntity.setOriginalParticipant(orinignalParticipant);
		taskHandleLogEntityManager.insert(taskHandleLogEntity);

		// The note is chosen after insert and set on the in-memory entity, which goes to the
		// operation log and back to the caller for the transfer event; automatic transfer wins
		// over works batch, which also clears the opinion.
		if (isAutoTransfer) {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交","AdminTransferTaskCmd_22", "bos-wf-engine"));
		} else if (worksBatchTransfer != null && worksBatchTransfer) {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交审批任务","AdminTransferTaskCmd_25", "bos-wf-engine"));
			taskHandleLogEntity.setOpinion(null);
		} else {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("重新设置参与人","AdminTransferTaskCmd_21", "bos-wf-engine"));
		}

		WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);

		return taskHandleLogEntity;
	}

	/**
	 * 获得UserName
	 * 
	 * @param uid
	 * @return
	 */
	private ILocaleString queryUserName(Long uid) {
		ILocaleString username = null;
		// Only a non-null name counts as a hit; a null name is stored but fetched again on the
		// next call.
		if ((username = userInfo.get(uid)) != null) {
			return username;
		}
		username = WfUtils.findUserName(uid);
		userInfo.put(uid, username);
		return username;
	}

	private void insertNewIdentityLink(TaskEntity task, IdentityLinkEntity identityLinkEntity, Long transferId,
			CommandContext commandContext) {
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		IdentityLinkEntity idety = new IdentityLinkEntityImpl();
		idety.setUserId(transferId);
		// This name is fetched directly, not through the cache.
		idety.setUserName(WfUtils.findUserName(transferId));

		// 设置展示名称
		ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(task,
				Collections.singletonList(transferId)).get(transferId);
		idety.setUserNameFormatter(participantDisplayInfo);

		if (suggestion != null && suggestion.toString() != null) {
			idety.setTransferOpinion(suggestion);
		}
		// Parent task, process definition and task id come only from the template link; with no
		// template they stay unset here, while the process instance always comes from the task.
		if (identityLinkEntity != null) {
			idety.setParenttaskid(identityLinkEntity.getParenttaskid());
			idety.setProcessDefId(identityLinkEntity.getProcessDefId());
			idety.setTaskId(identityLinkEntity.getTaskId());
		}
		idety.setType("participant");
		idety.setProcessInstanceId(task.getProcessInstanceId());
		identityLinkEntityManager.insert(idety);
		// Added to the task's in-memory list so later steps in this command see the new
		// participant.
		task.getIdentityLinks().add(idety);
	}

	private void dispatchTransferEvent(List<TaskHandleLogEntity> entities, List<Long> originUsers) {
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		// Nothing is sent when the engine dispatcher is disabled; the event carries every new
		// handle log.
		if (!eventDispatcher.isEnabled() || null == entities || entities.isEmpty()) {
			return;
		}
		eventDispatcher.dispatchEvent(
				ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities));
	}

	private void dealWithToDoInfo(Long taskId, List<Long> originUsers, List<Long> transferIds,
			CommandContext commandContext) {
		// Example: originUsers [1, 2] and new participants [2, 3] delete the to-do of 1 and create
		// a transfer to-do for 3, while 2 keeps its existing one.
		List<Long> originUsersToDelete = new ArrayList<>();
		for (Long originUser : originUsers) {
			if (!transferIds.contains(originUser)) {
				originUsersToDelete.add(originUser);
			}
		}
		if (!originUsersToDelete.isEmpty()) {
			commandContext.getMessageService().deleteToDo(taskId, originUsersToDelete);
		}
		List<Long> transferIdsToCreate = new ArrayList<>();
		for (Long transferId : transferIds) {
			if (!originUsers.contains(transferId)) {
				transferIdsToCreate.add(transferId);
			}
		}
		if (!transferIdsToCreate.isEmpty()) {
			commandContext.getMessageService().createTransferToDo(taskId, transferIdsToCreate);
		}
	}

	private List<Long> getParticipantIdsByTaskId(CommandContext commandContext, Long taskId) {
		// Collects the users of participant-type links only, and returns null instead of an empty
		// list when there are none, which validation reports as a missing task.
		List<Long> ids = null;
		List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
				.findIdentityLinkByTaskIdAndType(taskId, "participant");
		if (participants != null && !participants.isEmpty()) {
			ids = new ArrayList<Long>(participants.size());
			for (IdentityLinkEntity participant : participants) {
				ids.add(participant.getUserId());
			}
		}
		return ids;
	}

}
