/*
 * Transfers a batch of workflow tasks from the operating participant (ownerId) to one user, or,
 * when isAdminTransfer is set, replaces each task's participants with the list in particpationIds.
 * execute first checks the parameters and loads the tasks in verifyTaskEntity, which records
 * per-task failures in the shared batchOperateResult and keeps only the tasks that passed in
 * taskEntities. It throws if no task can go on. transferTaskEntities then runs the per-task steps
 * of transferTasks and turns any exception into a failed entry. Last, triggerTransferEvent sends
 * one combined event built from the entries that wrapTransferEventData collected. Counters and
 * lists accumulate in instance fields, so a second execute on the same instance would carry over
 * the earlier results.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferDealWithCoordinateCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferDealWithSameUserCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.exception.WFErrorCode;

public class TransferTaskCmd extends HandleTask implements Command<BatchOperateResult> {
    
    protected static Log logger = LogFactory.getLog(TransferTaskCmd.class);
    
    /**
     * Relation type that handleRtrelationData inserts for the new handler in an ordinary transfer.
     */
    private static final String PASS = "pass";
    
    protected TransferOperationParam transferOperationParam;
    
    /**
     * Requested task ids. verifyTaskEntity uses them to detect tasks that could not be loaded, and
     * their count is the total in the summary message.
     */
    protected List<Long> taskIds;
    
    /**
     * Target user of an ordinary transfer. verifyOperationParams rejects an empty value unless
     * isAdminTransfer is set.
     */
    protected Long           transfererId;
    
    /**
     * Opinion copied onto handle logs and identity links when non-null, and sent with the combined
     * transfer event.
     */
    protected ILocaleString  transferOpinion;
    
    /**
     * Written unchanged to each handle log's subscribe flag.
     */
    protected Boolean        transferSubscribe = false;
    
    /**
     * User handing the task over. For an ordinary transfer, validateTaskEntity requires this id
     * among the task's identity-link users. In both modes it is recorded as owner on each handle
     * log.
     */
    protected Long           ownerId;
    
    protected UpdateParticipantParam updateParticipantParam;
    
    /**
     * 转交的时候 全部参与人ID列表
     */
    protected List<Long>     particpationIds;
    
    /**
     * Switches most steps between replacing the whole participant set (true) and moving one
     * participant's slot to transfererId (false).
     */
    protected boolean        isAdminTransfer   = false;
    
    /**
     * When true, the owner's to-do is left in place and the handle log note marks an automatic
     * transfer.
     */
    protected boolean        isAutoTransfer = false;
    
    /**
     * When true, transferCompositeTask hands the task to TaskHelper.dealWithCompositeTask instead
     * of walking composed tasks itself.
     */
    protected boolean isNeedDealCompositeTask = false;
    
    /**
     * Optional dynamic info. Only its "priority" entry is read, in handleRtrelationData.
     */
    protected Map<String, Object> dynInfo;
    
    /**
     * 批量移交审批任务标识
     */
    private Boolean worksBatchTransfer = Boolean.FALSE;
    
    
    /**
     * After verifyTaskEntity, holds only the loaded tasks that passed verifyTransferInfo.
     */
    protected List<TaskEntity> taskEntities;
    
    /**
     * One entry per successfully transferred task, filled by wrapTransferEventData and sent
     * together by triggerTransferEvent.
     */
    private List<TasksTransferEventParams>  tasksTransferEventParams = new ArrayList<>();
    
    /**
     * Shared result that every validation and transfer step adds its counts and per-task entries
     * to. It is returned by execute.
     */
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();
    
    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // Fails when the parameters are invalid, or when every requested id already has a failure
        // entry. In that case the whole command throws instead of returning partial results.
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        if (!resultInfo.isSuccess()) {
            throw new KDException(WFErrorCode.verifyNotPassError(), new Object[] { "transfer", WfUtils.listToString(taskIds, ","), batchOperateResult.toString() });
        }
        
        transferTaskEntities(commandContext);
        
        // Runs only after all tasks are processed, so one event covers the whole batch.
        triggerTransferEvent(commandContext);
        return batchOperateResult;
    }

    protected void triggerTransferEvent(CommandContext commandContext) {
        // The combined event is sent only when the engine enables the BEC event dispatcher.
        if(!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        // Nothing is sent when no task succeeded, because only successful transfers add entries.
        if(tasksTransferEventParams.isEmpty()){
            return;
        }
        Map<String,Object> eventMap =new HashMap<>();
        eventMap.put("tasksTransferEventParams",tasksTransferEventParams);
        eventMap.put("transferOpinion",transferOpinion);
        eventMap.put("transferId",transfererId);
        eventMap.put("transferType",isAdminTransfer ? "AdminTransfer" : "OrdinaryTransfer");
        // The map is serialized to JSON and EventTriggerCmd runs within the same command context.
        new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
    }

    /**
     * Second check made right before each transfer. On failure it adds the failed count and result
     * entry itself, so the caller only skips the task.
     */
    private ResultInfo validateTaskEntity(TaskEntity taskEntity) {
        String suspensionState = taskEntity.getSuspensionState();
        // An empty suspension state counts as active. Any other non-active code blocks the
        // transfer.
        if(WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format("[%s-%s]%s", taskEntity.getId(),taskEntity.getBillNo(), ResManager.loadKDString("任务被挂起，不能转交。", "TransferTaskCmd_12", "bos-wf-engine", new Object[0]));
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(),taskEntity.getBillNo()));
            return new ResultInfo(false);
        }
        // Admin transfers skip the membership check, because ownerId there need not be one of the
        // participants.
        if (!isAdminTransfer) {
            List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
            // Only the first identity link whose user id equals ownerId matters. The link type is
            // not checked.
            IdentityLinkEntity identityLink = identityLinks.stream().filter(item -> item.getUserId().equals(ownerId)).findFirst().orElse(null);
            if (identityLink == null) {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                String msg = String.format("[%s-%s][%s]%s", taskEntity.getId(), taskEntity.getBillNo(), ownerId,
                        ResManager.loadKDString("不是任务参与人。", "TransferTaskCmd_13", "bos-wf-engine", new Object[0]));
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
                return new ResultInfo(false);
            }
        }
        return new ResultInfo(true);
    }
    
    /**
     * Tasks that fail validateTaskEntity are already counted, so only transferTasks results are
     * tallied here.
     */
    protected void transferTaskEntities(CommandContext commandContext) {
        Iterator<TaskEntity> iterator = taskEntities.iterator();
        while (iterator.hasNext()) {
            TaskEntity taskEntity = iterator.next();
            ResultInfo resultInfo = validateTaskEntity(taskEntity);
            if (!resultInfo.isSuccess()) {
                continue;
            }
            resultInfo = transferTasks(commandContext, taskEntity);
            if(resultInfo.isSuccess()) {
                batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "success", "", taskEntity.getId(), taskEntity.getBillNo()));
            } else {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            }
        }
        // The total is the number of requested ids, not the number of loaded tasks. For example, 3
        // ids with one missing, one transferred and one failing give total 3, success 1 and failed
        // 2.
        batchOperateResult.setValidateMsg(String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "TransferTaskCmd_0", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName(), null == taskIds ? 0 : taskIds.size(), batchOperateResult.getSucessCount(), batchOperateResult.getFailedCount()));
    }

    /**
     * Fixed order of per-task steps. Logs and the TASK_TRANSFER event are built before the
     * participants change, and the to-do and relation updates use the participant snapshot taken
     * first. Any exception returns a failed ResultInfo carrying the stack trace. This method
     * itself does not revert the steps that already ran.
     */
    private ResultInfo transferTasks(CommandContext commandContext, TaskEntity taskEntity) {
        try {
            // Taken before handleTaskData, because admin mode removes links from the task's
            // in-memory list. handleRtrelationData and dealWithToDoInfo need the participants as
            // they were before the transfer.
            List<Long> originalParticipantIds = getTaskOriginalUserIds(taskEntity);
            
            executeBeforeHandleTaskListeners(taskEntity, new HashMap<>());
            
            // Built before handleTaskData, so in admin mode collectorOrinignalParticipant still
            // sees the pre-transfer links when no earlier transfer log exists.
            List<TaskHandleLogEntity> taskHandleLogEntities = getTaskHandleLogEntities(commandContext, taskEntity);
            handleTaskQuantitySummary(commandContext, taskEntity);

            dispatchTransferEvent(taskHandleLogEntities);
            
            // Runs for the task id before its participants are rewritten below.
            new ResumeDelegateTasksCmd(taskEntity.getId()).execute(commandContext);
            
            handleTaskData(commandContext, taskEntity);
            
            handleTransferLogs(commandContext, taskEntity, taskHandleLogEntities);
            
            handleRtrelationData(commandContext, taskEntity, originalParticipantIds);
            
            executeHandleTaskListeners(taskEntity, new HashMap<>());
            
            dealWithToDoInfo(commandContext, taskEntity, originalParticipantIds);
            
            // Done after the main task's own data, to-dos and logs are written. Failures here are
            // only logged and do not fail the task.
            transferCompositeTask(commandContext, taskEntity);
            
            executeAfterHandleTaskListeners(taskEntity, new HashMap<>());
            
            // Only reached when every step before it succeeded, so only successful tasks enter the
            // combined event.
            wrapTransferEventData(taskEntity);
        } catch (Exception ex) {
            String description = String.format("task[%s-%s] transfer fail, reason[%s]", taskEntity.getId(), taskEntity.getBillNo(), WfUtils.getExceptionStacktrace(ex));
            return new ResultInfo(false, description);
        }
        return new ResultInfo(true);
    }

    /**
     * Copies the user ids into a new list, so later changes to the task's identity-link list do
     * not alter this snapshot.
     */
    private List<Long> getTaskOriginalUserIds(TaskEntity taskEntity) {
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        return userIds;
    }

    /**
     * The three listener hooks are overridden with empty bodies, so transfers run none of the
     * before, during or after handle-task listeners from this class.
     */
    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        return;
    }
    
    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        return;
    }
    
    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        return;
    }
    
    /**
     * Fills a listener variable map. Admin transfers put the new participant list and an
     * isAdminTransfer flag, while ordinary transfers put the single target user.
     */
    protected void buildListenerParams(Map<String, Object> variables) {
        variables.put("ownerId", ownerId);
        variables.put("opinion", transferOpinion);
        variables.put("taskIds", taskIds);
        if(isAdminTransfer) {
            variables.put("partitionIds", particpationIds);
            variables.put("isAdminTransfer", true);
        }else {
            variables.put("transferUserId", transfererId);
        }
    }
    
    /**
     * Three cases, checked in order. First, the flag delegates to TaskHelper. Second, for a
     * composite task, each composed task that belongs to ownerId is transferred recursively
     * through transferTasks. Third, for a composed task, its link to the composite task is
     * cleared.
     */
    protected void transferCompositeTask(CommandContext commandContext, TaskEntity taskEntity) {
        Long taskId = taskEntity.getId();
        try {
            if(isNeedDealCompositeTask) {
                TaskHelper.dealWithCompositeTask(taskId);
            } else if (TaskHelper.isComposeTask(taskId)) {
                TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
                List<Long> composedTaskIds = taskEntityManager.findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, ownerId);
                for (Long composedTaskId : composedTaskIds) {
                    TaskEntity composedTaskEntity = taskEntityManager.findById(composedTaskId);
                    // Recursive transfers skip validateTaskEntity and verification, and their
                    // ResultInfo is ignored. Composed tasks are never counted in
                    // batchOperateResult.
                    transferTasks(commandContext, composedTaskEntity);
                }
            } else if (TaskHelper.isComposedTask(taskId)) {
                TaskHelper.clearIdentityCompositeTaskId(taskId);
            }
        } catch (Exception e) {
            String description = String.format("task[%s-%s] transfer fail, reason[%s]", taskEntity.getId(), taskEntity.getBillNo(), WfUtils.getExceptionStacktrace(e));
            logger.error(description);
        }
    }

    private void triggerApproverModifyListener(CommandContext commandContext, TaskEntity taskEntity) {
        if (!JobUtil.isInJobThread()) {
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                }
            });
        }
    }
    
    /**
     * Keeps rule-task relations in line with the new participants.
     */
    private void handleRtrelationData(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        // Admin mode only removes the "coordinate" relation of each original participant and
        // inserts nothing new.
        if (isAdminTransfer) {
            RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
            for (Long originalParticipantId : originalParticipantIds) {
                ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskEntity.getId(), "coordinate", String.valueOf(originalParticipantId));
            }
            return;
        }
        Long taskId = taskEntity.getId();
        // The new handler gets a "pass" relation. The owner's "folder" and "priority" relations
        // are dropped, and any "coordinate" relation the new handler already had is removed, since
        // that user now takes part directly.
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, PASS);
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "folder");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "priority");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, "coordinate");
        
        // Default 0 means no priority relation is added. For example, with empty dynInfo, priority
        // stays 0, level stays null and the insert below is skipped.
        Integer priority = 0;
        Object level = null;
        if (WfUtils.isNotEmptyForMap(dynInfo)) {
            level = dynInfo.get("priority");
            priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
        }

        // A relation typed by the level's string form is inserted for the new handler only when
        // both the computed priority and the level are non-empty and the priority is not 0.
        if (WfUtils.isNotEmptyString(priority) && 0 != priority && WfUtils.isNotEmptyString(level)) {
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext,taskId,transfererId,level.toString());
        }
    }
    
    /**
     * Admin mode changes to-dos only for users whose participation changed. With original
     * participants [1, 2] and new ones [2, 3], user 1's to-do is deleted, one is created for user
     * 3, and user 2 is left alone.
     */
    private void dealWithToDoInfo(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        Long taskId = taskEntity.getId();
        if (isAdminTransfer) {
            List<Long> needCreateUserIds = new ArrayList<>(particpationIds);
            List<Long> needDeleteUserIds = new ArrayList<>();
            if (WfUtils.isNotEmptyForCollection(originalParticipantIds)) {
                for (Long originalParticipantId : originalParticipantIds) {
                    if (particpationIds.contains(originalParticipantId)) {
                        needCreateUserIds.remove(originalParticipantId);
                    } else {
                        needDeleteUserIds.add(originalParticipantId);
                    }
                }
            }
            if (!needDeleteUserIds.isEmpty()) {
                commandContext.getMessageService().deleteToDo(taskId, needDeleteUserIds);
            }
            if (!needCreateUserIds.isEmpty()) {
                commandContext.getMessageService().createTransferToDo(taskId, needCreateUserIds);
            }
        } else {
            // An automatic transfer keeps the owner's to-do. In every other ordinary transfer it
            // is deleted before the target user's to-do is created.
            if (!isAutoTransfer) {
                List<Long> userIds = new ArrayList<>();
                userIds.add(ownerId);
                commandContext.getMessageService().deleteToDo(taskId, userIds);
            }
            List<Long> transfererIds = new ArrayList<>();
            transfererIds.add(transfererId);
            commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
        }
    }
    
    /**
     * Saves the prepared handle logs and writes one business log line for the whole transfer.
     */
    private void handleTransferLogs(CommandContext commandContext, TaskEntity taskEntity, List<TaskHandleLogEntity> taskHandleLogEntities) {
        
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        
        // In admin mode, earlier transfer logs by this owner on this task are deleted first, so
        // only the newest admin reset remains.
        if (isAdminTransfer) {
            QFilter taskFilter = new QFilter("taskId", "=", taskEntity.getId());
            QFilter userFilter = new QFilter("ownerId", "=", this.ownerId);
            QFilter typeFilter = new QFilter("type", "=", "transfer");
            taskHandleLogEntityManager.deleteByFilters(new QFilter[] {taskFilter, userFilter, typeFilter});
        }
        for (TaskHandleLogEntity taskHandleLogEntity : taskHandleLogEntities) {
            taskHandleLogEntityManager.insert(taskHandleLogEntity);
            // Each saved handle log is also written to the workflow operation log.
            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        }
        // Reads the first entry without a size check. It relies on getTaskHandleLogEntities
        // returning at least one log, which holds because admin mode needs a non-empty
        // particpationIds and ordinary mode always adds one.
        Long taskId = taskHandleLogEntities.get(0).getTaskId();
        String transferName = WfConfigurationUtil.getTransferName();
        Long ownerId = taskHandleLogEntities.get(0).getOwnerId();
        String opName = String.format(ResManager.loadKDString("待办任务%s", "TransferTaskCmd_1", "bos-wf-engine", new Object[0]), transferName);
        // The target shown is the comma-joined new participant list in admin mode, or the single
        // transfererId otherwise.
        String opDescription = String.format(ResManager.loadKDString("将待办任务[%1$s]从%2$s%3$s给[%4$s]", "TransferTaskCmd_2", "bos-wf-engine", new Object[0]), taskId, ownerId, transferName, isAdminTransfer ? WfUtils.listToString(particpationIds, ",") : transfererId);
        WfUtils.addLog("wf_task", opName, opDescription);
    }
    
    /**
     * Rewrites who participates in the task, then records the change in history and lets the
     * coordinate and same-user commands adjust to the new participants.
     */
    private void handleTaskData(CommandContext commandContext, TaskEntity taskEntity) {
        String type = "participant";
        Long taskId = taskEntity.getId();
        List<Long> transferIds = new ArrayList<>();
        Long srcUserId = ownerId;
        if (isAdminTransfer) {
            transferIds.addAll(particpationIds);
            // A source user id of 0 is passed in admin mode, because the whole participant set is
            // replaced rather than one user's slot.
            srcUserId = 0L;
            deleteOriginalIdentityLink(commandContext, taskEntity);
            insertNewIdentityLink(commandContext, taskEntity);
        } else {
            transferIds.add(transfererId);
            // The historic link is updated before the runtime link. Both look up the owner's
            // "participant" link by ownerId, so both must run before anything else changes that
            // link's user.
            saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);
            saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);
        }
        commandContext.getHistoryManager().recordTaskParticipant(taskId, srcUserId, transferIds);
        updateHitaskInstPresentAssignee(commandContext, taskEntity);
        // The target list is passed as its List.toString form, for example "[5, 6]", not as the
        // list itself.
        new TaskTransferDealWithCoordinateCmd(taskEntity.getId(),transferIds.toString()).execute(commandContext);
        new TaskTransferDealWithSameUserCmd(taskId,transferIds).execute(commandContext);

    }
    
    protected void updateHitaskInstPresentAssignee(CommandContext commandContext, TaskEntity taskEntity) {
        BPMNUtil.updateHitaskInstPresentAssignee(taskEntity.getExecution(), null);
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity, ownerId, transfererId);
    }
    
    /**
     * Only the first historic "participant" link of ownerId is moved to transfererId. When none
     * exists, the freshly created entity is discarded and nothing is written.
     */
    private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, type);
        HistoricIdentityLinkEntity historicIdentityLinkEntity = commandContext.getHistoricIdentityLinkEntityManager().create();
        if (entity != null && !entity.isEmpty()) {
            historicIdentityLinkEntity = entity.get(0);
            // The owner is set only when still empty or 0. On repeated transfers this keeps the
            // first recorded owner instead of the latest one.
            if (null == historicIdentityLinkEntity.getOwnerId() || 0L == historicIdentityLinkEntity.getOwnerId()) {
                historicIdentityLinkEntity.setOwnerId(ownerId);
            }
            if (transferOpinion != null && transferOpinion.toString() != null) {
                historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
            }
            historicIdentityLinkEntity.setUserId(transfererId);
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, 
                Collections.singletonList(transfererId)).get(transfererId);
            historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            historicIdentityLinkEntity.setUserName(WfUtils.findUserName(transfererId));
            // Read time and priority are reset, so the new participant starts with an unread task
            // at priority 0.
            historicIdentityLinkEntity.setReadTime(null);
            historicIdentityLinkEntity.setPriority(0);
            historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
        }
    }
    
    /**
     * Runtime counterpart of the historic update. It moves the owner's first "participant" link to
     * the target user and refreshes its creation date, name and display info.
     */
    private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.ownerId, type);
        IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
        if (identityLinkEntitys != null && !identityLinkEntitys.isEmpty()) {
            identityLinkEntity = identityLinkEntitys.get(0);
            if (null == identityLinkEntity.getOwnerId() || 0L == identityLinkEntity.getOwnerId()) {
                identityLinkEntity.setOwnerId(this.ownerId);
            }
            if (this.transferOpinion != null && this.transferOpinion.toString() != null) {
                identityLinkEntity.setTransferOpinion(this.transferOpinion);
            }
            identityLinkEntity.setUserId(this.transfererId);
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
            
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            ILocaleString participantDisplayInfo = ParticipantHelper
                .getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId)).get(this.transfererId);
            identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            
            identityLinkEntity.setReadTime(null);
            identityLinkEntity.setPriority(0);
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntityManager.update(identityLinkEntity);

            // The target user's own "coordinate" links on the task are removed together with their
            // rule relations, because that user now holds the participant link.
            List<IdentityLinkEntity> coIdentityLinkEntities = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.transfererId, "coordinate");
            if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
                RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
                for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                    identityLinkEntityManager.delete(coIdentityLinkEntity);
                    // The same relation delete runs once per coordinate link with identical
                    // arguments.
                    ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate", this.transfererId.toString());
                }
            }
        }
    }
    
    /**
     * Sends TASK_TRANSFER only when the engine's dispatcher is enabled. Admin mode sends the whole
     * log list and ordinary mode sends only its single log.
     */
    private void dispatchTransferEvent(List<TaskHandleLogEntity> entities) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled() && entities != null) {
            if (isAdminTransfer) {
                eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities));
            } else {
                eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities.get(0)));
            }
        }
    }
    
    /**
     * Admin transfers skip gathering async compensation data.
     */
    private void handleTaskQuantitySummary(CommandContext commandContext, TaskEntity taskEntity) {
        if (isAdminTransfer) {
            return;
        }
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

        taskHelper.gatherAsyncCompensationData(taskEntity);
    }
    
    /**
     * Admin mode creates one log per new participant, each carrying the same original-participant
     * string. Ordinary mode creates a single log for transfererId.
     */
    private List<TaskHandleLogEntity> getTaskHandleLogEntities(CommandContext commandContext, TaskEntity taskEntity) {
        List<TaskHandleLogEntity> taskHandleLogEntities = new ArrayList<>();
        if (isAdminTransfer) {
            String orinignalParticipantStr = collectorOrinignalParticipant(commandContext, taskEntity.getId());
            for (Long transfererId : particpationIds) {
                taskHandleLogEntities.add(getTaskHandleLogEntity(commandContext, taskEntity, transfererId, orinignalParticipantStr));
            }
        } else {
            taskHandleLogEntities.add(getTaskHandleLogEntity(commandContext, taskEntity, this.transfererId, null));
        }
        return taskHandleLogEntities;
    }
    
    /**
     * Builds an unsaved transfer log. Assignee is the receiving user and owner is ownerId, each
     * with a user name and display info resolved for this task. Both dates use the engine clock.
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, TaskEntity taskEntity, Long transferUserId, String orinignalParticipantStr) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        
        taskHandleLogEntity.setAssigneeid(transferUserId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(transferUserId));
        taskHandleLogEntity.setAssigneeFormat(ParticipantHelper
            .getParticipantDisplayInfo(taskEntity, Collections.singletonList(transferUserId))
            .get(transferUserId));
        
        taskHandleLogEntity.setOwnerId(this.ownerId);
        taskHandleLogEntity.setOwner(WfUtils.findUserName(this.ownerId));
        taskHandleLogEntity.setOwnerFormat(ParticipantHelper
            .getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.ownerId))
            .get(this.ownerId));
        
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(taskEntity.getId());
        // The opinion is copied only when present, so the log's opinion stays unset otherwise.
        if (transferOpinion != null && transferOpinion.toString() != null) {
            taskHandleLogEntity.setOpinion(transferOpinion);
        }
        taskHandleLogEntity.setSubscribe(transferSubscribe);
        taskHandleLogEntity.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(taskEntity.getBusinessKey());
        taskHandleLogEntity.setBillNo(taskEntity.getBillNo());
        taskHandleLogEntity.setIsadminforward(this.isAdminTransfer);
        taskHandleLogEntity.setActivityId(taskEntity.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(taskEntity.getName());
        // A null original-participant string is stored as an empty string.
        taskHandleLogEntity.setOriginalParticipant(orinignalParticipantStr == null ? "" : orinignalParticipantStr);
        // Note choice order: an automatic transfer comes first, then a batch approval handover,
        // which also clears the opinion, and any other case gets the reset-participant note.
        if (isAutoTransfer) {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "AdminTransferTaskCmd_22", "bos-wf-engine"));
        } else if(worksBatchTransfer != null && worksBatchTransfer){
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交审批任务", "AdminTransferTaskCmd_25", "bos-wf-engine"));
            taskHandleLogEntity.setOpinion(null);
        }else {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("重新设置参与人", "AdminTransferTaskCmd_21", "bos-wf-engine"));
        }
        return taskHandleLogEntity;
    }
    
    /**
     * Reads the task's in-memory identity links at the end of the steps. In admin mode these were
     * replaced by deleteOriginalIdentityLink and insertNewIdentityLink, so the event lists the new
     * participants.
     */
    private void wrapTransferEventData(TaskEntity taskEntity) {
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        List<Long> ownerIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            ownerIds.add(identityLink.getUserId());
        }

        TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
        tasksTransferEventParam.setTaskId(taskEntity.getId());
        tasksTransferEventParam.setOwnerId(ownerIds);
        tasksTransferEventParam.setBusinessKey(taskEntity.getBusinessKey());
        tasksTransferEventParam.setBillNo(taskEntity.getBillNo());
        tasksTransferEventParam.setEntityNumber(taskEntity.getEntityNumber());
        tasksTransferEventParams.add(tasksTransferEventParam);
    }

    /**
     * Loads the tasks and keeps the ones that pass verification. It returns success while at least
     * one requested id has no failure entry.
     */
    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        ResultInfo resultInfo = verifyOperationParams();
        if (!resultInfo.isSuccess()) {
            batchOperateResult.setValidateMsg(resultInfo.getDescription());
            return resultInfo;
        }

        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // Loaded by id in one call. Ids with no returned task are treated below as already
        // finished.
        taskEntities = taskEntityManager.findByTaskIds(taskIds.toArray(new Long[0]),true);
        if(taskEntities == null || taskEntities.isEmpty()) {
            batchOperateResult.setFailedCount(taskIds.size());
        }
        List<Long> tIds = new ArrayList<>(taskIds);
        List<TaskEntity> passedTaskEntities = new ArrayList<>(taskEntities.size());
        // A task passes when verifyTransferInfo leaves the failed count unchanged. This works
        // because each failing check adds exactly one to the count.
        for (TaskEntity taskEntity : taskEntities) {
            tIds.remove(taskEntity.getId());
            int failedCount = batchOperateResult.getFailedCount();
            verifyTransferInfo(taskEntity);
            if (batchOperateResult.getFailedCount() <= failedCount) {
                passedTaskEntities.add(taskEntity);
            }
        }
        taskEntities = passedTaskEntities;
        // Every id left in tIds was not loaded, and each gets a failure entry with an empty bill
        // number.
        for (Long tId : tIds) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager.loadKDString("任务[%s]可能已经被处理完成。", "TransferTaskCmd_3", "bos-wf-engine", new Object[0]), tId);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, tId, ""));
        }
        // Compares failure entries with requested ids. For example, 3 ids with 2 loaded and one of
        // those failing verification give 2 entries, fewer than 3, so one task goes on.
        if (batchOperateResult.getOperateResults().size() < taskIds.size()) {
            return new ResultInfo(true);
        }
        return new ResultInfo(false, "transfer is not success");
    }

    /**
     * Checks, in order: non-empty task ids, an owner, then the new participant list in admin mode
     * or transfererId otherwise. Only the first problem is reported.
     */
    private ResultInfo verifyOperationParams() {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return new ResultInfo(false, ResManager.loadKDString("传入的任务ID不能为空。", "TransferTaskCmd_4", "bos-wf-engine", new Object[0]));
        }
        if (WfUtils.isEmpty(ownerId)) {
            return new ResultInfo(false, ResManager.loadKDString("传入的操作人不能为空。", "TransferTaskCmd_5", "bos-wf-engine", new Object[0]));
        }
        if (isAdminTransfer) {
            if (WfUtils.isEmptyForCollection(particpationIds)) {
                return new ResultInfo(false, ResManager.loadKDString("传入的参与人集合不能为空。", "TransferTaskCmd_6", "bos-wf-engine", new Object[0]));
            }
        } else {
            if (WfUtils.isEmpty(transfererId)) {
                return new ResultInfo(false, ResManager.loadKDString("传入的被转交人不能为空。", "TransferTaskCmd_7", "bos-wf-engine", new Object[0]));
            }
        }
        return new ResultInfo(true);
    }

    /**
     * Three checks, stopping at the first failure. Each failure adds exactly one count and one
     * result entry, which verifyTaskEntity relies on to tell passed tasks apart.
     */
    private void verifyTransferInfo(TaskEntity taskEntity) {
        ResultInfo resultInfo = verifyAllowTransferTask(taskEntity);
        if (!resultInfo.isSuccess()) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager.loadKDString("任务[%s]在模型中不支持转交。", "TransferTaskCmd_8", "bos-wf-engine", new Object[0]), taskEntity.getBillNo());
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
            return;
        }
        resultInfo = verifyTransferUsers(taskEntity);
        if (!resultInfo.isSuccess()) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            return;
        }
        resultInfo = verifyLoopTransfer(taskEntity);
        if (!resultInfo.isSuccess()) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager.loadKDString("任务[%1$s]已经存在[%2$s]转交给[%3$s]的记录，自动转交下不能再转交。", "TransferTaskCmd_9", "bos-wf-engine", new Object[0]), taskEntity.getId(), ownerId, transfererId);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
        }
    }
    
    /**
     * A task with no participants may only be transferred by an admin, who supplies a whole new
     * set.
     */
    private ResultInfo verifyTransferUsers(TaskEntity taskEntity) {
        
        String billno = taskEntity.getBillNo();
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        if (identityLinks.isEmpty()) {
            if (!isAdminTransfer) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("任务[%s]当前节点参与人为空。", "TransferTaskCmd_10", "bos-wf-engine", new Object[0]), billno));
            }
        } else {
            boolean isSameParticipantion = false;
            List<Long> currentParticpationIds = new ArrayList<>(identityLinks.size());
            for (IdentityLinkEntity identityLink : identityLinks) {
                currentParticpationIds.add(identityLink.getUserId());
            }
            // Admin mode rejects only an identical list in the same order. For example, current
            // [1, 2] against new [1, 2] is rejected, but [2, 1] is allowed. Ordinary mode rejects
            // a target user who is already a participant.
            if (isAdminTransfer) {
                isSameParticipantion = compare(currentParticpationIds, particpationIds);
            } else {
                isSameParticipantion = currentParticpationIds.contains(transfererId);
            }
            if (isSameParticipantion) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("该人员已经为任务[%1$s]的参与人，不可以%2$s给此人。", "TransferTaskCmd_11", "bos-wf-engine", new Object[0]), billno, WfConfigurationUtil.getTransferName()));
            }
        }
        return new ResultInfo(true);
    }
    
    /**
     * Admins may always transfer. Otherwise only an explicit false under "transfer" in the task's
     * control JSON blocks it, while a missing key, a null value or empty control all allow it.
     */
    protected ResultInfo verifyAllowTransferTask(TaskEntity taskEntity) {
        if (isAdminTransfer) {
            return new ResultInfo(true);
        }
        boolean canTransfer = true;
        String control = taskEntity.getControl();
        JSONObject controlJson = null;
        if (WfUtils.isNotEmpty(control)) {
            controlJson = JSONObject.parseObject(control);
            canTransfer = !Boolean.FALSE.equals(controlJson.getBoolean("transfer"));
        }
        if (!canTransfer) {
            return new ResultInfo(false);
        }
        return new ResultInfo(true);
    }
    
    /**
     * Always passes here. verifyTransferInfo still handles a failure from an overriding method
     * with the repeated auto-transfer message.
     */
    protected ResultInfo verifyLoopTransfer(TaskEntity taskEntity) {
        return new ResultInfo(true);
    }
    
    /**
     * Order-sensitive equality of two id lists. A null list counts as different, and the lists
     * must match element by element.
     */
    private boolean compare(List<Long> list1, List<Long> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            Long element1 = list1.get(i);
            Long element2 = list2.get(i);
            if (!element1.equals(element2)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Prefers the original-participant value of the first existing "transfer" log, so later admin
     * transfers keep reporting the participants from before the first transfer.
     */
    private String collectorOrinignalParticipant(CommandContext commandContext, Long taskId) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager.findEntitiesByTaskIdAndType(taskId, "transfer");
        if (CollectionUtil.isNotEmpty(taskHandleLogEntities) && taskHandleLogEntities.get(0).getOriginalParticipant() != null) {
            return taskHandleLogEntities.get(0).getOriginalParticipant();
        }
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
        String orinignalParticipant = null;
        if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
            // Falls back to the current links' user ids joined with commas, for example "101,102".
            // When the task has no links, the result stays null.
            List<String> userId = identityLinkEntitys.stream().map(identityLinkEntity -> String.valueOf(identityLinkEntity.getUserId())).collect(Collectors.toList());
            orinignalParticipant = userId.stream().collect(Collectors.joining(","));
        }
        return orinignalParticipant;
    }
    
    /**
     * Removes the task's current links from the in-memory list, the runtime store and the historic
     * store by the same id, so insertNewIdentityLink starts from an empty participant set.
     */
    private void deleteOriginalIdentityLink(CommandContext commandContext, TaskEntity taskEntity) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
        List<IdentityLinkEntity> originalIdentityLinkEntities = identityLinkEntityManager.findIdentityLinksByTaskId(taskEntity.getId(), identityLinkEntityManager.getSelectFields());
        if (originalIdentityLinkEntities == null || originalIdentityLinkEntities.isEmpty()) {
            return;
        }
        List<IdentityLinkEntity> needDeleteIdentityLinkEntities = new ArrayList<>();
        for (IdentityLinkEntity orginalIdentityLinkEntity : originalIdentityLinkEntities) {
            // "coordinate" links are kept unless their owner id equals 1. Every other link type is
            // deleted.
            if ("coordinate".equals(orginalIdentityLinkEntity.getType()) && orginalIdentityLinkEntity.getOwnerId() != 1) {
                continue;
            }
            needDeleteIdentityLinkEntities.add(orginalIdentityLinkEntity);
        }
        taskEntity.getIdentityLinks().removeAll(needDeleteIdentityLinkEntities);
        IdentityLinkEntity identityLinkEntity = null;
        for (IdentityLinkEntity identity : needDeleteIdentityLinkEntities) {
            if (identityLinkEntity == null) {
                identityLinkEntity = identity;
            }
            identityLinkEntityManager.delete(identity);
            historicIdentityLinkEntityManager.delete(identity.getId());
        }
    }
    
    /**
     * Adds one "participant" link per new participant, with the transfer opinion when non-empty.
     * Each link is also appended to the task's in-memory list, so later steps such as
     * wrapTransferEventData see the new set.
     */
    private void insertNewIdentityLink(CommandContext commandContext, TaskEntity taskEntity) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        for (Long particpationId : particpationIds) {
            IdentityLinkEntity newIdentityLinkEntity = new IdentityLinkEntityImpl();
            newIdentityLinkEntity.setUserId(particpationId);
            newIdentityLinkEntity.setUserName(WfUtils.findUserName(particpationId));
            ILocaleString participantDisplayInfo = ParticipantHelper
                .getParticipantDisplayInfo(taskEntity, Collections.singletonList(particpationId)).get(particpationId);
            newIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            if (WfUtils.isNotEmpty(transferOpinion)) {
                newIdentityLinkEntity.setTransferOpinion(transferOpinion);
            }
            newIdentityLinkEntity.setType("participant");
            newIdentityLinkEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
            newIdentityLinkEntity.setProcessDefId(taskEntity.getProcessDefinitionId());
            newIdentityLinkEntity.setParenttaskid(taskEntity.getParentTaskId());
            newIdentityLinkEntity.setTaskId(taskEntity.getId());
            identityLinkEntityManager.insert(newIdentityLinkEntity);
            taskEntity.getIdentityLinks().add(newIdentityLinkEntity);
        }
    }
    
}
