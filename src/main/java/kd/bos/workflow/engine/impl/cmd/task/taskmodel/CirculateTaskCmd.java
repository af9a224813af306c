/*
 * Forwards a batch of workflow tasks to a list of users for reading, and returns a per-task
 * success or failure report. execute first validates the inputs and loads the historic tasks, then
 * drops tasks whose node control does not allow circulation. For each remaining task it writes one
 * handle-log row per recipient, sends a link message and queues an event parameter. It then fires
 * a single circulate event for the whole batch. The fields historicTaskEntities,
 * taskCirculateEventParams and batchOperateResult carry state between these steps, so validation
 * must run before circulateTasks, and circulateTasks before triggerCirculateEvent.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import com.google.common.base.Joiner;

import java.util.ArrayList;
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
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskCirculateEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The result and event lists are created once per instance and never cleared, so each instance
 * serves one batch; running execute again would add to the earlier counts.
 */
public class CirculateTaskCmd extends HandleTask implements Command<BatchOperateResult> {

    private static Log logger = LogFactory.getLog(CirculateTaskCmd.class);
    protected CirculateOperationParam circulateOperationParam;
    /**
     * Validation narrows this list to enabled users. The message, the log rows and the event all
     * use the narrowed list.
     */
    protected List<Long> circulateUserIds;
    /**
     * Filled with a localized default during validation when the caller gives an empty message.
     */
    protected ILocaleString circulateMsg;
    protected List<Long> taskIds;
    /**
     * May be empty only for automatic circulation. It becomes the owner of every log row and the
     * sender of the message.
     */
    protected Long operaterId;
    /**
     * When true, the operator checks are skipped and every log row gets a "circulated
     * automatically by the system" note.
     */
    private boolean isAutoCirculate = false;

    /**
     * Loaded and then pruned in verifyTaskEntity; circulateTasks iterates over what is left.
     */
    protected List<HistoricTaskInstanceEntity> historicTaskEntities;
    /**
     * Gets one entry per task that got through the log and message steps without an exception.
     */
    protected List<TaskCirculateEventParams> taskCirculateEventParams = new ArrayList<>();
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();

    public CirculateTaskCmd() {
    }

    /**
     * 传阅构造函数
     * @param circulateOperationParam 传阅参数
     * @param isAutoCirculate 是否为系统自动传阅
     */
    public CirculateTaskCmd(CirculateOperationParam circulateOperationParam, boolean isAutoCirculate) {
        // circulateOperationParam must not be null, because its getters are called straight away.
        this.circulateOperationParam = circulateOperationParam;
        this.circulateUserIds = circulateOperationParam.getCirculateUserIds();
        this.circulateMsg = circulateOperationParam.getCirculateMsg();
        this.taskIds = circulateOperationParam.getTaskIds();
        this.operaterId = circulateOperationParam.getOperaterId();
        this.isAutoCirculate = isAutoCirculate;
    }



