/*
 * Transfers a workflow task from its current holder (ownerId) to another user (transfererId)
 * within a command context. execute guards against repeated calls for the same task and can refuse
 * a repeated job-driven transfer. It then calls transferTask for the task and, for a composite
 * task, for each of its composed tasks. transferTask validates the participants, writes a transfer
 * handle log, moves the runtime and historic participant links to the new user, and swaps to-do
 * messages and rule relations. It also fills the shared tasksTransferEventParams, which execute
 * later sends in a business event; isAutoTransfer changes which to-dos are deleted, the log note
 * and the delegate resume mode.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WfTraceType;

public class TaskTransferCmd implements Command<Void>, Serializable {

    private static final long          serialVersionUID = 1L;
    /**
     * Task being transferred. It is also the key of the repeat-call guard, and
     * getTaskHandleLogEntity uses it for the delegate lookup even while a composed task is being
     * processed.
     */
    protected Long                     taskId;
    /**
     * User who receives the task; if this user is already a participant, transferTask throws.
     */
    protected Long                     transfererId;
    protected ILocaleString            transferOpinion;
    protected Boolean                  transferSubscribe;
    /**
     * When true, composite-task handling is left to TaskHelper.dealWithCompositeTask; when false,
     * execute itself transfers composed tasks or clears the composite link.
     */
    protected Boolean                  isNeedDealCompositeTask;
    /**
     * User giving the task away; participant and historic links are looked up by this id and
     * rewritten to transfererId.
     */
    protected Long                     ownerId;
    /**
     * Rule-relation type recorded for the new handler after a transfer.
     */
    public static final String PASS             = "pass";

    /**
     * Only set by the third constructor; its "priority" entry selects a priority level for the new
     * handler.
     */
    private Map<String, Object> dynInfo;
    // 区分自动转交和非自动转交
    private Boolean                    isAutoTransfer   = Boolean.FALSE;
    private Log                        logger           = LogFactory.getLog(getClass());
    /**
     * Filled by each transferTask call and read by execute when it builds the business event, so
     * after a composite transfer it carries the values of the last task transferred.
     */
    private TasksTransferEventParams   tasksTransferEventParams = new TasksTransferEventParams();

    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe, Long ownerId,
                           Boolean isNeedDealCompositeTask) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
        this.isNeedDealCompositeTask = isNeedDealCompositeTask;
    }

    /**
     * Delegates to the six-argument constructor and only adds the automatic-transfer flag.
     */
    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe, Long ownerId,
                           Boolean isNeedDealCompositeTask, Boolean isAutoTransfer) {
        this(taskId, transfererId, transferOpinion, transferSubscribe, ownerId, isNeedDealCompositeTask);
        this.isAutoTransfer = isAutoTransfer;
    }

    /**
     * Leaves isAutoTransfer at FALSE, so a transfer built this way is treated as manual.
     */
    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe, Long ownerId,
		Boolean isNeedDealCompositeTask, Map<String, Object> dynInfo) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
		this.isNeedDealCompositeTask = isNeedDealCompositeTask;
		this.dynInfo = dynInfo;
	}

    @Override
    public Void execute(CommandContext commandContext) {
        // A null task id, or an id already registered under "TaskTransferCmd" by a running call,
        // ends the command at once. The registration is released in the finally block, or before
        // the early return below.
        if (null == taskId || TaskUtils.handledRequest("TaskTransferCmd", taskId.toString())) {
            return null;
        }

        StringBuilder logInfo = new StringBuilder();
        // A refusal is only possible for job-driven calls that already produced an identical
        // transfer log, so the call is logged at debug level and dropped instead of failing.
        if (!validateCanTransfer(commandContext)) {
            logger.debug(String.format(
                    "任务【%s】已经存在【%s】转交给【%s】的记录，自动转交下不能再转交！",
                    taskId, ownerId, transfererId));
            TaskUtils.removeHandledRequest("TaskTransferCmd", taskId.toString());
            return null;
        }
        try {
            // 转交当前任务
            logInfo.append(transferTask(commandContext, taskId));
            // 检查所附属的和联合任务的父节点,是否需要进行相关任务的转交
            if (isNeedDealCompositeTask) {
                TaskHelper.dealWithCompositeTask(taskId);
            } else if (TaskHelper.isComposeTask(taskId)) {
                // 获取子任务
                List<Long> composedTaskIds = commandContext.getTaskEntityManager()
                        .findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, ownerId);
                // Each composed task held by ownerId is transferred with the same receiver,
                // opinion and flags. A failure on one of them rethrows after the earlier ones have
                // already run in this context.
                for (Long composedTaskId : composedTaskIds) {
                    logInfo.append(transferTask(commandContext, composedTaskId));
                }
            } else if (TaskHelper.isComposedTask(taskId)) {
                // A composed task transferred on its own loses its link to the composite task.
                TaskHelper.clearIdentityCompositeTaskId(taskId);
            }
            // 发送转交事件
            if(commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                // The payload holds the receiver and opinion, plus the business key and entity
                // number gathered by transferTask; without composed tasks these belong to taskId.
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("transferOpinion", transferOpinion);
                eventMap.put("transferId", transfererId);
                // 业务id和实体编码
                eventMap.put("businessKey", tasksTransferEventParams.getBusinessKey());
                eventMap.put("entityNumber",tasksTransferEventParams.getEntityNumber());
                eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
                eventMap.put("transferType", "OrdinaryTransfer");
                new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
            }
        } catch (Exception e) {
            if (!WfUtils.isEmpty(logInfo.toString())) {//如果前边的执行成功了 后面的抛异常了，将前边执行成功的地方记录一下
                logger.warn(logInfo.toString());
            }
            // The exception is rethrown unchanged, so the caller sees the original failure.
            throw e;
        } finally {
            if (null != taskId) {
                // Releasing the guard key here lets a later transfer of the same task run again.
                TaskUtils.removeHandledRequest("TaskTransferCmd", taskId.toString());
            }
        }
        return null;
    }

    /**
     * Transfers one task and returns null whenever it does not throw. It throws when the
     * participant list is null (task already handled), empty, or already contains the receiver.
     * For example, participants [1, 2] with receiver 2 throw participantExistForTransferError,
     * while receiver 3 proceeds. A task id that has participants but no task entity passes the
     * checks and changes nothing.
     */
    private String transferTask(CommandContext commandContext, Long taskId) {
        // 获取任务参与者
        List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
        if (null == ownerids) {
            throw new WFTaskException(WFErrorCode.taskHasBeenHandled(), taskId);
        }
        if (0 == ownerids.size()) {
            // 任务参与者为空，抛出异常
            throw new WFTaskException(WFErrorCode.participantIsNull());
        }
        if (!ownerids.contains(transfererId)) { // 参与者中不包含转交人，任务才能转交，否则抛异常
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (null != task) {
                // Business tasks, judged by their source, are refused with the bill number in the
                // error.
                if (TaskUtils.isBizTask(task.getSource())) {
                    throw new WFTaskException(WFErrorCode.isNotFlowTask(), task.getBillNo(),
                            ResManager.loadKDString("转交", "TaskTransferCmd_3", "bos-wf-engine",
                                    new Object[0]));
                }
                // The handle log is built before any state changes, so the dispatched
                // TASK_TRANSFER event and the later saved log are the same object.
                TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, task);
                dispatchTransferEvent(entity);//分发转交事件

                // 还原代办
                if (isAutoTransfer) {
                    // Auto transfers resume delegated tasks in "autoTransfer" mode; manual ones
                    // use the default mode.
                    new ResumeDelegateTasksCmd(taskId, "autoTransfer")
                            .execute(commandContext);
                } else {
                    new ResumeDelegateTasksCmd(taskId).execute(commandContext);
                }

                // These values overwrite the shared event parameters on every call.
                tasksTransferEventParams.setTaskId(taskId);
                tasksTransferEventParams.setOwnerId(ownerids);
                tasksTransferEventParams.setBusinessKey(task.getBusinessKey());
                tasksTransferEventParams.setBillNo(task.getBillNo());
                tasksTransferEventParams.setEntityNumber(task.getEntityNumber());

                // 保存转交人
                saveTransfererInfo(commandContext, entity, task);

                // 处理待办消息
                dealWithToDoInfo(commandContext, taskId);

                //同节点已批注处理权限变更
                List<Long> transferIds = new ArrayList<>();
                // The same-user command receives a one-element list holding only the receiver.
                transferIds.add(transfererId);
                new TaskTransferDealWithSameUserCmd(taskId,transferIds).execute(commandContext);
                // 更新历史任务实例当前处理人
                BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);

                // Writes an operation log for wf_task that names the task, every former
                // participant joined with commas, the configured transfer label and the receiver
                // id.
                WfUtils.addLog("wf_task",
                        String.format(ResManager.loadKDString("待办任务%s", "TaskTransferCmd_1",
                                "bos-wf-engine", new Object[0]),
                                WfConfigurationUtil.getTransferName()),
                        String.format(ResManager.loadKDString(
                                "将待办任务[%1$s]从%2$s%3$s给[%4$s]", "TaskTransferCmd_2",
                                "bos-wf-engine", new Object[0]),
                                taskId, WfUtils.listToString(ownerids, ","),
                                WfConfigurationUtil.getTransferName(), transfererId));
            }
            // Reached after a successful transfer, or when no task entity was found.
            return null;
        }
        throw new WFTaskException(WFErrorCode.participantExistForTransferError());
    }

    /**
     * Only blocks calls made from a job, that is, when WfTraceType carries job info. With both
     * owner and receiver set, it returns false when a "transfer" handle log already exists for the
     * same task, owner and receiver, which is exactly the record saveTransfererInfo inserts. So a
     * job that retries task 100 from user 1 to user 2 after a first success is skipped, while
     * interactive calls and calls missing either id always pass.
     */
    private boolean validateCanTransfer(CommandContext commandContext) {
        if ((WfTraceType.get() == null) || (WfTraceType.get().getJobInfo() == null)) {
            return true;
        }

        if (WfUtils.isNotEmpty(ownerId) && WfUtils.isNotEmpty(transfererId)) {
            QFilter taskFilter = new QFilter("taskId", "=", taskId);
            QFilter typeFilter = new QFilter("type", "=", "transfer");
            QFilter ownerFilter = new QFilter("ownerId", "=", ownerId);
            QFilter transferFilter = new QFilter("assigneeid", "=", transfererId);
            QFilter[] filters = {taskFilter, typeFilter, ownerFilter, transferFilter};

            // Only id and taskId are loaded, since only whether a match exists matters.
            List<TaskHandleLogEntity> handleLogs = commandContext.getTaskHandleLogEntityManager()
                    .findByQueryFilters(filters, "id,taskId", null);

            return ((handleLogs == null) || (handleLogs.isEmpty()));
        }

        return true;
    }

    // 组织任务审批日志信息实体
    private TaskHandleLogEntity getTaskHandleLogEntity(
            CommandContext commandContext, TaskEntity task) {
        // Builds an unsaved "transfer" log with the receiver as assignee and ownerId as owner,
        // with both display formats resolved against the task; saveTransfererInfo inserts it
        // later.
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        // One clock reading serves as both the create and the modify date.
        Date date = commandContext.getProcessEngineConfiguration().getClock()
                .getCurrentTime();
        taskHandleLogEntity.setAssigneeid(transfererId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(transfererId));
        taskHandleLogEntity.setOwnerId(ownerId);
        taskHandleLogEntity.setOwnerFormat(ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(ownerId)).get(ownerId));
        taskHandleLogEntity.setAssigneeFormat(ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(transfererId)).get(transfererId));
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(task.getId());

        // The delegate id is copied from the owner's first participant link. This lookup uses the
        // command's taskId field, while the log's task id comes from the passed task.
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, ownerId, "participant");
        if (participants != null && !participants.isEmpty()) {
            IdentityLinkEntity participant = participants.get(0);
            taskHandleLogEntity.setDelegateId(participant.getDelegateId());
        }
        // The opinion is stored only when present; otherwise the field stays unset.
        if (transferOpinion != null && transferOpinion.toString() != null) {
            taskHandleLogEntity.setOpinion(transferOpinion);
        }

        taskHandleLogEntity.setSubscribe(transferSubscribe);
        taskHandleLogEntity.setProcessDefinitionId(task
                .getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
        taskHandleLogEntity.setBillNo(task.getBillNo());
        taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(task.getName());
        // Auto transfers carry a localized system-transfer note, so these logs can be told apart
        // from manual ones.
        if (isAutoTransfer) {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交",
                    "TaskTransferCmd_18", "bos-wf-engine"));
        }

        return taskHandleLogEntity;
    }

    // 处理任务转交事件
    private void dispatchTransferEvent(TaskHandleLogEntity entity) {
        ActivitiEventDispatcher eventDispatcher = Context
                .getProcessEngineConfiguration().getEventDispatcher();

        // Nothing is dispatched when the engine event dispatcher is disabled.
        if (eventDispatcher.isEnabled() && entity != null) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
                    ActivitiEventType.TASK_TRANSFER, entity));
        }
    }

    // 处理待办消息
    private void dealWithToDoInfo(CommandContext commandContext, Long taskId) {
        // A manual transfer removes the owner's to-do for the task, while an auto transfer leaves
        // it in place; in both cases a transfer to-do is created for the receiver.
        if (!isAutoTransfer) {
            List<Long> userIds = new ArrayList<>();
            userIds.add(ownerId);
            commandContext.getMessageService().deleteToDo(taskId, userIds, false, true);
        }
        List<Long> transfererIds = new ArrayList<>();
        transfererIds.add(transfererId);
        commandContext.getMessageService().createTransferToDo(taskId,transfererIds);
    }

    /**
     * 保存转交人信息
     */
    private TaskHandleLogEntity saveTransfererInfo(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity, TaskEntity task) {
        String type = "participant";
        // Uses the entity's id, which for a composed task differs from the command's taskId field.
        Long taskId = task.getId();
        // 去掉已生成的协办任务。
        new TaskTransferDealWithCoordinateCmd(taskId, transfererId.toString())
                .execute(commandContext);

        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        // A task transferred before makes this a multi-level transfer (as in TasksTransferCmd), so
        // the quantity summary counts this owner's transfer while the first owner stays on the link.
        List<TaskHandleLogEntity> transferLogs = taskHandleLogEntityManager.findByQueryFilters(
                new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("type", "=", "transfer")});
        // This lookup must run before the insert below, or the log being saved would always count
        // as an earlier transfer.
        boolean multiLevelTransfer = transferLogs != null && !transferLogs.isEmpty();
        if (multiLevelTransfer) {
            LocalVariables.getOrCreate().putParams(TasksTransferCmd.ISMUTILLEVELTRANSFER, "true");
        }
        taskHandleLogEntityManager.insert(taskHandleLogEntity);
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        // Priority stays 0 without dynInfo; with dynInfo, its "priority" level is mapped to a
        // value for this task.
        Integer priority = 0;
        Object level = null;
        if (WfUtils.isNotEmptyForMap(dynInfo)) {
            level = dynInfo.get("priority");
            priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
        }
        // 更新历史参与者记录
        saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);

        // 更新任务参与者记录
        saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);

        //更新任务优先级
        if (WfUtils.isNotEmptyString(priority) && 0 != priority) {
            // A relation keyed by the level is added for the receiver only when the mapped
            // priority is non-zero and a level was given.
            if (WfUtils.isNotEmptyString(level)){
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, level.toString());
            }
        }
        // 在历史参与者中记录新处理人
        List<Long> transfererIds = new ArrayList<>();
        transfererIds.add(transfererId);
        // Records the receiver among the historic participants, next to the owner.
        commandContext.getHistoryManager().recordTaskParticipant(taskHandleLogEntity.getTaskId(), ownerId, transfererIds);
        // 更新云之家任务组成员信息
        if (!isAutoTransfer) {
            // Manual transfers always update the task-group member variables; auto transfers do so
            // only for tasks whose category is YunzhijiaTask.
            commandContext.getTaskEntityManager()
                    .updateYzjTaskMemberInfoVariables(commandContext, task, ownerId, transfererId);
        } else if ("YunzhijiaTask".equals(task.getCategory())) {//是云之家任务
            commandContext.getTaskEntityManager()
                    .updateYzjTaskMemberInfoVariablesForAuto(commandContext, task, ownerId, transfererId);
        }

        // 更新审批规则
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,PASS);
        // The receiver gets a PASS rule relation, and the owner's priority and folder relations
        // for this task are removed.
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId,"priority");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "folder");
        // Inside a job thread the approverModify task listeners run immediately. Otherwise they
        // are registered as a close listener and fire only when the command context closes.
        if (JobUtil.isInJobThread()) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(
                    (UserTask) process.getFlowElement(task.getTaskDefinitionKey()), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
        } else {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(
                            (UserTask) process.getFlowElement(task.getTaskDefinitionKey()), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }
        return taskHandleLogEntity;
    }
	/**
	 * 更新hi_identitylink表收单记录
	 */
	private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {

		// Rewrites the owner's first historic participant link so that it names the receiver. If
		// there is no such link, nothing changes, including the delegate rule relation below.
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, type);
		if (null == entity || entity.isEmpty()) {
			return ;
		}

		HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
		// An empty owner id is filled with ownerId and an existing one is kept, so after a second
		// transfer the link still points to whoever held the task first.
		if (null == historicIdentityLinkEntity.getOwnerId()
			|| 0 == historicIdentityLinkEntity.getOwnerId()) {
			historicIdentityLinkEntity.setOwnerId(ownerId);
		}
		if (transferOpinion != null && transferOpinion.toString() != null) {
			historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
		}
		// 更新为转交人
		historicIdentityLinkEntity.setUserId(transfererId);
		historicIdentityLinkEntity
			.setUserName(WfUtils.findUserName(transfererId));
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(transfererId)).get(transfererId);
		historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
		// Priority is reset to 0 for the new holder.
		historicIdentityLinkEntity.setPriority(0);
		historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
		// 存在代理时更新代理关系的名称展示
		if (WfUtils.isNotEmpty(historicIdentityLinkEntity.getDelegateId())) {
			// With a delegate on the link, the link held by the recorded owner is looked up. The
			// names of all historic participant links owned by that owner are then joined with a
			// full-width comma into its trust name; for example, two links named A and B give
			// "A，B".
			List<HistoricIdentityLinkEntity> delegationEntitys = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId,
					historicIdentityLinkEntity.getOwnerId(), type);
			if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
				// 获取代理关系人的名称展示
				QFilter qFilter1 = new QFilter("taskid", "=", taskId);
				QFilter qFilter2 = new QFilter("ownerid", "=", historicIdentityLinkEntity.getOwnerId());
				QFilter qFilter3 = new QFilter("type", "=", "participant");
				QFilter[] QFilters = new QFilter[]{qFilter1, qFilter2, qFilter3};
				List<HistoricIdentityLinkEntity> hiTrusts = historicIdentityLinkEntityManager.findByQueryFilters(QFilters);
				if (hiTrusts != null && !hiTrusts.isEmpty()) {
					List<ILocaleString> names = new ArrayList<>(hiTrusts.size());
					List<ILocaleString> formats = new ArrayList<>(hiTrusts.size());
					for (HistoricIdentityLinkEntity hiTrust : hiTrusts) {
						names.add(hiTrust.getUserName());
						formats.add(hiTrust.getUserNameFormatter());
					}

					HistoricIdentityLinkEntity delegationEntity = delegationEntitys.get(0);
					// Trust names are written only when that link's user is the recorded owner
					// itself.
					if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId()) && delegationEntity.getUserId().equals(historicIdentityLinkEntity.getOwnerId())) {
						delegationEntity.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
						delegationEntity.setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
						historicIdentityLinkEntityManager.update(delegationEntity);
					}
				}
			}

			// 为转交人记录代理规则关系
			TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,"delegate",null);
		}
	}
    /**
     * 更新收单记录
     */
    private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
        // Mirrors the historic update on the runtime participant link and also stamps the current
        // time as its create date. Afterwards it removes the receiver's coordinate links.
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, ownerId, type);

        if (null == identityLinkEntitys || identityLinkEntitys.isEmpty()) {
            return;
        }
        IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
        if (null == identityLinkEntity.getOwnerId()
                || 0 == identityLinkEntity.getOwnerId()) {
            identityLinkEntity.setOwnerId(ownerId);
        }
        if (transferOpinion != null && transferOpinion.toString() != null) {
            identityLinkEntity.setTransferOpinion(transferOpinion);
        }
        // 更新为转交人
        identityLinkEntity.setUserId(transfererId);
        identityLinkEntity.setUserName(WfUtils.findUserName(transfererId));
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(transfererId)).get(transfererId);
        identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
        identityLinkEntity.setPriority(0);
        identityLinkEntity.setCreateDate(WfUtils.now());
        identityLinkEntityManager.update(identityLinkEntity);
        // 存在代理时更新代理关系的名称展示
        if (WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())) {
            // Here the trust names come from the delegate links owned by the recorded owner, not
            // from a filter query.
            List<IdentityLinkEntity> delegationEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(
                    taskId, identityLinkEntity.getOwnerId(), type);
            if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                List<IdentityLinkEntity> trusts = identityLinkEntityManager.findDelegateIdentityLinkByTaskOwnerAndType(
                        taskId, identityLinkEntity.getOwnerId(), "participant");
                if (trusts != null && !trusts.isEmpty()) {
                    List<ILocaleString> names = new ArrayList<>(trusts.size());
                    List<ILocaleString> formats = new ArrayList<>(trusts.size());
                    for (IdentityLinkEntity trust : trusts) {
                        names.add(trust.getUserName());
                        formats.add(trust.getUserNameFormatter());
                    }

                    IdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                    if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId()) &&
                            delegationEntity.getUserId().equals(identityLinkEntity.getOwnerId())) {
                        delegationEntity.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
                        delegationEntity.setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
                        identityLinkEntityManager.update(delegationEntity);
                    }
                }
            }
        }
        // Coordinate links that the receiver held on this task are deleted, together with the
        // receiver's coordinate rule relations.
        List<IdentityLinkEntity> coIdentityLinkEntities = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(
                taskId, transfererId, "coordinate");
        if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
            RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
            for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                identityLinkEntityManager.delete(coIdentityLinkEntity);
                ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                        transfererId.toString());
            }
        }
    }

}
