/*
 * Answers delegation questions about workflow tasks and re-applies system delegation settings to a
 * task. The query helpers look for participant rows whose delegateid is non-zero, which marks a
 * participant placed on the task through a delegation setting. getDelegateTaskOwnerId builds on
 * isDelegateTask, and both use the same private filter set. recoverTaskDelegate gathers the node's
 * participants and has TaskDelegateCalculateUtil match and apply settings. It then optionally
 * fires delegate events through dispatchListener and finally asks the message service to withdraw
 * transfer to-dos for the trustees. All members are static and keep no state between calls.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;
import kd.bos.workflow.service.WorkflowService;

public class TaskDelegateUtil {

    /**
     * 代表受托人任务代办的标识
     */
    public static final String ENTRUST = "entrust";

    /**
     * 替代受托人任务代办的标识
     */
    public static final String REPLACE = "replace";

    /**
     * 恢复系统自动代办并通知受托人的场景
     */
    public static final String RECOVERTASK = "recoverTask";

    /**
     * 恢复系统自动代办转交设置并通知受托人的场景
     */
    public static final String RECOVERTRANSFERTASK = "recoverTransferTask";


    /**
     * The only constructor is private, so the class is used only through its static methods.
     */
    private TaskDelegateUtil() {

    }

    /**
     * 当前任务是否存在委托任务
     *
     * @param taskId
     * @return
     */
    public static boolean isContainDelegateTask(Long taskId) {
        // A history participant row of type participant with a non-zero delegateid means someone
        // on this task was put there by delegation. The method answers whether at least one such
        // row exists for the task.
        QFilter filter1 = new QFilter("taskId", "=", taskId);
        QFilter filter2 = new QFilter("type", "=", "participant");
        QFilter filter3 = new QFilter("delegateid", "!=", Long.valueOf(0L));
        QFilter[] qFilters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * 当前任务中指定用户是否存在委托任务
     *
     * @param taskIds
     * @param userId
     * @return
     */
    public static boolean isContainDelegateTask(List<Long> taskIds, Long userId) {
        // Same test as the single-task overload, but over a set of task ids and narrowed to rows
        // whose userId is the given user.
        QFilter filter1 = new QFilter("taskId", "in", taskIds);
        QFilter filter2 = new QFilter("type", "=", "participant");
        QFilter filter3 = new QFilter("userId", "=", userId);
        QFilter filter4 = new QFilter("delegateid", "!=", Long.valueOf(0L));
        QFilter[] qFilters = new QFilter[]{filter1, filter2, filter3, filter4};
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * 是否为委托任务
     *
     * @param taskId
     * @param userId
     * @return
     */
    public static boolean isDelegateTask(Long taskId, Long userId) {
        // Empty task or user ids answer false without touching the database.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return false;
        }
        QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * 获取受托任务的委托人id，如果不是受托人，则是用户的id，如果找不到委托人id，则返回null
     *
     * @return
     */
    public static Long getDelegateTaskOwnerId(Long taskId, Long userId) {
        // Empty inputs give null, while a user who is not a trustee gets their own id back, so
        // callers can tell the two cases apart.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return null;
        }
        // If the user holds the task as a trustee, the owner id of that delegated row is the
        // delegator and is returned. Otherwise the user acts for themselves. Example: user 200
        // holding task 1 on behalf of 100 yields 100, and user 300 with no delegated row yields
        // 300.
        boolean teatDelegateTask = TaskDelegateUtil.isDelegateTask(taskId, userId);// userId是否为受托人
        if (teatDelegateTask) {
            QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
            DynamicObject delegateIdentity = QueryServiceHelper.queryOne("wf_hiparticipant", "id,ownerid", qFilters);
            if (delegateIdentity != null) {
                return delegateIdentity.getLong("ownerid");
            }
            return null;
        }
        return userId;
    }

    /**
     * Shared by isDelegateTask and getDelegateTaskOwnerId, so the existence check and the owner
     * lookup match exactly the same rows.
     */
    private static QFilter[] getDelegateTaskQFilters(Long taskId, Long userId) {
        QFilter filter1 = new QFilter("taskId", "=", taskId);
        QFilter filter2 = new QFilter("type", "=", "participant");
        QFilter filter3 = new QFilter("userId", "=", userId);
        QFilter filter4 = new QFilter("delegateid", "!=", Long.valueOf(0L));
        return new QFilter[]{filter1, filter2, filter3, filter4};
    }

    /**
     * ENTRUST puts the assignor first and REPLACE puts the trustee first, because the format
     * arguments are swapped. Example with assignor A and trustee B and the default texts: ENTRUST
     * gives "A 委托 B" and REPLACE gives "B 代 A". Any other showType, null included, returns an
     * empty string.
     */
    public static String getDelegateAssigneeName(String assignorName, String trusteeName, String showType) {
        String delegateAssigneeName = "";
        if (ENTRUST.equals(showType)) {
            delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 委托 %2$s", "TaskDelegateUtil_0", "bos-wf-engine", new Object[0]), assignorName, trusteeName);
        } else if (REPLACE.equals(showType)) {
            delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 代 %2$s", "TaskDelegateUtil_1", "bos-wf-engine", new Object[0]), trusteeName, assignorName);
        }
        return delegateAssigneeName;
    }

    /**
     * Empty ids return null before any SQL is run.
     */
    public static String getDelegateSettingStatusByTaskIdAndUserId(Long taskId, Long userId) {
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return null;
        }

        StringBuilder sql = new StringBuilder();
        // The join goes from the live participant table to the delegation setting through
        // fdelegateid, so only participants created by a setting contribute a status.
        sql.append("select a.fstatus status from t_wf_delegatesetting a inner join t_wf_participant b on a.fid = b.fdelegateid ");
        sql.append("where b.ftaskid = ? and b.ftype = 'participant' and b.fuserid = ? and b.fdelegateid != 0 ");

        Object[] params = new Object[]{taskId, userId};
        // try-with-resources closes the DataSet even when the conversion throws. Only the first
        // row's status is returned, and null comes back when no row matches.
        try (DataSet ds = DB.queryDataSet("TaskDelegateUtil.getDelegateSettingStatusByTaskIdAndUserId", DBRoute.workflow, sql.toString(), params)) {
            DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
            if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                return dynamicObject.getString("status");
            }
        }
        return null;
    }

    /**
     * Returns false when no setting exists for the id. Otherwise it returns true as soon as one of
     * the enabled settings from the management service matches it field by field under
     * delegateSettingEquals.
     */
    public static boolean existSameDelegateSetting(Long delegateId) {
        WorkflowService wfService = WfUtils.getWfService();
        DelegateSettingEntity delegate = (DelegateSettingEntity) wfService.getRepositoryService().findEntityById(delegateId, "wf_delegatesetting");
        if (delegate != null) {
            List<DelegateSettingEntity> enableDelegates = wfService.getManagementService().getEnableDelegateSettingEntities(delegateId);
            for (DelegateSettingEntity enableDelegate : enableDelegates) {
                if (delegateSettingEquals(delegate, enableDelegate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 比较委托设置是否相等
     * 注意这里没有比较委托编码和委托名称
     */
    private static boolean delegateSettingEquals(DelegateSettingEntity delegate, DelegateSettingEntity enableDelegate) {
        Long assignorId = delegate.getAssignorId();
        Long enableAssignorId = enableDelegate.getAssignorId();
        Long trusteeId = delegate.getTrusteeId();
        Long enableTrusteeId = enableDelegate.getTrusteeId();
        // 影响范围
        String scop = delegate.getScope();
        // Scope, bill id, rule and process definition id are normalised to "" or 0L, so a null
        // value and an empty value count as the same setting.
        if (WfUtils.isEmpty(scop)) {
            scop = "";
        }
        String enableScope = enableDelegate.getScope();
        if (WfUtils.isEmpty(enableScope)) {
            enableScope = "";
        }
        // 应用单据
        String entraBillId = delegate.getEntraBillId();
        if (WfUtils.isEmpty(entraBillId)) {
            entraBillId = "";
        }
        String enableEntraBillId = enableDelegate.getEntraBillId();
        if (WfUtils.isEmpty(enableEntraBillId)) {
            enableEntraBillId = "";
        }
        // 应用流程
        Long procDefId = delegate.getProcessDefinitionId();
        if (WfUtils.isEmpty(procDefId)) {
            procDefId = 0L;
        }
        Long enableProcDefId = enableDelegate.getProcessDefinitionId();
        if (WfUtils.isEmpty(enableProcDefId)) {
            enableProcDefId = 0L;
        }
        String delegateRule = delegate.getDelegateRule();
        if (WfUtils.isEmpty(delegateRule)) {
            delegateRule = "";
        }
        String enableDelegateRule = enableDelegate.getDelegateRule();
        if (WfUtils.isEmpty(enableDelegateRule)) {
            enableDelegateRule = "";
        }
        Date startTime = delegate.getStartTime();
        Date enableStartTime = enableDelegate.getStartTime();
        Date endTime = delegate.getEndTime();
        Date enableEndTime = enableDelegate.getEndTime();
        Boolean isSendMsgToAssignor = delegate.isSendMsgToAssignor();
        Boolean enableSendMsgToAssignor = enableDelegate.isSendMsgToAssignor();
        Boolean isReceiveTodoTask = delegate.isReceiveTodoTask();
        Boolean enableReceiveTodoTask = enableDelegate.isReceiveTodoTask();
        Boolean isDelegateTodo = delegate.isDelegateTodo();
        Boolean enableDelegateTodo = enableDelegate.isDelegateTodo();
        // Assignor, trustee, start and end times and the three Boolean flags are compared with
        // equals exactly as read, without the normalisation applied to the other fields.
        return assignorId.equals(enableAssignorId) && trusteeId.equals(enableTrusteeId)
                && scop.equals(enableScope) && entraBillId.equals(enableEntraBillId)
                && procDefId.equals(enableProcDefId) && delegateRule.equals(enableDelegateRule)
                && startTime.equals(enableStartTime) && endTime.equals(enableEndTime)
                && isSendMsgToAssignor.equals(enableSendMsgToAssignor) && isReceiveTodoTask.equals(enableReceiveTodoTask)
                && isDelegateTodo.equals(enableDelegateTodo);
    }

    /**
     * Re-applies system delegation settings to an existing task. scene is forwarded to the event
     * dispatch, and fireEvent decides whether events are sent at all.
     */
    public static void recoverTaskDelegate(CommandContext commandContext, Long taskId, Boolean fireEvent, String scene) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // An unknown task id ends the call silently, with nothing changed.
        if (task == null) {
            return;
        }

        // If the model cannot be loaded, flowElement stays null and the whole recovery is skipped.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        FlowElement flowElement = null;
        if (bpmnModel != null) {
            flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        }

        //非开始节点予以触发系统委托设置
        if (flowElement != null && !BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)) {
            List<Long> nodeParticipantIds = new ArrayList<>();
            // For this node type the participants come from the parent task's "teamMembers"
            // variable, a comma-separated id string. With no parent or no variable the list stays
            // empty, and processing continues anyway.
            if ("YunzhijiaTask".equalsIgnoreCase(flowElement.getType())) {
                TaskEntity parentTask = task.getParentTaskInstance();
                if (parentTask != null) {
                    Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
                    if (teamMemberIdsObj != null) {
                        nodeParticipantIds = (List) WfUtils.stringToCollection((String) teamMemberIdsObj, ",");
                    }

                }
            } else {
                // For other nodes the participants are the users on the task's identity links.
                // With no links there is nothing to delegate, so the method returns.
                List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                if (identityLinks == null || identityLinks.isEmpty()) {
                    return;
                }
                for (IdentityLinkEntity identityLink : identityLinks) {
                    nodeParticipantIds.add(identityLink.getUserId());//需要配置代办的人
                }
            }

            List<Long> autoCoordinatorIds = new ArrayList<>();//协同处理人直接拉入协同组处理
            // Automatic coordinators are worked out only for UserTask nodes. Other node types pass
            // an empty list.
            if (flowElement instanceof UserTask) {
                autoCoordinatorIds = TaskBehaviorUtil
                        .calcAutoCoordinatorIds(commandContext, task.getExecution(), task, (UserTask) flowElement);
            }

            //对任务做委托处理,如果全部配置的系统委托设置都不满足条件，则不要发送撤销委托任务
            TaskDelegateCalculateResult taskDelegateCalculateResult = TaskDelegateCalculateUtil.getTrusteeIds(task
                    , nodeParticipantIds, autoCoordinatorIds);
            // The result maps each assignor id to the settings that matched for that assignor.
            Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSetting = taskDelegateCalculateResult
                    .getAssignorIdAndDelegateSettingEntitys();

            // If no setting applies, the method returns before any delegation, event or withdraw
            // message, so nothing is undone.
            if (assignorIdAndDelegateSetting == null || assignorIdAndDelegateSetting.isEmpty()) {
                return;
            } else {
                // Trustee ids are flattened from every setting in the map, skipping null lists and
                // null entries, and duplicates are kept. Example: {100:[to 200], 101:[to 200, to
                // 300]} gives [200, 200, 300].
                List<Long> trustees = new ArrayList<>(10);
                Set<Map.Entry<Long, List<DelegateSettingEntity>>> assignorIdAndDelegateEntrySet = assignorIdAndDelegateSetting
                        .entrySet();
                for (Map.Entry<Long, List<DelegateSettingEntity>> assignorIdAndDelegateEntry : assignorIdAndDelegateEntrySet) {
                    List<DelegateSettingEntity> delegateSettingEntityList = assignorIdAndDelegateEntry.getValue();
                    if (delegateSettingEntityList != null && !delegateSettingEntityList.isEmpty()) {
                        for (DelegateSettingEntity delegateSettingEntity : delegateSettingEntityList) {
                            if (delegateSettingEntity != null) {
                                trustees.add(delegateSettingEntity.getTrusteeId());
                            }
                        }
                    }
                }
                if (trustees.isEmpty()) {
                    return;
                }
                // This changes the task's identity links. It must run before the links are read
                // again below, or the event would see the state before recovery.
                TaskDelegateCalculateUtil.taskDelegate(task, nodeParticipantIds,
                        taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys());
                if (fireEvent) {
                    List<IdentityLinkEntity> delegateIdentitys = new ArrayList<>();
                    List<IdentityLinkEntity> identityLinksAfterRecover = task.getIdentityLinks();
                    // After recovery, any link with both an owner and a delegate id counts as a
                    // delegated participant and is reported, including links that were already
                    // delegated before this call.
                    for (IdentityLinkEntity identityLinkEntity : identityLinksAfterRecover) {
                        Long ownerId = identityLinkEntity.getOwnerId();
                        Long delegateId = identityLinkEntity.getDelegateId();
                        if (WfUtils.isNotEmpty(ownerId) && WfUtils.isNotEmpty(delegateId)) {
                            delegateIdentitys.add(identityLinkEntity);
                        }
                    }
                    TaskDelegateUtil.dispatchTaskDelegateListener(task, delegateIdentitys, scene);
                }
                // Runs whether or not events were fired, passing every trustee collected above.
                commandContext.getMessageService().createWithdrawTransferToDo(taskId, trustees);
            }
        }

    }

    /**
     * Resume variant: forwards the caller's params into each event property.
     */
    public static void dispatchTaskDelegateResumeListener(TaskEntity taskEntity,
                                                          List<IdentityLinkEntity> delegateIdentitys, String scene, Map<String, Object> params) {
        dispatchListener(taskEntity, delegateIdentitys, scene, params);
    }

    /**
     * Passes null params, so the event properties carry no extra data.
     */
    public static void dispatchTaskDelegateListener(TaskEntity taskEntity, List<IdentityLinkEntity> delegateIdentitys,
                                                    String scene) {
        dispatchListener(taskEntity, delegateIdentitys, scene, null);
    }

    private static void dispatchListener(TaskEntity taskEntity, List<IdentityLinkEntity> delegateIdentitys, String scene,
                                         Map<String, Object> params) {
        // Task completion suppresses delegate events entirely, before any properties are built.
        if (DeleteReason.TASK_COMPLETE.equalsIgnoreCase(scene)) {
            return;
        }
        // One property entry per delegated identity, each carrying the caller's params.
        List<DelegateTaskEventProperties> eventProerpties = new ArrayList<>();
        for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
            eventProerpties.add(new DelegateTaskEventProperties(delegateIdentity.getOwnerId(),
                    delegateIdentity.getUserId(), delegateIdentity.getType(), params));
        }
        // The properties are built even when the dispatcher is disabled, but they are sent only
        // when it is enabled.
        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            ActivitiEventType type = ActivitiEventType.TASK_DELEGATERESUME;
            // Recovery scenes are reported as TASK_DELEGATE, and every other scene as
            // TASK_DELEGATERESUME. Example: recoverTaskDelegate called with RECOVERTASK and
            // fireEvent set raises TASK_DELEGATE.
            if (TaskDelegateUtil.RECOVERTASK.equals(scene) || TaskDelegateUtil.RECOVERTRANSFERTASK.equals(scene)) {
                type = ActivitiEventType.TASK_DELEGATE;
            }
            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createDelegateTaskEvent(type, taskEntity, eventProerpties, scene));
        }
    }

    /**
     * taskId任务中是否存在委托人为userId的委托参与人
     *
     * @param taskId
     * @param userId
     * @return
     */
    public static boolean isContainDeleTaskAndNotTrustee(Long taskId, Long userId) {
        // Unlike the checks above, this one reads the live participant table and matches on
        // ownerid. It finds rows where the user is the delegator whose work went to someone else,
        // and it requires delegateid greater than zero.
        QFilter filter1 = new QFilter("taskid", "=", taskId);
        QFilter filter2 = new QFilter("ownerid", "=", userId);
        QFilter filter3 = new QFilter("type", "=", "participant");
        QFilter filter4 = new QFilter("delegateid", ">", Long.valueOf(0L));
        QFilter[] qFilters = new QFilter[]{filter1, filter2, filter3, filter4};
        return QueryServiceHelper.exists("wf_participant", qFilters);
    }

}
