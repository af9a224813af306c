/*
 * Replaces the participants of an existing task. It saves the task, deletes its current and
 * historic identity links and the old participants' to-do messages, links the new users, and sends
 * new to-dos when the task node allows it. For chat-style nodes, it also rewrites the team member
 * variables on the parent task. It then fires the approverModify task listeners, at once inside a
 * job thread and otherwise when the command context closes. When the event dispatcher is enabled,
 * it also raises a participant-update event carrying the old and new user ids.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

public class updateTaskInfoAndParticipantCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = -7483627450637339858L;
    /**
     * Must be a TaskEntity with an id, because execute casts it directly.
     */
    private TaskInfo taskinfo = null;
    /**
     * New participant user ids; they must be non-empty, and they replace the old participants
     * rather than add to them.
     */
    private List<Long> userIds = null;

    public updateTaskInfoAndParticipantCmd(TaskInfo taskinfo, List<Long> userIds) {
        this.taskinfo = taskinfo;
        this.userIds = userIds;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // Both checks run before any write, so bad input leaves the task and its links unchanged.
        if (WfUtils.isNullObject(taskinfo) || WfUtils.isEmpty(taskinfo.getId())) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager.loadKDString(
                    "传入参数错误，TaskInfo为空或没有ID，请检查参数。", "updateTaskInfoAndParticipantCmd_1",
                    "bos-wf-engine", new Object[0]));
        }
        if (CollectionUtil.isEmpty(userIds)) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager.loadKDString(
                    "传入参数错误，userIDs不能为空，请检查参数。", "updateTaskInfoAndParticipantCmd_2",
                    "bos-wf-engine", new Object[0]));
        }
        // 更新task表信息
        TaskEntity task = (TaskEntity) taskinfo;
        Long taskId = task.getId();
        // 获取当前task的参与者
        Set<Long> participants = task.getParticipants();
        commandContext.getTaskEntityManager().update(task);
        // 删除原有补充参与者identitylink
        IdentityLinkEntityManager imgr = commandContext.getIdentityLinkEntityManager();
        // The current links are deleted first, then the historic ones by task id, before the new
        // participant links are added.
        imgr.deleteIdentityLinksByTask(task);
        // 删除原有补充参与者历史identitylink
        commandContext.getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(taskId);
        // 删除代办
        if (participants != null && participants.size() > 0) {
            // 删除原参与人的代办消息
            commandContext.getMessageService().deleteToDo(taskId, new ArrayList<>(participants));
        }
        // 新增新参与者identitylink
        task.addUserIdentityLinks(userIds, "participant");
        // 根据任务节点，创建指定或加签代办
        FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());

        // Only YunzhijiaTask nodes have their parent task's team variables synchronised.
        String elementType = elem.getType();
        if ("YunzhijiaTask".equals(elementType)) {
            // 如果是聊天，需要维护一致性 teamMembers单据最重要的参与人变量；teamMemberNames参与人变量用于前端显示；teamMemberNamesFormat
            // 参与人格式化后的变量
            updateYZJVariableInstance(commandContext, participants);
        }
        // New to-dos go out only for user task nodes that allow sending to-dos and are not hidden
        // from the task center.
        if (elem != null && userIds != null && elem instanceof UserTask && ((UserTask) elem).isAllowSendTodo()
                && !((UserTask) elem).isHideTaskInCenter()) {
            commandContext.getMessageService().createTransferToDo(taskId, userIds);
        }
        // 触发审批人变更监听器
        if(JobUtil.isInJobThread()) {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().
                    executeTaskListeners((UserTask) elem, task, "approverModify",TaskListenerInvocationType.NOTWITHDRAW);
        }else {
            // 非作业线程中，等命令上下文关闭后再触发监听器
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("updateTaskInfoAndParticipant") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                            .executeTaskListeners((UserTask) elem, task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }
        // The event payload holds the task keys plus the old participants and new user ids,
        // serialized to JSON for EventTriggerCmd.
        if(commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            Map<String,Object> eventMap = new HashMap<>();
            eventMap.put("taskId",task.getId());
            eventMap.put("busKey",task.getBusinessKey());
            eventMap.put("entityNum",task.getEntityNumber());
            eventMap.put("billNo",task.getBillNo());
            eventMap.put("oldParticipants",participants);
            eventMap.put("userIds",userIds);
            new EventTriggerCmd(TaskEventTypeEnum.UPDATE_TASK_PARTICIPANT_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
        }
        return null;
    }

    /**
     * Swaps the old participants for the new users in the parent task's participant set. It then
     * writes teamMembers as a comma-separated id list and the formatted and plain name variables
     * as JSON.
     */
    private void updateYZJVariableInstance(CommandContext commandContext, Set<Long> participants) {
        Long parentTaskId = taskinfo.getParentTaskId();
        TaskEntity parentTask = commandContext.getTaskEntityManager().findById(parentTaskId);
        Set<Long> updateParticipantIds = parentTask.getParticipants();
        // Runs only when the parent already has participants and the old and new sets differ; for
        // example, with old {1,2} and new {2,3} the sizes match, but the old set lacks 3, so it
        // proceeds.
        if (updateParticipantIds != null && updateParticipantIds.size() > 0
                && participants != null && (participants.size() != userIds.size()
                || !participants.containsAll(userIds) || !userIds.containsAll(participants))) {
            // Example: with parent members {1,2,5}, old {1,2} and new {2,3}, removing the old ids
            // leaves {5}, and adding the new ones gives {2,3,5}.
            for (Long userId : participants) {
                updateParticipantIds.remove(userId);
            }
            for (Long userId : userIds) {
                updateParticipantIds.add(userId);
            }
            // Stored as a local variable of the parent task, with the ids joined by commas.
            parentTask.setVariableLocal("teamMembers", WfUtils.listToString(updateParticipantIds, ","));

            // 格式化显示
            ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(parentTask,
                    updateParticipantIds);
            parentTask.setVariableLocal("teamMemberNamesFormat",
                    SerializationUtils.toJsonString(participantNameFormater));

            // Copied into a list because the task helper takes a List.
            List<Long> updateParticipantNameList = new ArrayList<>(updateParticipantIds);
            ILocaleString updateParticipantName = commandContext.getProcessEngineConfiguration()
                    .getTaskHelper().getParticipantName(updateParticipantNameList);
            parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(updateParticipantName));
        }
    }

}
