/*
 * Undoes the nodes a process passed through since a given set of user activity instances. The
 * caller supplies those instances as HiUserActInstEntity records, and
 * collectCurrentAndAutoActInsts turns their current activity ids and path JSON into two id lists:
 * the node now pending and the automatic nodes passed on the way. Yunzhijia nodes get extra
 * handling through the shared yzjMultiExecutions map, which adds sibling history records under the
 * same parent task. The process history is then walked newest-first: each matched entry fires
 * withdraw execution listeners, and then either queues its task id or re-runs the auto task's
 * external interface. After the walk, the pending tasks' to-dos are deleted and withdraw messages
 * are queued to go out once the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawLifecycle;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 撤回操作算法：
 * 1，取得当前节点任务，逆序历史,收集回调节点信息：用户待办、执行监听器、自动流转节点
 * 2，执行节点逆序：1）执行反向服务调用设置回调点；2）执行监听器；3）撤回待办消息，并发送撤回消息
 *
 */
public abstract class AbstractReveserWithdrawOp implements IWithdrawOp {
    protected static Log logger = LogFactory.getLog(AbstractReveserWithdrawOp.class);
    /**
     * Filled by reverseCurrentActInstIter during the history walk and read afterwards by
     * reverseCurrentActInst; nothing in this class clears it, so ids add up across calls on the
     * same instance.
     */
    protected List<Long> taskIds = new ArrayList<>();
    /**
     * Maps a Yunzhijia node id to the execution id seen while collecting; a later entry with the
     * same node id overwrites the earlier one.
     */
    protected Map<String, Long> yzjMultiExecutions = new HashMap<>(16);

    protected WithdrawContext withdrawContext;

    /**
     * 反向执行服务调用，监听器 收集退回的消息待办对象 发送消息通知
     * 
     * @param commandContext
     * @param userActInsts 退回源节点，可以是多个，多个说明后续块多汇聚了多个节点。
     * @param procInstance
     */
    public void reverseExecuteMessageAndListeners(CommandContext commandContext, List<HiUserActInstEntity> userActInsts,
        ExecutionEntity procInstance) {
        // The log prefix says "bill task" for a back-to-previous-node withdraw and "bill" for
        // every other type.
        StringBuilder operationLog = withdrawContext.getOperationLog();
        // 修改日志信息
        if (WithdrawContext.TYPE_BACKPRENODE.equals(withdrawContext.getWithdrawType())) {
            operationLog.append(String.format(
                ResManager.loadKDString("单据任务【%s】", "UnsubmitBillDealProcess_6", "bos-wf-engine", new Object[0]),
                procInstance.getBillNo()));
        } else {
            operationLog.append(String.format(
                ResManager.loadKDString("单据【%s】", "UnsubmitBillDealProcess_4", "bos-wf-engine", new Object[0]),
                procInstance.getBillNo()));
        }

        Long procInstId = procInstance.getProcessInstanceId();
        // Indexing child executions by id lets each history entry find its live execution; history
        // entries whose execution has already ended find nothing.
        List<ExecutionEntity> childrenExecutions = commandContext.getExecutionEntityManager()
            .findChildExecutionsByProcessInstanceId(procInstId);

        Map<Long, ExecutionEntity> executionMap = new HashMap<>(16);
        for (ExecutionEntity e : childrenExecutions) {
            executionMap.put(e.getId(), e);
        }

        List<HistoricActivityInstanceEntity> allActInsts =
            commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procInstId);

        List<Long> currentNodeActInstIds = new ArrayList<>(16);// 用户任务节点
        List<Long> autoActInstIds = new ArrayList<>(16);// 自动流转节点
        // Both id lists are filled in place, and Yunzhijia siblings are added to them before the
        // walk below uses them.
        collectCurrentAndAutoActInsts(userActInsts, currentNodeActInstIds, autoActInstIds, allActInsts);

        StringBuilder currentNodeNames = new StringBuilder();
        StringBuilder autoNodeNames = new StringBuilder();

