/*
 * Suspends or reactivates a batch of workflow tasks, chosen by the isSuspendTask flag, and
 * collects a per-task outcome in one BatchOperateResult. execute first runs verifyTaskEntity,
 * which checks the parameters and the operator, loads the tasks and drops each task whose state or
 * participants don't fit. It records those drops as failures. suspendTasks then runs only over the
 * tasks that remain, so it depends on taskEntities having been filled and filtered first. For each
 * task it changes the suspension state, keeps the suspend-relation and duration-detail records in
 * step, and writes an operation log and a business log, counting successes and failures into the
 * shared result.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.SuspendOperationParam;

/**
 * 挂起激活任务,生成日志
 */
public class SuspendActiveTaskCmd extends HandleTask implements Command<BatchOperateResult> {

    /**
     * Every value below is copied once from the parameter object in the constructor, so later
     * changes to that object don't reach the command.
     */
    private static Log logger = LogFactory.getLog(SuspendActiveTaskCmd.class);
    protected SuspendOperationParam suspendOperationParam;
    protected ILocaleString suspendReason;
    protected boolean isSuspendTask;
    protected List<Long> taskIds;
    protected Long operaterId;

    /**
     * Filled by verifyTaskEntity and shrunk by verifyTaskEntityOneByOne; suspendTasks later walks
     * whatever is left, so it must not be called before verification.
     */
    protected List<TaskEntity> taskEntities;

    /**
     * Collects validation failures and processing outcomes from every stage, so counts from
     * verification and processing add up in one object.
     */
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();

    public SuspendActiveTaskCmd(SuspendOperationParam suspendOperationParam) {
        this.suspendOperationParam = suspendOperationParam;
        this.suspendReason = suspendOperationParam.getSuspendReason();
        this.isSuspendTask = suspendOperationParam.isSuspendTask();
        this.operaterId = suspendOperationParam.getOperaterId();
        this.taskIds = suspendOperationParam.getTaskIds();
    }

