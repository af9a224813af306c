/*
 * Withdraws coordination requests that the current user sent on a task. execute first checks that
 * the caller is a participant of the task. It then collects the coordinate links the caller owns,
 * falling back to links with owner 0, and compares their users with the requested ids. When the
 * check passes, it removes the live links, history links, rule-task relations and to-dos, records
 * an operation log, runs the after-task listeners and, if enabled, fires a business event. An
 * empty id list means every collected coordinator is withdrawn.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TaskCoordinateRequestWithdrawCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskId;
    private List<Long> coordinaterIds;
    private Long currentUserId;

    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> coordinaterIds) {
        this.taskId = taskId;
        // A null or empty list becomes an empty list, which execute reads as "withdraw all"; a
        // non-empty list is kept as passed, not copied.
        this.coordinaterIds = CollectionUtils.isEmpty(coordinaterIds) ? new ArrayList<>() : coordinaterIds;
        // The acting user is read from the request context here; the three-argument constructor
        // takes the user explicitly instead.
        this.currentUserId = Long.valueOf(RequestContext.get().getUserId());
    }

    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> coordinaterIds, Long currentUserId) {
        this.taskId = taskId;
        this.coordinaterIds = CollectionUtils.isEmpty(coordinaterIds) ? new ArrayList<>() : coordinaterIds;
        this.currentUserId = currentUserId;
    }

    @Override
    public String execute(CommandContext commandContext) {

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        // Only a user holding a "participant" link on this task may withdraw; with none, the
        // localized refusal is returned and nothing is changed.
        List<IdentityLinkEntity> checkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(this.taskId, this.currentUserId, "participant");
        if (WfUtils.isEmptyForCollection(checkEntitys)) {
            //您不是{0}发起人，不能撤回。
            return String.format(ResManager.loadKDString("您不是%s发起人，不能撤回。", "TaskCoordinateRequestWithdrawCmd_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName());
        }
        // 被撤回的人员
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskOwnerAndType(this.taskId, this.currentUserId, "coordinate");
        // When the caller owns no coordinate links on the task, links with owner id 0 are looked
        // up instead, on the parent task if there is one, otherwise on this task.
        if (WfUtils.isEmptyForCollection(identityLinkEntitys)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(this.taskId);
            if (task != null && WfUtils.isNotEmpty(task.getParentTaskId())) {
                identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskOwnerAndType(task.getParentTaskId(), 0L, "coordinate");
            } else {
                identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskOwnerAndType(this.taskId, 0L, "coordinate");
            }
        }
        // 当前待被撤回的可撤回人员
        Set<Long> ids = new HashSet<>();
        if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
                ids.add(identityLinkEntity.getUserId());
            }
        }
        // 处理那些人能撤回，（是可以撤回的人员），可撤回人员为空时，标识全部撤回
        if (!ids.isEmpty() && ids.containsAll(coordinaterIds)) {
            Boolean coorIsEmpty = CollectionUtil.isEmpty(coordinaterIds);
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
                if ("coordinate".equals(identityLinkEntity.getType())) {
                    // Example: with links for users 5 and 7, request [7] deletes only user 7's
                    // link, while an empty request deletes both.
                    if (coorIsEmpty.booleanValue() || (!coorIsEmpty && coordinaterIds.contains(identityLinkEntity.getUserId()))) {
                        identityLinkEntityManager.delete(identityLinkEntity);
                    }
                }
            }
            HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
            // The history filters always use this.taskId, even when the live links came from the
            // parent task; q3 is applied only when specific users were requested.
            QFilter q1 = new QFilter("taskId", "=", this.taskId);
            QFilter q2 = new QFilter("type", "=", "coordinate");
            QFilter q3 = new QFilter("userId", "in", coordinaterIds);
            if (coorIsEmpty.booleanValue()) {
                historicIdentityLinkEntityManager.deleteByFilters(new QFilter[]{q1, q2});
            } else {
                historicIdentityLinkEntityManager.deleteByFilters(new QFilter[]{q1, q2, q3});
            }

            RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
            if (coorIsEmpty.booleanValue()) {
                // For a full withdrawal, relations are removed for every collected user; each user
                // id is passed as a string.
                for (Iterator<Long> iterator = ids.iterator(); iterator.hasNext(); ) {
                    Long userId = iterator.next();
                    ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(this.taskId, "coordinate", String.valueOf(userId));
                }
            } else {
                for (Long userId : coordinaterIds) {
                    ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(this.taskId, "coordinate", String.valueOf(userId));
                }
            }

            if (coorIsEmpty.booleanValue()) {
                // To-dos are removed for the same users as the links: all collected ids, or only
                // the requested ones.
                commandContext.getMessageService().deleteToDo(this.taskId, ids.stream().collect(Collectors.toList()));
            } else {
                commandContext.getMessageService().deleteToDo(this.taskId, coordinaterIds);
            }
            TaskEntity task;
            // The operation log is saved whenever taskId is set, even if the task itself is not
            // found; the listeners and the event need the loaded task.
            if (WfUtils.isNotEmpty(this.taskId)) {
                task = commandContext.getTaskEntityManager().findById(this.taskId);
                //记录操作记录
                saveOperationLog(commandContext, this.taskId);
                if (task != null) {
                    Map<String, Object> param = new HashMap<>();
                    // Listeners always receive a List of target users; for a full withdrawal the
                    // set is converted first.
                    param.put("targetUserId", coorIsEmpty.booleanValue() ? ids.stream().collect(Collectors.toList()) : coordinaterIds);
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().
                            executeAfterTaskListeners(task, "afterCoordCancel", param);
                    // The business event is triggered only when the engine configuration enables
                    // the event dispatcher, with the map serialized to JSON as its payload.
                    if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("busKey", task.getBusinessKey());
                        eventMap.put("billNo", task.getBillNo());
                        eventMap.put("entityNum", task.getEntityNumber());
                        eventMap.put("ownerId", this.currentUserId);
                        // Like the listener parameter above, this passes the collected ids for
                        // "all", otherwise the requested ids.
                        eventMap.put("coordinateUserIds", coorIsEmpty.booleanValue() ? ids : coordinaterIds);
                        eventMap.put("taskId", this.taskId);

                        (new EventTriggerCmd(TaskEventTypeEnum.TASK_COORDINATE_REQ_WITHDRAW_EVENT.getCode(),
                                SerializationUtils.toJsonString(eventMap))).execute(commandContext);
                    }
                }
            }
            return ResManager.loadKDString("撤回成功。", "TaskCoordinateRequestWithdrawCmd_4", "bos-wf-engine", new Object[0]);
        } else {
            //所选人员中有非{0}人员或{1}人已经处理{2}任务，不能撤回。
            return String.format(ResManager.loadKDString("所选人员中有非%1$s人员或%2$s人已经处理%3$s任务，不能撤回。", "TaskCoordinateRequestWithdrawCmd_3", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName());
        }
    }

    /**
     * Builds a coordinate-cancel log entry stamped with the engine clock and owned by the acting
     * user.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType(OperationLogEntityConstants.TYPE_COORDINATECANCEL);
        operationLog.setOwnerId(this.currentUserId);
        operationLog.setOwner(WfUtils.findUserName(this.currentUserId));
        // Assignee fields are set only when specific users were requested, so a full withdrawal
        // logs no assignees.
        if (!CollectionUtil.isEmpty(this.coordinaterIds)) {
            StringBuilder sb = new StringBuilder();
            for (Long userId : this.coordinaterIds) {
                sb.append(',').append(userId);
            }
            // Each id is prefixed with a comma and the first character is then dropped: [11, 22]
            // gives ",11,22" and then "11,22".
            String assigneeIds = sb.substring(1);
            LocaleString assignees = new LocaleString(WfUtils.getUsersName(coordinaterIds));
            operationLog.setAssigneeId(assigneeIds);
            operationLog.setAssignee(assignees);
        }
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回协办请求", "TaskCoordinateRequestWithdrawCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