        Set<Long> executeListenerParentTasks = new HashSet<>();
        // Walking from the last history entry backwards undoes the most recent nodes first;
        // history entries in neither list are skipped.
        for (int i = allActInsts.size() - 1; i >= 0; i--) {
            HistoricActivityInstanceEntity actinst = allActInsts.get(i);

            Long actInstId = actinst.getId();
            if (currentNodeActInstIds.contains(actInstId)) {
                executeReverse(commandContext, actinst, executionMap, currentNodeNames, executeListenerParentTasks, true,
                    i, allActInsts);
            } else if (autoActInstIds.contains(actInstId)) {
                executeReverse(commandContext, actinst, executionMap, autoNodeNames, executeListenerParentTasks, false, i,
                    allActInsts);
            }
        }
        // Runs only after the loop, because the loop is what fills taskIds and the executions the
        // to-dos depend on.
        reverseCurrentActInst(commandContext, executionMap);
        reverseAutoActInst(commandContext, executionMap);

        // Both name builders end with a trailing full-width comma added by executeReverse, and
        // stay empty when no node matched.
        operationLog
            .append(String.format(
                ResManager.loadKDString("撤回成功，当前节点：%1$s经过节点：%2$s", "UnsubmitBillDealProcess_5",
                    "bos-wf-engine", new Object[0]),
                currentNodeNames, autoNodeNames));
    }

    /**
     * 收集所有当前和自动节点执行计划
     * 
     * @param userActInsts
     * @param currentNodeActInstIds
     * @param autoActInstIds
     * @param allActInsts
     */
    protected void collectCurrentAndAutoActInsts(List<HiUserActInstEntity> userActInsts, List<Long> currentNodeActInstIds,
        List<Long> autoActInstIds, List<HistoricActivityInstanceEntity> allActInsts) {
        for (HiUserActInstEntity userInst : userActInsts) {
            // Records Yunzhijia executions as a side effect; the current activity id itself is
            // added on the next lines only if not already present.
            collectCurrentActInsts(userInst, currentNodeActInstIds);

            Long curActInstId = userInst.getCurrentActinstId();
            if (!currentNodeActInstIds.contains(curActInstId)) {
                currentNodeActInstIds.add(curActInstId);
            }
            String pathJsonStr = userInst.getPathJson();
            if (WfUtils.isNotEmpty(pathJsonStr)) {
                // The path JSON lists the automatic nodes passed after this user node; each entry
                // adds its activity instance id once.
                List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(pathJsonStr, PathJson.class);

                for (PathJson pathJson : pathJsons) {
                    collectAutoActInsts(pathJson, autoActInstIds);

                    Long autoActInstId = pathJson.getActInstId();
                    if (!autoActInstIds.contains(autoActInstId)) {
                        autoActInstIds.add(autoActInstId);
                    }
                }
            }
        }
        // 补充恢复
        recoverCollectedCurrentAndAutoActInsts(userActInsts, currentNodeActInstIds, autoActInstIds, allActInsts);

        withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.COLLECTDATA, withdrawContext, userActInsts, currentNodeActInstIds,
            autoActInstIds, allActInsts);
    }

    public void collectCurrentActInsts(HiUserActInstEntity userInst, List<Long> currentNodeActInstIds) {
        // 云之家多待办执行对象ID不同引发的问题
        if (userInst.getCurrentActId().contains("YunzhijiaTask")) {
            yzjMultiExecutions.put(userInst.getCurrentActId(), userInst.getExecutionId());
        }
    }

    public void collectAutoActInsts(PathJson pathJson, List<Long> autoActInstIds) {
        if (pathJson.getNodeId().contains("YunzhijiaTask")) {
            yzjMultiExecutions.put(pathJson.getNodeId(), pathJson.getExecutionId());
        }
    }

    public void recoverCollectedCurrentAndAutoActInsts(List<HiUserActInstEntity> userActInsts,
        List<Long> currentNodeActInstIds, List<Long> autoActInstIds, List<HistoricActivityInstanceEntity> allActInsts) {
        // With no Yunzhijia node collected, both lists are left as they are.
        if (!yzjMultiExecutions.isEmpty()) {
            // 恢复需要撤销的云之家父活动历史：yzjTask-[latest task1, latest task2,...]
            Map<Long, List<Long>> recoverActinsts = new HashMap<>();
            // yzjTask有补充的任务的话，也会产生多个对应的历史记录。这里需要构建【子】至【父】的对应关系
            Map<Long, Long> yzjActParentMappers = new HashMap<>();
            // Builds two maps from history: each child activity instance to its parent task, and
            // each parent task to all of its children. Example: parent task 7 with children 11 and
            // 12 gives 11→7, 12→7 and 7→[11, 12].
            for (HistoricActivityInstanceEntity actInst : allActInsts) {
                Long parentTaskId = actInst.getParentTaskId();
                if (WfUtils.isNotEmpty(parentTaskId)) {
                    Long actInstId = actInst.getId();
                    yzjActParentMappers.put(actInstId, parentTaskId);

                    List<Long> ids = recoverActinsts.get(parentTaskId);
                    if (ids == null) {
                        ids = new ArrayList<>();
                        recoverActinsts.put(parentTaskId, ids);
                    }
                    if (!ids.contains(actInstId)) {
                        ids.add(actInstId);
                    }
                }
            }
            // 先处理待办任务
            List<Long> tmpCurrentActInstIds = new ArrayList<>();
            for (Long id : currentNodeActInstIds) {
                Long parentTaskId = yzjActParentMappers.get(id);
                // With the example maps, a current id 11 finds parent 7 and pulls in [11, 12], so
                // 12 is added and sibling 12 is withdrawn too.
                List<Long> actInstIds = recoverActinsts.get(parentTaskId);
                if (actInstIds != null) {
                    tmpCurrentActInstIds.addAll(actInstIds);
                }
            }
            for (Long id : tmpCurrentActInstIds) {
                if (!currentNodeActInstIds.contains(id)) {
                    currentNodeActInstIds.add(id);
                }
            }

            // 处理自动任务
            List<Long> tmpAutoActInstIds = new ArrayList<>();
            for (Long id : autoActInstIds) {
                Long parentTaskId = yzjActParentMappers.get(id);
                List<Long> actInstIds = recoverActinsts.get(parentTaskId);
                if (actInstIds != null) {
                    tmpAutoActInstIds.addAll(actInstIds);
                }
            }
            for (Long id : tmpAutoActInstIds) {
                if (!autoActInstIds.contains(id)) {
                    autoActInstIds.add(id);
                }
            }

        }
    }

    /**
     * 逆序执行撤回动作
     * 
     * @param commandContext
     * @param actinst 活动实例
     * @param executionMap 执行对象
     * @param activityNames 友好提示：经过的节点
     * @param executeListenerParentTasks 已执行过监听器的父任务
     * @param isCurrent 当前节点
     * @param i 活动实例序号
     * @param allActInsts 所有历史活动实例
     */
    public void executeReverse(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
        Map<Long, ExecutionEntity> executionMap, StringBuilder activityNames, Set<Long> executeListenerParentTasks,
        boolean isCurrent, int i, List<HistoricActivityInstanceEntity> allActInsts) {
        Long actInstId = actinst.getId();
        String activityId = actinst.getActivityId();
        ILocaleString activityName = actinst.getActivityName();
        // Every visited node's name is appended, whether or not an execution is found for it
        // below.
        activityNames.append(activityName).append('，');
        ExecutionEntity executeExe = executionMap.get(actinst.getExecutionId());

        Long parentTaskId = actinst.getParentTaskId();
        logger.debug(activityId + '-' + parentTaskId);
        // A Yunzhijia child record uses the execution collected for its activity id rather than
        // its own. A call activity with no live execution borrows the execution of the next, newer
        // history entry, but only when one exists.
        if (WfUtils.isNotEmpty(parentTaskId) && "YunzhijiaTask".equals(actinst.getActivityType())) {// 云之家节点取收集到的执行对象
            executeExe = executionMap.get(yzjMultiExecutions.get(activityId));
        } else if (executeExe == null && "CallActivity".equals(actinst.getActivityType()) && i < allActInsts.size() - 1) {
            // 子流程节点无执行对象时，取后一个活动实例的执行对象
            executeExe = executionMap.get(allActInsts.get(i + 1).getExecutionId());
        }
        // 执行监听节点
        if (executeExe != null && (WfUtils.isEmpty(parentTaskId) || executeListenerParentTasks.add(parentTaskId))) {
            // Set.add returns false for a parent task already handled, so sibling records under
            // one parent fire listeners once; records without a parent always fire. Automatic
            // nodes get both "start" and "end" events, and the pending node gets only "start".
            executeWithdrawExecutionListeners(commandContext, executeExe, "start", activityId, actInstId);
            if (!isCurrent) {// 自动流转
                executeWithdrawExecutionListeners(commandContext, executeExe, "end", activityId, actInstId);
            }
        }
        // Pending nodes only queue their task id here; their to-dos are removed in bulk later by
        // reverseCurrentActInst.
        if (isCurrent) {
            // 收集当前层级任务id
            reverseCurrentActInstIter(commandContext, actinst, executionMap);
        } else {
            // 执行-自动流转任务服务
            reverseAutoActInstIter(commandContext, actinst, executionMap);
        }
    }

    /**
     * 收集当前节点任务
     * 
     * @param commandContext
     * @param actinst
     * @param executionMap
     */
    public void reverseCurrentActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
        Map<Long, ExecutionEntity> executionMap) {
        Long taskId = actinst.getTaskId();
        // History entries without a task id add nothing, so taskIds holds only real tasks.
        if (WfUtils.isNotEmpty(taskId)) {
            taskIds.add(taskId);
        }
    }

    /**
     * 自动流转的任务执行撤回
     * 
     * @param commandContext
     * @param actinst
     * @param executionMap
     */
    public void reverseAutoActInstIter(CommandContext commandContext, HistoricActivityInstanceEntity actinst,
        Map<Long, ExecutionEntity> executionMap) {
        // Only AutoTask entries act here; other automatic node types are no-ops.
        if ("AutoTask".equals(actinst.getActivityType())) {
            String activityId = actinst.getActivityId();
            AutoTask autoTask = (AutoTask)ProcessDefinitionUtil
                .getFlowElement(actinst.getProcessDefinitionId(), actinst.getProcessInstanceId(), activityId);
            if (autoTask != null) {
                // An auto task whose execution has already ended is absent from executionMap and
                // is skipped.
                ExecutionEntity executeExe = executionMap.get(actinst.getExecutionId());
                // An auto task whose execution is gone cannot host the call, so nothing is invoked
                // for it.
                if (executeExe == null) {
                    return;
                }

                // 执行服务时，需要修改执行对象相关属性设置"回调点"
                Long curActInstId = executeExe.getCurrentActInstId();
                String curActivityId = executeExe.getActivityId();
                TaskEntity curTask = executeExe.getCurrentTask();
                FlowElement ele = executeExe.getCurrentFlowElement();

                executeExe.setCurrentActInstId(actinst.getId());
                executeExe.setCurrentTask(null);
                executeExe.setActivityId(activityId);// 当前节点ID，执行对象适配器使用
                executeExe.setCurrentFlowElement(autoTask);

                // The external interface is called with true, with the execution temporarily
                // describing the auto task as its current element.
                AutoTaskUtil.executeExternalInterface(autoTask, executeExe, true);

                executeExe.setCurrentFlowElement(ele);
                executeExe.setCurrentActInstId(curActInstId);
                executeExe.setCurrentTask(curTask);
                executeExe.setActivityId(curActivityId);
            }
        }
    }

    /**
     * 批量撤销当前节点待办消息和发发送消息（多实例时相同节点会出现多次）
     * 
     * @param commandContext
     * @param executionMap
     */
    public void reverseCurrentActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
        logger.debug(String.format("撤回任务%s的消息。", WfUtils.listToString(taskIds, ",")));
        // With no queued task ids, neither to-dos nor messages are touched.
        if (!taskIds.isEmpty()) {
            // 1，撤回待办消息
            List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByTaskIds(taskIds.toArray(new Long[0]));
            // 按任务组织用户
            Map<Long, List<Long>> userIdsMap = new HashMap<>();
            // Groups users per task and drops duplicate user ids, so each task's to-do is deleted
            // once for a distinct user list.
            for (IdentityLinkEntity iden : identityLinks) {
                Long taskId = iden.getTaskId();
                List<Long> uids = userIdsMap.get(taskId);
                if (uids == null) {
                    uids = new ArrayList<>();
                    userIdsMap.put(taskId, uids);
                }
                Long uid = iden.getUserId();
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }

            }
            for (Map.Entry<Long, List<Long>> entry : userIdsMap.entrySet()) {
                // 删除工作流待办
                commandContext.getMessageService().deleteToDo(entry.getKey(), entry.getValue());
            }
            // 2，发送撤回消息
            sendWithdrawMsg(commandContext, taskIds);
        }
    }

    /**
     * 批量撤销自动任务
     * 
     * @param commandContext
     * @param executionMap
     */
    public void reverseAutoActInst(CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
    }

    /**
     * 执行撤回执行监听器
     * 
     * @param commandContext
     * @param execution
     * @param eventType
     * @param flowNodeId
     * @param actInstId
     */
    public void executeWithdrawExecutionListeners(CommandContext commandContext, ExecutionEntity execution,
        String eventType, String flowNodeId, Long actInstId) {
        logger.debug(
            String.format("executeWithdrawExecutionListeners- %s - %s - %s - %s", execution.getId(), flowNodeId, eventType, actInstId));
        kd.bos.workflow.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        // The node id must resolve to a FlowNode in the process model, because the cast assumes
        // it.
        FlowNode flowNode = (FlowNode)process.getFlowElement(flowNodeId);
        String operationName = "";
        // 修改变量提供事件ID
        if ("billUnsubmit".equals(withdrawContext.getScene())) {
            // The event id is set only for the "billUnsubmit" scene, falling back to "unsubmit"
            // when no operation name is set; other scenes pass an empty string.
            operationName = StringUtils.isNotEmpty(withdrawContext.getOperationName()) ? withdrawContext.getOperationName() : "unsubmit";
        }
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeWithdrawExecutionListeners(
            flowNode, execution, eventType, operationName, actInstId);
    }

    /**
     * 发送撤回消息
     * 
     * @param commandContext
     * @param taskIds
     */
    public void sendWithdrawMsg(CommandContext commandContext, List<Long> taskIds) {
        // Tasks and identity links are loaded separately and joined by task id through the map
        // below.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
            .findIdentityLinksByTaskIds(taskIds.toArray(new Long[0]));
        Map<Long, List<Long>> taskMapUserIds = new HashMap<>();
        for (IdentityLinkEntity i : identityLinks) {
            Long taskId = i.getTaskId();
            List<Long> userIds = taskMapUserIds.get(taskId);
            if (userIds == null) {
                userIds = new ArrayList<>();
                taskMapUserIds.put(taskId, userIds);
            }
            // Unlike reverseCurrentActInst, duplicates are not removed here, so a user linked
            // twice to one task appears twice in its list.
            userIds.add(i.getUserId());
        }

        // Messages go out only when the withdraw-message setting is on; tasks with no linked users
        // are skipped.
        if (WfConfigurationUtil.needWithdrawMsg() && !tasks.isEmpty()) {
            for (TaskEntity task : tasks) {
                Long taskId = task.getId();
                List<Long> userIds = taskMapUserIds.get(taskId);
                if (userIds != null && !userIds.isEmpty()) {
                    sendWithdrawMsgImmediately(commandContext, task, userIds);
                }
            }
        }
    }

    public void sendWithdrawMsgImmediately(CommandContext commandContext, TaskEntity task, List<Long> userIds) {
        logger.debug(String.format("sendWithdrawMsgImmediately - %s - %s", task.getId(), WfUtils.listToString(userIds, ",")));
        ILocaleString billName = task.getEntityName();
        ILocaleString nodeName = task.getName();

        ILocaleString titleValue = ResManager.getLocaleString("节点%1$s的待办任务%2$s[%3$s]被撤回。",  "UpgradeWithdrawTaskCmd_120", "bos-wf-engine");
        // Placeholders are filled in order with the node name, the entity name and the bill
        // number, giving a title such as node X's to-do task Y[Z] was withdrawn.
        ILocaleString title = WfMultiLangUtils.getMultiLangValue(titleValue, nodeName, billName, new LocaleString(task.getBillNo()));

        MessageContext ctx = MessageServiceUtil.buildMessageContext(task.getId());
        MessageInfo info = new MessageInfo();
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
        info.setMessageTitle(title);
        // The title doubles as the message body.
        info.setMessageContent(title);
        info.setUserIds(userIds);
        info.setBizDataId(task.getId());
        info.setEntityNumber("wf_task");
        info.setPubaccNumber("flowassist");
        // The task is reloaded by id so its dynamic object can be serialized into the message
        // parameters as "bizEntityObject".
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(task.getId());
        info.getParams().put("bizEntityObject",
            DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));
        info.setTplScene(MessageTypeEnum.WITHDRAW.getNumber());
        info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
        info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);
        // 命令上下文关闭后再发送消息
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
            @Override
            public void closed(CommandContext commandContext) {
                MessageCenterServiceHelper.sendMessage(info);
            }
        });
        // The message context is built only to log its task id and business key here.
        logger.debug(String.format("sendWithdrawMessge task[%s],bk[%s]", ctx.getTaskId(), ctx.getBusinessKey()));
    }

}