    /**
     * The three listener hooks have empty bodies, so no task listeners run around this operation
     * even though suspendTask calls them in order.
     */
    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // A failed result here means no task is changed at all; the batch is either rejected whole
        // or processed task by task.
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        if (resultInfo.isSuccess()) {
            suspendTasks(commandContext);
        } else {
            batchOperateResult.setFailedCount(taskIds.size());
            batchOperateResult.setValidateMsg(resultInfo.getDescription());
        }
        return batchOperateResult;
    }

    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return new ResultInfo(false,
                ResManager.loadKDString("任务ID集合（taskIds）为空，请检查。", "SuspendActiveTaskCmd_0", "bos-wf-engine"));
        }

        if (WfUtils.isEmpty(operaterId)) {
            return new ResultInfo(false,
                ResManager.loadKDString("操作人（operaterId）为空，请检查。", "SuspendActiveTaskCmd_1", "bos-wf-engine"));
        }

        // The operator must exist and be enabled before any task is loaded.
        boolean senderUserIdEnable = UserServiceHelper.isUserEnable(operaterId);
        if (!senderUserIdEnable) {
            return new ResultInfo(false,
                String.format(ResManager.loadKDString("操作人[%s]不可用(不存在或禁用状态)，不能够执行该操作，请重新设置。",
                    "SuspendActiveTaskCmd_2", "bos-wf-engine"), operaterId));
        }

        // 挂起原因不能为空
        if (isSuspendTask && WfUtils.isEmpty(suspendReason)) {
            // A reason is required only when suspending; activation accepts an empty reason.
            return new ResultInfo(false,
                ResManager.loadKDString("挂起原因（suspendReason）为空，请检查。", "SuspendActiveTaskCmd_3", "bos-wf-engine"));
        }

        // Drops empty ids before the query; the filtered list is also what the final summary
        // counts as the total.
        taskIds = taskIds.stream().filter(taskId -> WfUtils.isNotEmpty(taskId)).collect(Collectors.toList());

        // 判断任务是否存在
        taskEntities = commandContext.getTaskEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("id", "in", taskIds)});
        // Ids that match no stored task are silently left out; this failure is returned only when
        // none of them match.
        if (WfUtils.isEmptyForCollection(taskEntities)) {
            return new ResultInfo(false,
                String.format(ResManager.loadKDString("未找到相关任务，数据已经被删除，不可%s。", "SuspendActiveTaskCmd_4", "bos-wf-engine"),
                    getOperationName()));
        }

        verifyTaskEntityOneByOne();
        // All loaded tasks were removed one by one, so their individual failures are already in
        // the result, but the batch still returns an overall failure.
        if (WfUtils.isEmptyForCollection(taskEntities)) {
            return new ResultInfo(false,
                String.format(ResManager.loadKDString("所有任务均不支持该操作，不可%s。", "SuspendActiveTaskCmd_5", "bos-wf-engine"),
                    getOperationName()));
        }

        return new ResultInfo(true);
    }

    /**
     * 逐个验证任务的状态和参与人，不满足的任务移出待处理列表
     */
    private void verifyTaskEntityOneByOne() {
        // The iterator is used so that failing tasks can be removed from taskEntities while
        // walking it.
        Iterator<TaskEntity> iterator = taskEntities.iterator();
        while (iterator.hasNext()) {
            TaskEntity taskEntity = iterator.next();
            // 验证任务当前状态
            ResultInfo resultInfo = verifyTaskStatus(taskEntity);
            if (!resultInfo.isSuccess()) {
                iterator.remove();
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult(getOperationName(), "failed",
                    resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
                // Skips the participant check so a task that fails both checks is recorded only
                // once.
                continue;
            }

            // 验证任务参与人
            resultInfo = verifyTaskParticpant(taskEntity);
            if (!resultInfo.isSuccess()) {
                iterator.remove();
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult(getOperationName(), "failed",
                    resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            }
        }

    }

    /**
     * 验证任务当前状态是否满足操作
     */
    private ResultInfo verifyTaskStatus(TaskEntity taskEntity) {
        boolean isTaskStatusRight = false;
        String suspensionState = taskEntity.getSuspensionState();
        // Because && binds tighter than ||, suspending needs the ACTIVE state, while activating
        // accepts any state other than ACTIVE, including a null state.
        if (isSuspendTask && ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)
            || !isSuspendTask && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            isTaskStatusRight = true;
        }

        if (!isTaskStatusRight) {
            String msg = String.format(ResManager.loadKDString("任务[%1$s]目前状态不支持%2$s。", "SuspendActiveTaskCmd_6", "bos-wf-engine"),
                taskEntity.getBillNo(), getOperationName());
            return new ResultInfo(false, msg);
        }
        return new ResultInfo(true);
    }

    /**
     * 验证当前用户是否有权限执行操作
     */
    private ResultInfo verifyTaskParticpant(TaskEntity taskEntity) {
        boolean isTaskParticpant = false;
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        for (IdentityLinkEntity identityLink : identityLinks) {
            // Any identity link counts except those of type "coordinate"; the operator must be the
            // user on one of those links.
            if (!"coordinate".equals(identityLink.getType()) && identityLink.getUserId().equals(operaterId)) {
                isTaskParticpant = true;
                break;
            }
        }
        if (!isTaskParticpant) {
            String msg = String.format(ResManager.loadKDString("该人员[%1$s]非任务[%2$s]处理人，不能执行[%3$s]操作。", "SuspendActiveTaskCmd_7",
                "bos-wf-engine"), operaterId, taskEntity.getBillNo(), getOperationName());
            return new ResultInfo(false, msg);
        }
        return new ResultInfo(true);
    }

    /**
     * 挂起或者解除挂起任务
     */
    protected void suspendTasks(CommandContext commandContext) {
        // Works only on tasks that passed verification; a failure in one task is recorded and the
        // loop goes on with the next.
        Iterator<TaskEntity> iterator = taskEntities.iterator();
        while (iterator.hasNext()) {
            TaskEntity taskEntity = iterator.next();
            ResultInfo resultInfo = suspendTask(commandContext, taskEntity);
            if (resultInfo.isSuccess()) {
                batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
                // Processing results use the fixed codes from getOperation, whereas verification
                // failures use the localized name from getOperationName.
                batchOperateResult.getOperateResults().add(new OperateResult(getOperation(), "success", "",
                    taskEntity.getId(), taskEntity.getBillNo()));
                continue;
            }
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            batchOperateResult.getOperateResults().add(new OperateResult(getOperation(), "failed",
                resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
        }
        // The total comes from the filtered id list, not from the loaded tasks: 3 ids with only 2
        // stored tasks both succeeding gives "3 processed, 2 success, 0 failed".
        batchOperateResult.setValidateMsg(String.format(
            ResManager.loadKDString("共处理%1$s条任务，其中%2$s条成功，%3$s条失败。", "SuspendActiveTaskCmd_8", "bos-wf-engine"),
            null == taskIds ? 0 : taskIds.size(), batchOperateResult.getSucessCount(),
            batchOperateResult.getFailedCount()));
    }

    private ResultInfo suspendTask(CommandContext commandContext, TaskEntity taskEntity) {
        // Any exception from the state change or the logging becomes a failed result whose text
        // includes the full stack trace, instead of stopping the batch.
        try {
            executeBeforeHandleTaskListeners(taskEntity, new HashMap<String, Object>());
            // 操作数据库
            handleSuspendTask(commandContext, taskEntity);
            executeHandleTaskListeners(taskEntity, new HashMap<String, Object>());
            handleSuspendLogs(commandContext, taskEntity);
            executeAfterHandleTaskListeners(taskEntity, new HashMap<String, Object>());
        } catch (Exception e) {
            String description = String.format(
                ResManager.loadKDString("任务[%1$s]%2$s失败, 原因如下：[%3$s]", "SuspendActiveTaskCmd_9", "bos-wf-engine"),
                taskEntity.getBillNo(), getOperationName(), WfUtils.getExceptionStacktrace(e));
            return new ResultInfo(false, description);
        }
        return new ResultInfo(true);
    }

    private void handleSuspendTask(CommandContext commandContext, TaskEntity taskEntity) {
        // Suspending sets the custom-suspend state and activating sets ACTIVE; the task is saved
        // before the related records are changed.
        if (isSuspendTask) {
            taskEntity.setSuspensionState(ManagementConstants.CUSTOMSUSPEND.getStateCode());
        } else {
            taskEntity.setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
        }
        // 更新任务
        commandContext.getTaskEntityManager().update(taskEntity);

        // 更新流程处理关系表
        if (isSuspendTask) {
            // Suspending adds the custom-suspend relation rows and opens a duration detail tagged
            // as a manual suspend, carrying the reason.
            insertTaskRelation(commandContext, taskEntity);

            // 写入一条处理时长明细记录
            DurationDetailEntityManager durationDetailEntityManager =
                commandContext.getDurationDetailEntityManager();
            durationDetailEntityManager.insertDurationDetailByTaskId(taskEntity.getId(),
                taskEntity.getProcessInstanceId(), suspendReason, SuspendType.MANUALSUSPEND.getCode());
        } else {
            // 删除挂起记录
            RuleTaskRelationEntityManager ruleTaskRelationEntityManager =
                commandContext.getRuleTaskRelationEntityManager();

            // Activation removes only the custom-suspend relation rows of this task, leaving rows
            // with other rule types in place.
            QFilter f1 = new QFilter("taskid", "=", taskEntity.getId());
            QFilter f2 = new QFilter("ruletype", "=", ManagementConstants.CUSTOMSUSPEND.getName());
            ruleTaskRelationEntityManager.deleteByFilters(new QFilter[] {f1, f2});

            // 更新时长明细
            updateDurationDetail(commandContext, taskEntity);
        }

    }

    /**
     * 记日志
     */
    private void handleSuspendLogs(CommandContext commandContext, TaskEntity taskEntity) {
        // Both directions log the same "manual suspend" note; only the type differs, and the
        // reason is stored as the opinion even when activating.
        String operatorType = isSuspendTask ? OperationLogEntityConstants.TYPE_SUSPEND : OperationLogEntityConstants.TYPE_SUSPENDCANCEL;
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The creation time comes from the engine clock, not the system time.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskEntity.getId());
        operationLog.setCreateDate(date);
        operationLog.setType(operatorType);
        operationLog.setOwnerId(operaterId);
        operationLog.setOwner(WfUtils.findUserName(operaterId));
        operationLog.setNOpinion(suspendReason);
        ILocaleString note =
            WfUtils.getPromptWordLocaleString("业务手动挂起任务", "SuspendActiveTaskCmd_10", "bos-wf-engine");
        operationLog.setNote(note);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);

        String operationName = getOperationName();
        String logDecription =
            String.format(ResManager.loadKDString("任务%s成功", "SuspendActiveTaskCmd_11", "bos-wf-engine"), operationName);
        // Only a suspension with a reason gets the reason appended to the business log text.
        if (isSuspendTask && WfUtils.isNotEmpty(suspendReason)) {
            logDecription = String.format(
                ResManager.loadKDString("%1$s，挂起原因：%2$s", "SuspendActiveTaskCmd_12", "bos-wf-engine"), logDecription,
                suspendReason);
        }
        WfUtils.addLog("wf_task", operationName, logDecription);
    }

    /**
     * 插入手工挂起的任务标记及任务处理关系
     */
    private void insertTaskRelation(CommandContext commandContext, TaskEntity taskEntity) {
        TaskMarkEntityManager taskMarkEntityManager = commandContext.getTaskMarkEntityManager();
        // Looks up the custom-suspend task mark by its number and creates it only when none exists
        // yet.
        TaskMarkEntity taskMarkEntity =
            taskMarkEntityManager.getTaskMarkEntityByNumber(ManagementConstants.CUSTOMSUSPEND.getName());
        // 直接指定一个固定值
        Long taskMarkId = 1573895671679822848L;
        if (taskMarkEntity == null) {
            taskMarkEntity = new TaskMarkEntityImpl();
            taskMarkEntity.setId(taskMarkId);
            taskMarkEntity.setNumber(ManagementConstants.CUSTOMSUSPEND.getName());
            taskMarkEntity.setCategorynumber("task");
            ILocaleString taskName =
                WfUtils.getPromptWordLocaleString("任务", "SuspendActiveTaskCmd_13", "bos-wf-engine");
            taskMarkEntity.setCategoryname(taskName);
            ILocaleString markName =
                WfUtils.getPromptWordLocaleString("手工挂起", "SuspendActiveTaskCmd_14", "bos-wf-engine");
            taskMarkEntity.setName(markName);
            taskMarkEntityManager.insert(taskMarkEntity);
        }

        RuleTaskRelationEntityManager ruleTaskRelationEntityManager =
            commandContext.getRuleTaskRelationEntityManager();
        QFilter f1 = new QFilter("taskid", "=", taskEntity.getId());
        QFilter f2 = new QFilter("ruletype", "=", ManagementConstants.CUSTOMSUSPEND.getName());
        // The filter uses this task's id, so the set ends up either empty or holding only that id.
        List<RuleTaskRelationEntity> rtRelationEntities =
            ruleTaskRelationEntityManager.findByQueryFilters(new QFilter[] {f1, f2});
        Set<Long> tIds = new HashSet<>();
        if (rtRelationEntities != null) {
            for (RuleTaskRelationEntity ruleTaskRelationEntity : rtRelationEntities) {
                tIds.add(ruleTaskRelationEntity.getTaskid());
            }
        }

        // Inserts rows only when the task has no custom-suspend relation yet, so suspending an
        // already related task adds no duplicates.
        if (!tIds.contains(taskEntity.getId())) {
            List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
            // One relation row per identity link, coordinate links included: a task with 3 links
            // gets 3 rows, each carrying the task subject and process instance.
            for (IdentityLinkEntity identityLinkEntity : identityLinks) {
                RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
                relationEntity.setTaskid(taskEntity.getId());
                relationEntity.setRuletype(ManagementConstants.CUSTOMSUSPEND.getName());
                relationEntity.setMarkid(taskMarkId);
                relationEntity.setUserid(identityLinkEntity.getUserId());
                relationEntity.setCurrentSubject(taskEntity.getSubject());
                relationEntity.setProcinstId(taskEntity.getProcessInstanceId());
                ruleTaskRelationEntityManager.insert(relationEntity);
            }
        }
    }

    /**
     * 更新流程时长实体表数据
     */
    private void updateDurationDetail(CommandContext commandContext, TaskEntity taskEntity) {
        DurationDetailEntityManager durationDetailEntityManager =
            commandContext.getDurationDetailEntityManager();
        List<DurationDetailEntity> durationDetails =
            durationDetailEntityManager.getDurationDetailsByTaskId(taskEntity.getId());
        if (durationDetails != null && !durationDetails.isEmpty()) {
            for (DurationDetailEntity durationDetail : durationDetails) {
                // Only open suspensions, with no undo time yet, are closed; details closed earlier
                // are left unchanged.
                if (durationDetail.getUndoSuspendTime() == null) {
                    Date currentDate = WfUtils.now();
                    durationDetail.setUndoSuspendTime(currentDate);
                    // 计算暂停时长
                    Date suspendTime = durationDetail.getSuspendTime();
                    if (suspendTime != null) {
                        // Durations are in milliseconds: suspended at 10:00 and activated at 12:00
                        // gives 7,200,000.
                        Long newSuspendDuration = currentDate.getTime() - suspendTime.getTime();

                        durationDetail.setSuspendDuration(newSuspendDuration);

                        // 计算实际处理时长
                        Long realDuration = newSuspendDuration - durationDetail.getCalendarDuration();
                        durationDetail.setRealDuration(realDuration);
                    }
                    // The detail is saved even when it has no suspend time, so at least its undo
                    // time is stored.
                    durationDetailEntityManager.update(durationDetail);
                }
            }
        }

    }

    /**
     * Returns the localized label used in messages and logs.
     */
    protected String getOperationName() {
        return isSuspendTask ? ResManager.loadKDString("挂起", "SuspendActiveTaskCmd_15", "bos-wf-engine")
            : ResManager.loadKDString("激活", "SuspendActiveTaskCmd_16", "bos-wf-engine");
    }

    /**
     * Returns the fixed code written into per-task results in suspendTasks.
     */
    protected String getOperation() {
        return isSuspendTask ? "suspend" : "activate";
    }

    /**
     * Adds the command's own values to the given map, creating a new map when null is passed, and
     * returns that same map.
     */
    protected Map<String, Object> buildListenerParams(Map<String, Object> variables) {
        if (variables == null) {
            variables = new HashMap<String, Object>();
        }
        variables.put("operaterId", operaterId);
        variables.put("taskIds", taskIds);
        variables.put("suspendReason", suspendReason);
        variables.put("isSuspendTask", isSuspendTask);
        return variables;
    }
}