    /**
     * 执行操作前的前置 listener
     */
    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity currentTaskEntity, Map<String, Object> variables) {
        // do nothing
    }

    /**
     * 流程内置的操作
     */
    @Override
    protected void executeHandleTaskListeners(TaskEntity currentTaskEntity, Map<String, Object> variables) {
        // do nothing
    }

    /**
     * 执行操作后的监听器
     */
    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity currentTaskEntity, Map<String, Object> variables) {
        // do nothing
    }

    /**
     * 任务操作数据合法性验证
     */
    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        // Parameters are checked before any query, so an empty id list never reaches the database
        // filter.
        ResultInfo resultInfo = verifyCirculateTasksParams();
        if (!resultInfo.isSuccess()) {
            return resultInfo;
        }
        // Ids with no matching row are simply absent from the result and get no failure entry of
        // their own.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", taskIds)};
        historicTaskEntities = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(qFilters);
        if (WfUtils.isEmptyForCollection(historicTaskEntities)) {
            return new ResultInfo(false,String.format(ResManager.loadKDString("未找到相关任务，数据已经被删除，不可%s。", "CirculateTaskCmd_0", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName()));
        }
        // Removes disallowed tasks from historicTaskEntities and records each one as a failure in
        // batchOperateResult.
        verifyTaskAllowCirculate();
        //剔除异常数据后，如果任务为空
        if (WfUtils.isEmptyForCollection(historicTaskEntities)) {
            return new ResultInfo(false, String.format(ResManager.loadKDString("所有任务均不支持该操作，不可%s。", "CirculateTaskCmd_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName()));
        }
        return new ResultInfo(true);
    }

    private ResultInfo verifyCirculateTasksParams() {
        //入参验证
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return new ResultInfo(false,ResManager.loadKDString("入参任务ID集合（taskIds）为空，请检查。", "CirculateTaskCmd_2", "bos-wf-engine", new Object[0]));
        }
        // Only a manual circulation needs an operator, and that operator must also be an enabled
        // user.
        if (!isAutoCirculate && WfUtils.isEmpty(operaterId)) {
            return new ResultInfo(false,ResManager.loadKDString("入参传阅操作人（operaterId）为空，请检查。","CirculateTaskCmd_3","bos-wf-engine", new Object[0]));
        }
        if (!isAutoCirculate) {
            boolean senderUserIdEnable = UserServiceHelper.isUserEnable(operaterId);
            if (!senderUserIdEnable) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("%1$s人不可用(不存在或禁用状态)，不能够%2$s，请重新设置。", "CirculateTaskCmd_4", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName()));
            }
        }
        // Runs only after the operator checks pass, so the default message is not set when
        // validation fails earlier.
        if (WfUtils.isEmpty(this.circulateMsg)) {
            this.circulateMsg = ResManager.getLocaleString("请参阅。","CirculateTaskCmd_11","bos-wf-engine");
        }
        if (WfUtils.isEmptyForCollection(circulateUserIds)) {
            return new ResultInfo(false, ResManager.loadKDString("入参被传阅人（circulationUserIds）为空，请检查。", "CirculateTaskCmd_6", "bos-wf-engine", new Object[0]));
        }
        //验证被传阅人是否可用
        List<Long> userIdsCopy = new ArrayList<>(circulateUserIds);
        WfUtils.filterEnableUsers(circulateUserIds);
        if (WfUtils.isEmptyForCollection(circulateUserIds)) {
            List<Map<String, Object>> userInfoByID = UserServiceHelper.getUserInfoByID(userIdsCopy);
            // Each user is shown as name(number), for example "Li(0012)", and the entries are
            // joined with commas below.
            List<String> collect = userInfoByID.stream().map(item -> item.get("name") + "(" + item.get("number") + ")" ).collect(Collectors.toList());
            String msg = ResManager.loadKDString("参与人[%1$s]不存在或者已经被禁用，不能够%2$s，请重新设置。", "CirculateTaskCmd_7", "bos-wf-engine", new Object[0]);
            return new ResultInfo(false, String.format(msg, Joiner.on(",").join(collect), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName()));
        }
        return new ResultInfo(true);
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {

        // On failure nothing is written or sent. Any failures already recorded by
        // verifyTaskAllowCirculate are dropped with the thrown exception.
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        if (!resultInfo.isSuccess()) {
            // The exception arguments are the operation key, the comma-joined task ids and the
            // validation message.
            throw new KDException(WFErrorCode.verifyNotPassError(), new Object[]{"circulate",WfUtils.listToString(taskIds,","), resultInfo.getDescription()});
        }
        //循环处理每个任务
        circulateTasks(commandContext);
        //触发传阅事件
        triggerCirculateEvent(commandContext);
        return this.batchOperateResult;
    }

    /**
     * 过滤不支持该操作的任务
     */
    protected void verifyTaskAllowCirculate() {
        //只有设置了节点控制-允许传阅的任务，才能够进行此操作
        Iterator<HistoricTaskInstanceEntity> iterator = historicTaskEntities.iterator();
        while (iterator.hasNext()) {
            HistoricTaskInstanceEntity historicTaskInstance = iterator.next();
            String control = historicTaskInstance.getControl();
            // This is a plain substring test, so the control text must contain exactly
            // "circulate":"true" with the quotes and no spaces; an empty control also rejects the
            // task.
            if (WfUtils.isEmpty(control) || !control.contains("\"circulate\":\"true\"")) {
                iterator.remove();
                this.batchOperateResult.setFailedCount(this.batchOperateResult.getFailedCount() + 1);
                String msg = String.format(ResManager.loadKDString("任务：%1$s所属流程节点中的节点控制，没有开启【允许传阅】，任务不可%2$s。", "CirculateTaskCmd_8", "bos-wf-engine", new Object[0]), historicTaskInstance.getId(), WfConfigurationUtil.getCirculationName());
                this.batchOperateResult.getOperateResults().add(new OperateResult("circulate", "failed", msg, historicTaskInstance.getId(), historicTaskInstance.getBillNo()));
            }
        }
    }

    protected void circulateTasks(CommandContext commandContext) {
        Iterator<HistoricTaskInstanceEntity> iterator = historicTaskEntities.iterator();
        while (iterator.hasNext()){
            HistoricTaskInstanceEntity historicTaskEntity = iterator.next();
            // A null entry is skipped and counted neither as a success nor as a failure.
            if (historicTaskEntity == null) {
                continue;
            }
            ResultInfo resultInfo = circulateTask(commandContext, historicTaskEntity);
            if (resultInfo.isSuccess()) {
                Map<String, Object> data = resultInfo.getData();
                // The success data holds the generated message id. It is stored as text in the
                // description slot of the OperateResult.
                Long circulateMsgId = (Long) data.get("circulateMsgId");
                this.batchOperateResult.setSucessCount(this.batchOperateResult.getSucessCount() + 1);
                this.batchOperateResult.getOperateResults().add(new OperateResult("circulate", "success", circulateMsgId + "", historicTaskEntity.getId(), historicTaskEntity.getBillNo()));
            } else {
                this.batchOperateResult.setFailedCount(this.batchOperateResult.getFailedCount() + 1);
                this.batchOperateResult.getOperateResults().add(new OperateResult("circulate", "failed", resultInfo.getDescription(), historicTaskEntity.getId(), historicTaskEntity.getBillNo()));
            }
        }
        // The total comes from taskIds, not from the loaded tasks. For example, with 5 ids, 1
        // missing row, 1 disallowed task and 3 successes, the message reports 5 tasks, 3 succeeded
        // and 1 failed.
        this.batchOperateResult.setValidateMsg(String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "CirculateTaskCmd_9", "bos-wf-engine", new Object[0]),
                WfConfigurationUtil.getCirculationName(),
                null == taskIds ? 0 : taskIds.size(),
                this.batchOperateResult.getSucessCount(),
                this.batchOperateResult.getFailedCount()));
    }

    /**
     * Runs logging, messaging and event preparation in that order. An exception at any step turns
     * into a failure result with the stack trace, and steps already done are not rolled back here.
     */
    private ResultInfo circulateTask (CommandContext commandContext, HistoricTaskInstanceEntity historicTaskEntity) {
        if (historicTaskEntity == null) {
            return new ResultInfo(true);
        }
        // Stays 0 if the message step is never reached, but any exception returns early, so a
        // success always carries the generated id.
        Long circulateMsgId = 0L;
        try {
            //1 插入操作记录数据（插入handleLog表）
            handleCirculateLogs(commandContext, historicTaskEntity);
            //2 发送被传阅人消息通知
            circulateMsgId = handleCirculateMessage(historicTaskEntity);
            //3 组装一条任务传阅事件入参
            wrapCirculateEventData(historicTaskEntity);
        } catch (Exception e) {
            String description = String.format("task[%s-%s] circulate fail, reason[%s]", historicTaskEntity.getId(), historicTaskEntity.getBillNo(), WfUtils.getExceptionStacktrace(e));
            return new ResultInfo(false, description);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("circulateMsgId", circulateMsgId);
        return new ResultInfo(true, "success", data);
    }

    private Long handleCirculateMessage(HistoricTaskInstanceEntity historicTaskEntity) {
        // The id is generated here and passed to the sender so that it can be returned and
        // reported, whatever the helper does internally.
        Long msgId = ID.genLongId();
        WFMessageServiceHelper.sendLinkMessageForCirculation(historicTaskEntity.getId(), circulateMsg, circulateUserIds, operaterId, msgId);
        return msgId;
    }

    private void handleCirculateLogs(CommandContext commandContext, HistoricTaskInstanceEntity historicTaskEntity) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        //为每个被传阅人单独添加一条操作记录
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        TaskHandleLogEntity taskHandleLogEntity = null;
        // Two tasks with three recipients each produce six log rows and six operation-log records.
        for(Long userId : circulateUserIds){
            taskHandleLogEntity = getTaskHandleLogEntity(historicTaskEntity, userId, date);
            taskHandleLogEntityManager.insert(taskHandleLogEntity);
            //记录操作日志
            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        }
    }

    private TaskHandleLogEntity getTaskHandleLogEntity (HistoricTaskInstanceEntity historicTaskEntity, Long assigneeId, Date date) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        taskHandleLogEntity.setAssigneeid(assigneeId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
        // The operator is the owner, and in automatic circulation this may be empty.
        taskHandleLogEntity.setOwnerId(operaterId);
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("circulation");
        // After validation the message is normally already set, so the opinion is normally filled.
        if (WfUtils.isNotEmpty(this.circulateMsg)) {
            taskHandleLogEntity.setOpinion(this.circulateMsg);
        }
        // The null guard is extra caution: circulateTask already returns early when the task is
        // null.
        if (historicTaskEntity != null) {
            taskHandleLogEntity.setTaskId(historicTaskEntity.getId());
            taskHandleLogEntity.setProcessDefinitionId(historicTaskEntity.getProcessDefinitionId());
            taskHandleLogEntity.setProcessInstanceId(historicTaskEntity.getProcessInstanceId());
            taskHandleLogEntity.setBusinessKey(historicTaskEntity.getBusinessKey());
            taskHandleLogEntity.setBillNo(historicTaskEntity.getBillNo());
            taskHandleLogEntity.setActivityId(historicTaskEntity.getTaskDefinitionKey());
            taskHandleLogEntity.setActivityName(historicTaskEntity.getName());
        }
        if(isAutoCirculate){
            try {
                // A failure to build the note is only logged and does not fail the circulation.
                taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动传阅", "CirculateTaskCmd_10", "bos-wf-engine"));
            } catch (Exception e) {
                logger.info(String.format("setNote is error %s", WfUtils.getExceptionStacktrace(e)));
            }
        }
        return taskHandleLogEntity;
    }

    private void wrapCirculateEventData(HistoricTaskInstanceEntity historicTaskEntity) {
        TaskCirculateEventParams taskCirculateEventParam = new TaskCirculateEventParams();
        taskCirculateEventParam.setTaskId(historicTaskEntity.getId());
        taskCirculateEventParam.setBillNo(historicTaskEntity.getBillNo());
        taskCirculateEventParam.setBusinessKey(historicTaskEntity.getBusinessKey());
        taskCirculateEventParam.setEntityNumber(historicTaskEntity.getEntityNumber());
        // Appended to the shared list that triggerCirculateEvent sends as a single batch.
        taskCirculateEventParams.add(taskCirculateEventParam);
    }

    protected void triggerCirculateEvent(CommandContext commandContext) {
        // With the event dispatcher turned off, the collected parameters are dropped and only an
        // info line is logged.
        if(!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()){
            logger.info("not use event power!");
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("taskCirculateEventParams", taskCirculateEventParams);
        eventMap.put("circulationMsg", this.circulateMsg);
        eventMap.put("senderUserId", this.operaterId);
        eventMap.put("circulationUserIds", this.circulateUserIds);
        // Fires even when no task succeeded. The payload is a JSON map with the task params,
        // message, sender and recipient ids.
        new EventTriggerCmd(TaskEventTypeEnum.TASk_CIRCULATE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
    }
}
