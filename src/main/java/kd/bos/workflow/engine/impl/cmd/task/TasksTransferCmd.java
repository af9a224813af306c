/*
 * Transfers a batch of workflow tasks from one participant (ownerId) to another user
 * (transfererId) within one command context, and returns a map of counts and messages. execute
 * blocks duplicate submissions and checks that every task allows transfer. It then calls
 * transferTasks for each task, and for each composed task of a successful composite task.
 * transferTasks validates participants, logs and announces the transfer, rewrites runtime and
 * historic identity links through saveTransfererInfo, and swaps to-do messages. After the loop,
 * execute refreshes each process instance's present assignee once. When the dispatcher is enabled,
 * it also triggers one aggregated event built from tasksTransferEventParams, which every
 * successful transferTasks call appends to.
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
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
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

public class TasksTransferCmd implements Command<Map<String, String>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tasks to transfer, processed in list order; the same list is used for the handled-request
     * key, the final counts and the present-assignee refresh.
     */
    private List<Long> taskIds;

    /**
     * User who receives the tasks; transferTasks refuses any task whose current participants
     * already include this id.
     */
    private Long transfererId;

    /**
     * Optional opinion, copied onto the handle log and both identity links only when it and its
     * string form are non-null.
     */
    private ILocaleString transferOpinion;

    /**
     * Stored unchanged on every handle log entry this command creates.
     */
    private Boolean transferSubscribe;

    /**
     * Participant handing the tasks over; execute calls equals on it, so it must be non-null
     * whenever the transfer branch runs.
     */
    private Long ownerId;

    /**
     * Rule-task relation type recorded for the transferer on each transferred task.
     */
    private static final String PASS = "pass";

    /**
     * Key written into LocalVariables when a task already had a transfer log before this one,
     * marking the transfer as multi-level.
     */
    public static final String ISMUTILLEVELTRANSFER = "isMultiLevelTransfer";

    /**
     * Filled by transferTasks, including calls for composed tasks, and serialized once at the end
     * of execute; as instance state, entries would accumulate if the same command object ran
     * twice.
     */
    private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<>();

    /**
     * Arguments are stored as given, with no checks; taskIds may be null, in which case execute
     * returns null.
     */
    public TasksTransferCmd(List<Long> taskIds, Long transfererId, ILocaleString transferOpinion,
        Boolean transferSubscribe, Long ownerId) {
        this.taskIds = taskIds;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
    }

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Returns a map with successCount, failCount, title, details, handleName and failList (reasons
     * joined by "#"). For example, three tasks with one failure give successCount "2", failCount
     * "1", and details holding the failure heading followed by that reason and a CRLF.
     */
    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        // Duplicate-submission guard: if the same task-id list (joined with ",") is already being
        // handled, or taskIds is null, the command returns null instead of a result map. The key
        // is released in the finally block below, or by the refused path that never reaches that
        // try, so every path after a successful registration must release it.
        if (null != taskIds && !TaskUtils.handledRequest("TasksTransferCmd", WfUtils.listToString(taskIds, ","))) {
            // resultsb collects reasons separated by CRLF for the details text, while failList
            // keeps them separately for the "#"-joined failList entry.
            StringBuilder resultsb = new StringBuilder();
            List<String> failList = new ArrayList<String>();
            Map<String, String> results = new HashMap<>();
            int success = 0;
            int fail = 0;

            // The permission check covers the whole batch: if any task disallows transfer, nothing
            // is transferred and every task counts as failed. The finally block sits only on the
            // else branch, so this path removes the handled-request key registered above itself.
            boolean isAllowTransfer = new AllTasksAllowTransferCmd(taskIds).execute(commandContext);
            if (!isAllowTransfer) {
                TaskUtils.removeHandledRequest("TasksTransferCmd", WfUtils.listToString(taskIds, ","));
                // On refusal success stays 0 and every task in the batch is counted as failed
                // under one shared reason.
                fail = this.taskIds.size();
                String s = ResManager.loadKDString("不允许转交任务", "TasksTransferCmd_6", "bos-wf-engine", new Object[0]);
                failList.add(s);
                resultsb.append(s);
            } else {
                try {
                    Long delegateId = 0L;
                    // All identity links for the batch are loaded in one query. For each task, the
                    // map keeps the delegate id of the owner's participant link, which later
                    // becomes the log entry's delegate id. A task where the owner has no
                    // participant link has no entry, so its log gets a null delegate id. If the
                    // owner has several such links on one task, the last one read wins.
                    List<IdentityLinkEntity> participants =
                        commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskIds(taskIds.stream().toArray(Long[]::new));
                    Map<Long, Long> taskAndDelegateMap = new HashMap<>(participants.size());
                    for (IdentityLinkEntity participant : participants) {
                        if (this.ownerId.equals(participant.getUserId())
                            && "participant".equals(participant.getType())) {
                            taskAndDelegateMap.put(participant.getTaskId(), participant.getDelegateId());
                        }
                    }
                    // 加签任务转交，会把原任务person也转交给转交人
                    for (Long taskId : taskIds) {
                        // Any result other than "OK" is a localized reason naming the bill number,
                        // which is counted as a failure below.
                        String result = transferTasks(commandContext, taskId, taskAndDelegateMap);

                        // When a composite task transfers successfully, its composed (countersign)
                        // tasks held by the same owner move to the same transferer. The first
                        // composed task that fails sets result, so this entry counts as a failure
                        // with that reason. With no failing composed task, the parent's "OK" stands.
                        if ("OK".equals(result) && TaskHelper.isComposeTask(taskId)) {
                            // 加签任务和父任务转交给同一人
                            List<Long> composedTaskIds = commandContext.getTaskEntityManager()
                                .findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, this.ownerId);
                            for (Long composedTaskId : composedTaskIds) {
                                String composedResult = transferTasks(commandContext, composedTaskId, taskAndDelegateMap);
                                if ("OK".equals(result)) {
                                    result = composedResult;
                                }
                            }
                        }

                        // The comparison ignores case, but transferTasks only ever returns exactly
                        // "OK" on success.
                        if ("OK".equalsIgnoreCase(result)) {
                            success++;
                        } else {
                            fail++;
                            failList.add(result);
                            resultsb.append(result).append("\r\n");
                            logger.debug("批量转交提示" + "result" + result);
                            logger.debug("批量转交提示" + resultsb);
                        }
                    }

                    // Runs once after the whole loop and covers every id in taskIds, including
                    // tasks whose transfer was refused.
                    updateHiTaskPresentAssignee(commandContext);

                    // The aggregated event is sent only when the dispatcher is enabled. Its
                    // transferType is fixed as "OrdinaryTransfer", and its params list holds only
                    // the tasks that passed validation in transferTasks.
                    if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("tasksTransferEventParams", this.tasksTransferEventParams);
                        eventMap.put("transferOpinion", this.transferOpinion);
                        eventMap.put("transferId", this.transfererId);
                        eventMap.put("transferType", "OrdinaryTransfer");
                        new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
                            .execute(commandContext);
                    }

                } catch (Exception e) {
                    // Any exception is logged and rethrown as a task exception, so the command
                    // context does not write the transfers already made and the caller sees the
                    // batch failed.
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    throw new WFTaskException(e, WFErrorCode.engineError(), e.getMessage());
                } finally {
                    if (null != taskIds) {
                        TaskUtils.removeHandledRequest("TasksTransferCmd", WfUtils.listToString(taskIds, ","));
                    }
                }
            }
            // Placeholders are the configured transfer name, the batch size, successes and
            // failures, so five tasks with one refusal produce 5, 4 and 1.
            String title = String.format(
                ResManager.loadKDString("共“%1$s”%2$s条任务，成功%3$s条，失败%4$s条。", "TasksTransferCmd_1", "bos-wf-engine",
                    new Object[0]),
                WfConfigurationUtil.getTransferName(), null == taskIds ? 0 : taskIds.size(), success, fail);
            StringBuilder details = new StringBuilder();
            // details stays empty when nothing failed, so callers can test it to decide whether to
            // show reasons.
            if (resultsb.length() > 0) {
                details.append(ResManager.loadKDString("失败原因:\r\n", "TasksTransferCmd_2", "bos-wf-engine", new Object[0]))
                    .append(resultsb);
            }
            results.put("successCount", success + "");
            results.put("failCount", fail + "");
            results.put("title", title);
            results.put("details", details.toString());
            results.put("handleName", WfConfigurationUtil.getTransferName());

            // With no failures the joined string is empty rather than absent.
            String failListStr = Joiner.on("#").join(failList);
            results.put("failList", failListStr);

            return results;
        }
        // Reached when taskIds is null or the same id list is already being handled; callers must
        // handle a null map.
        return null;
    }

    /**
     * Groups the batch by process instance id, held in the local named executionId, so BPMNUtil
     * runs once per instance. Each group map holds taskId strings mapped to their ids plus an
     * "execution" entry taken from the last task seen. For example, tasks 101 and 102 in instance
     * 7 give {"101":101, "102":102, "execution":exec}, and the update runs once for instance 7.
     */
    private void updateHiTaskPresentAssignee(CommandContext commandContext) {
        Map<Long, Map<String, Object>>  execIdParam = new HashMap<>();
        for (int i = 0; i < taskIds.size(); i++) {
            Long taskId = taskIds.get(i);
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            Long executionId = task.getProcessInstanceId();
            // A later task of the same instance overwrites "execution", so whichever execution was
            // read last is passed to BPMNUtil.
            if (execIdParam.get(executionId) != null) {
                execIdParam.get(executionId).put(String.valueOf(taskId), taskId);
                execIdParam.get(executionId).put("execution", task.getExecution());
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put(String.valueOf(taskId), taskId);
                map.put("execution", task.getExecution());
                execIdParam.put(executionId, map);
            }
        }

        for (Map.Entry<Long, Map<String, Object>> entry : execIdParam.entrySet()) {
            BPMNUtil.updateHitaskInstPresentAssignee((ExecutionEntity) entry.getValue().get("execution"), entry.getValue());
        }
    }

    /**
     * Validates the task and then changes state in a fixed order: event params, log entry,
     * TASK_TRANSFER event, compensation data, delegate resumption, identity links and logs, then
     * to-do messages. The three checks come before any side effect, so a refused task leaves no
     * trace. A null participant list reads as already handled, an empty one as no current
     * participants, and a list already holding transfererId is refused.
     */
    private String transferTasks(CommandContext commandContext, Long taskId, Map<Long, Long> taskAndDelegateMap) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (null != taskEntity) {
            // The bill number is read first because all three refusal messages include it.
            String billNo = getBillNoByTaskId(commandContext, taskId);
            List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
            if (null == ownerids) {
                return String.format(ResManager.loadKDString("任务“%s”可能已处理完成。", "TasksTransferCmd_3", "bos-wf-engine",
                    new Object[0]), billNo);
            }
            if (ownerids.isEmpty()) {
                return String.format(ResManager.loadKDString("任务[%s]当前节点参与人为空。", "TasksTransferCmd_4",
                    "bos-wf-engine", new Object[0]), billNo);
            }
            if (ownerids.contains(transfererId)) {
                return String.format(
                    ResManager.loadKDString("不能“%2$s”，所选人员已经是任务“%1$s”的参与人。", "TasksTransferCmd_5", "bos-wf-engine",
                        new Object[0]),
                    billNo, WfConfigurationUtil.getTransferName());
            }
            // The event param records the full current participant list as owner ids, not only
            // ownerId, captured before the links are rewritten below.
            TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
            tasksTransferEventParam.setTaskId(taskId);
            tasksTransferEventParam.setOwnerId(ownerids);
            tasksTransferEventParam.setBusinessKey(taskEntity.getBusinessKey());
            tasksTransferEventParam.setBillNo(taskEntity.getBillNo());
            tasksTransferEventParam.setEntityNumber(taskEntity.getEntityNumber());
            this.tasksTransferEventParams.add(tasksTransferEventParam);
            // The log entry is built but not yet saved; saveTransfererInfo inserts it after
            // checking for earlier transfer logs.
            TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, taskEntity, taskAndDelegateMap);
            // The engine event carries the unsaved log entry, so listeners see it before it is
            // written.
            dispatchTransferEvent(entity);
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            // Compensation data is gathered from the task before delegations are resumed and the
            // participant links are changed.
            taskHelper.gatherAsyncCompensationData(taskEntity);
            new ResumeDelegateTasksCmd(taskId).execute(commandContext);
            saveTransfererInfo(commandContext, entity, taskId, taskEntity);

            // To-do messages are swapped last, after the identity links already point at the
            // transferer.
            dealWithToDoInfo(commandContext, taskId);
        }
        return "OK";
    }

    /**
     * Loads the task again by id; it is only called after transferTasks has found that task, so
     * the lookup is expected to succeed.
     */
    private String getBillNoByTaskId(CommandContext commandContext, Long taskId) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        return taskEntity.getBillNo();
    }

    /**
     * Builds an unsaved "transfer" handle log, with the transferer as assignee and ownerId as
     * owner. Both carry plain user names plus display formats from ParticipantHelper, and the
     * entry copies process, bill and activity fields from the task.
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, TaskEntity taskEntity,
        Map<Long, Long> taskAndDelegateMap) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        // One clock reading is used for both create and modify dates, so they are equal on a new
        // entry.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        taskHandleLogEntity.setAssigneeid(this.transfererId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(this.transfererId));
        taskHandleLogEntity.setOwnerId(this.ownerId);
        taskHandleLogEntity.setOwner(WfUtils.findUserName(this.ownerId));
        // 设置参与人，用于展示规则
        taskHandleLogEntity
            .setOwnerFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.ownerId))
                .get(this.ownerId));
        taskHandleLogEntity.setAssigneeFormat(
            ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId))
                .get(this.transfererId));
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        // 将类型设置为转交
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(taskEntity.getId());
        // A null here means the owner had no participant link on this task in the batch-wide
        // lookup.
        taskHandleLogEntity.setDelegateId(taskAndDelegateMap.get(taskEntity.getId()));
        if (this.transferOpinion != null && this.transferOpinion.toString() != null) {
            taskHandleLogEntity.setOpinion(this.transferOpinion);
        }
        taskHandleLogEntity.setSubscribe(this.transferSubscribe);

        taskHandleLogEntity.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(taskEntity.getBusinessKey());
        taskHandleLogEntity.setBillNo(taskEntity.getBillNo());
        taskHandleLogEntity.setActivityId(taskEntity.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(taskEntity.getName());
        return taskHandleLogEntity;
    }

    /**
     * events Triggered when the task is transferred.
     * @param entity
     */
    private void dispatchTransferEvent(TaskHandleLogEntity entity) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled() && entity != null) {
            eventDispatcher.dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entity));
        }
    }

    /**
     * Deletes only ownerId's to-do for the task and creates a transfer to-do only for
     * transfererId; other participants' to-dos are left as they are.
     */
    private void dealWithToDoInfo(CommandContext commandContext, Long taskId) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(this.ownerId);
        commandContext.getMessageService().deleteToDo(taskId, userIds);
        List<Long> transfererIds = new ArrayList<>();
        transfererIds.add(this.transfererId);
        commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
    }

    /**
     * Persists the transfer. First the coordinator links are handed over, then the log entry is
     * saved and the historic and runtime participant links are rewritten. After that the
     * participant history, member variables and rule relations are updated, same-node duplicates
     * are handled, and the approverModify task listeners are fired.
     */
    private TaskHandleLogEntity saveTransfererInfo(CommandContext commandContext,
        TaskHandleLogEntity taskHandleLogEntity, Long taskId, TaskEntity task) {
        String type = "participant";

        // 获得协同人，把协同人转换过来
        new TaskTransferDealWithCoordinateCmd(taskId, transfererId.toString()).execute(commandContext);

        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        // Earlier transfer logs are queried before the new entry is inserted, so the multi-level
        // flag reflects only previous transfers; inserting first would set the flag on every call.
        List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager.findByQueryFilters(
            new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("type", "=", "transfer"),});
        if (taskHandleLogEntities != null && taskHandleLogEntities.size() > 0) {
            LocalVariables localVariables = LocalVariables.getOrCreate();
            localVariables.putParams(ISMUTILLEVELTRANSFER, "true");
        }
        taskHandleLogEntityManager.insert(taskHandleLogEntity);
        // The operation log is written from the entry just inserted, so it must follow the insert.
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        // 修改已办和任务处理人关联关系
        saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);
        // 修改待办和任务处理人关联关系
        saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);
        List<Long> transfererIds = new ArrayList<>();
        transfererIds.add(this.transfererId);
        // The task's participant history records the change from ownerId to the single transferer.
        commandContext.getHistoryManager()
            .recordTaskParticipant(taskHandleLogEntity.getTaskId(), ownerId, transfererIds);
        commandContext.getTaskEntityManager()
            .updateYzjTaskMemberInfoVariables(commandContext, task, ownerId, this.transfererId);

        // 记录任务规则关联
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, TasksTransferCmd.PASS);

        // 删除原处理人的folder和priority关联记录
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId,
            "folder");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId,
            "priority");
        // 删除接收人的协助信息关联记录
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,
            "coordinate");
        // 删除同节点参与人的转交关联记录
        List<Long> transferIds = new ArrayList<>();
        transferIds.add(transfererId);
        // Runs after the new participant links are in place, with the transferer as the only id
        // passed.
        new TaskTransferDealWithSameUserCmd(taskId, transferIds).execute(commandContext);

        // Inside a job thread the approverModify listeners run immediately. Otherwise they are
        // deferred until the command context closes. The process model is resolved now in both
        // cases and captured by the deferred listener.
        if (JobUtil.isInJobThread()) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
                task.getProcessInstanceId());
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task,
                    "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
        } else {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
                task.getProcessInstanceId());
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task,
                            "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }

        return taskHandleLogEntity;
    }

    /**
     * 修改已办和任务处理人关联关系
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
            commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entity =
            historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, this.ownerId, type);
        HistoricIdentityLinkEntity historicIdentityLinkEntity =
            commandContext.getHistoricIdentityLinkEntityManager().create();
        if (entity != null && !entity.isEmpty()) {
            historicIdentityLinkEntity = entity.get(0);
            if (null == historicIdentityLinkEntity.getOwnerId() || Long.valueOf(0).equals(historicIdentityLinkEntity.getOwnerId())) {
                historicIdentityLinkEntity.setOwnerId(this.ownerId);
            }
            if (this.transferOpinion != null && this.transferOpinion.toString() != null) {
                historicIdentityLinkEntity.setTransferOpinion(this.transferOpinion);
            }
            historicIdentityLinkEntity.setUserId(this.transfererId);
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId))
                .get(this.transfererId);
            historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            historicIdentityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
            // 清除时间
            historicIdentityLinkEntity.setReadTime(null);
            historicIdentityLinkEntity.setPriority(0);
            historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
            // For a delegated link, the trust names are rebuilt from all participant links whose
            // owner id matches. They are joined with "，" and written to that owner's own link, but
            // only when its user id equals the owner id.
            if (WfUtils.isNotEmpty(historicIdentityLinkEntity.getDelegateId())) {
                List<HistoricIdentityLinkEntity> delegationEntitys =
                    historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(
                        taskId, historicIdentityLinkEntity.getOwnerId(), type);
                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    QFilter qFilter1 = new QFilter("taskid", "=", taskId);
                    QFilter qFilter2 = new QFilter("ownerid", "=", historicIdentityLinkEntity.getOwnerId());
                    QFilter qFilter3 = new QFilter("type", "=", "participant");
                    QFilter[] QFilters = {qFilter1, qFilter2, qFilter3};
                    List<HistoricIdentityLinkEntity> historicIdentityLinkEntities =
                        historicIdentityLinkEntityManager.findByQueryFilters(QFilters);
                    if (historicIdentityLinkEntities != null && !historicIdentityLinkEntities.isEmpty()) {
                        List<ILocaleString> names =
                            new ArrayList(historicIdentityLinkEntities.size());
                        List<ILocaleString> formats =
                            new ArrayList(historicIdentityLinkEntities.size());
                        for (HistoricIdentityLinkEntity hiTrust : historicIdentityLinkEntities) {
                            names.add(hiTrust.getUserName());
                            formats.add(hiTrust.getUserNameFormatter());
                        }
                        HistoricIdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())
                            && delegationEntity.getUserId().equals(historicIdentityLinkEntity.getOwnerId())) {
                            delegationEntity
                                .setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
                            delegationEntity
                                .setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
                            historicIdentityLinkEntityManager.update(delegationEntity);
                        }
                    }
                }
                // Records a "delegate" rule relation for the transferer whenever the transferred
                // link carried a delegate id, whether or not trust names were rebuilt.
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,
                    "delegate", null);
            }
        }
    }

    /**
     * 修改待办和任务处理人关联关系
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys =
            identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.ownerId, type);
        IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
        if (identityLinkEntitys != null && !identityLinkEntitys.isEmpty()) {
            identityLinkEntity = identityLinkEntitys.get(0);
            if (null == identityLinkEntity.getOwnerId() || Long.valueOf(0).equals(identityLinkEntity.getOwnerId())) {
                identityLinkEntity.setOwnerId(this.ownerId);
            }
            if (this.transferOpinion != null && this.transferOpinion.toString() != null) {
                identityLinkEntity.setTransferOpinion(this.transferOpinion);
            }
            identityLinkEntity.setUserId(this.transfererId);
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId))
                .get(this.transfererId);
            identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            // 清除时间
            identityLinkEntity.setReadTime(null);
            identityLinkEntity.setPriority(0);
            identityLinkEntityManager.update(identityLinkEntity);
            if (WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())) {
                List<IdentityLinkEntity> delegationEntitys = identityLinkEntityManager
                    .findIdentityLinkByTaskUserAndType(taskId, identityLinkEntity.getOwnerId(), type);
                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    // Trust names come from the owner's delegate links found by
                    // findDelegateIdentityLinkByTaskOwnerAndType, not from an ownerid filter as in
                    // the historic update.
                    List<IdentityLinkEntity> identityLinkEntities =
                        identityLinkEntityManager.findDelegateIdentityLinkByTaskOwnerAndType(taskId,
                            identityLinkEntity.getOwnerId(), "participant");
                    if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
                        List<ILocaleString> names =
                            new ArrayList(identityLinkEntities.size());
                        List<ILocaleString> formats =
                            new ArrayList(identityLinkEntities.size());
                        for (IdentityLinkEntity trust : identityLinkEntities) {
                            names.add(trust.getUserName());
                            formats.add(trust.getUserNameFormatter());
                        }
                        IdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())
                            && delegationEntity.getUserId().equals(identityLinkEntity.getOwnerId())) {
                            delegationEntity
                                .setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
                            delegationEntity
                                .setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
                            identityLinkEntityManager.update(delegationEntity);
                        }
                    }
                }

            }

            // 查看转交人在当前是是否是协助人，如果是那么删除本身在待办中的协助记录以及关联记录
            List<IdentityLinkEntity> coIdentityLinkEntities = identityLinkEntityManager
                .findIdentityLinkByTaskUserAndType(taskId, this.transfererId, "coordinate");
            // Each coordinate link of the transferer is deleted, and the matching rule relations
            // for the task and user are deleted on every iteration with the same arguments.
            if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
                RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
                for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                    identityLinkEntityManager.delete(coIdentityLinkEntity);
                    ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                        this.transfererId.toString());
                }
            }

        }
    }

}
