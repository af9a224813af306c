/*
 * Withdraws a task that the acting user delegated to others: it deletes the delegate and
 * coordinator participant rows on the task, along with their coordinator comments, after-addsign
 * entries, transfer handle logs, delegate rule relations and to-do messages, and puts the owner's
 * own participant row back on display. Work proceeds only when three conditions hold: history
 * shows a participant with a delegate id, the acting user resolves as the task owner, and a
 * current row owned by that user carries a delegate id. Otherwise execute returns with nothing
 * changed. The scene string turns off the parent-task name refresh ("autoTransfer") and changes
 * how the owner row is saved (task completion). Every step goes through the single CommandContext
 * passed to execute.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * Description: 收回委托出去的待办，核心思路为删除委托待办
 */
public class ResumeDelegateTasksCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 2773244749404519177L;
    private static Log logger = LogFactory.getLog(ResumeDelegateTasksCmd.class);
    private Long taskId;
    /**
     * Null unless a constructor supplies it; it is compared against "autoTransfer" and
     * DeleteReason.TASK_COMPLETE during the withdrawal.
     */
    private String scene = null;
    /**
     * Read when the command object is constructed, not when it executes; only the constructor
     * taking a userId replaces it.
     */
    private Long currentUserId = WfUtils.getCurrentUser();
    /**
     * Handed unchanged to the resume listener at the end; empty unless the constructor taking a
     * map replaces it.
     */
    private Map<String, Object> params = new HashMap<>();

    public ResumeDelegateTasksCmd(Long taskId) {
        this.taskId = taskId;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene) {
        this.taskId = taskId;
        this.scene = scene;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene, Map<String, Object> params) {
        this.taskId = taskId;
        this.scene = scene;
        this.params = params;
    }

    public ResumeDelegateTasksCmd(Long taskId, String scene, Long userId) {
        this.taskId = taskId;
        this.scene = scene;
        this.currentUserId = userId;
    }

    /**
     * Always returns null; every effect is a write made through the command context.
     */
    public Void execute(CommandContext commandContext) {
        resumeDelegateTasks(commandContext, taskId, scene);
        return null;
    }

    /**
     * <p>
     * 方法名称: resumeDelegateTasks
     * 方法描述: 收回当前用户委托出去的待办
     * 1.查找所有相关委托的参与人
     * 2.查找相关委托的协作人
     * 3.删除委托人和协作人的参与人记录
     * 4.删除协作意见
     * 5.清理后加签
     * 6.删除转交记录和待办的委托规则关系
     * 7.恢复所有者参与人的委托标志
     * 8.删除委托人和协作人的待办
     * </p>
     * 入参说明: Long taskId 任务id
     * 入参说明: String scene 场景
     * 返回值:　Void
     *
     */
    private void resumeDelegateTasks(CommandContext commandContext, Long taskId, String scene) {
        logger.info("start resumeDelegateTasks");

        //1.查找任务的所有历史参与人
        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        // History is read first because it gates the whole command and later supplies coordinators
        // that are absent from the current links.
        List<HistoricIdentityLinkEntity> hiIdentitys = hiIdentityLinkManager.findParticipantsByTaskId(taskId,
                hiIdentityLinkManager.getSelectFields(), null);


        // Only whether this set is empty is used: any historic row carrying a delegate id means
        // delegation happened on this task.
        Set<Long> hiIdentityIds = new HashSet<>();
        for (HistoricIdentityLinkEntity hiIdentity : hiIdentitys) {
            if (WfUtils.isNotEmpty(hiIdentity.getDelegateId())) {
                hiIdentityIds.add(hiIdentity.getUserId());
            }
        }
        // No delegation in history means there is nothing to withdraw.
        if (hiIdentityIds.isEmpty()) {
            logger.info("hiIdentityIds value is null");
            return;
        }

        // The owner is resolved from the task and the acting user; the check below lets only that
        // owner continue.
        Long ownerId = TaskDelegateUtil.getDelegateTaskOwnerId(taskId, currentUserId);

        logger.info(String.format("ownerId value is %s", ownerId));
        // 判断是否存在委托的待办
        QFilter isExistParticipantForDelegate1 = new QFilter("taskid", "=", taskId);
        // The three filters are combined in one query for rows on this task, owned by the acting
        // user, with a delegate id set; their user ids later scope the transfer-log delete.
        QFilter isExistParticipantForDelegate2 = new QFilter("ownerid", "=", currentUserId);
        QFilter isExistParticipantForDelegate3 = new QFilter("delegateid", "is not null", null);
        QFilter[] isExistParticipantForDelegates = {isExistParticipantForDelegate1, isExistParticipantForDelegate2, isExistParticipantForDelegate3};
        List<IdentityLinkEntity> delegatesParticipants = commandContext.getIdentityLinkEntityManager().findByQueryFilters(isExistParticipantForDelegates);

        // Either condition ends the command with nothing changed, and a null owner also returns
        // here; past this point currentUserId equals ownerId.
        if (!currentUserId.equals(ownerId) || delegatesParticipants.isEmpty()) {
            return;
        }


        logger.info("Real recovery");
        //2.查找任务的当前参与人
        IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
        // Current links are loaded once, and every later step works from this one list.
        List<IdentityLinkEntity> participants = identityLinkManager.findIdentityLinksByTaskId(taskId, identityLinkManager.getSelectFields());

        //3.查找所有委托人
        List<Long> delegateUserIds = new ArrayList<>(participants.size());
        List<IdentityLinkEntity> trustees = new ArrayList<>(participants.size());
        List<Long> trusteeIds = new ArrayList<>(participants.size());


        // Trustees are this owner's participant rows that carry a delegate id, and delegateUserIds
        // gathers everyone whose to-do is removed at the end. Example: owner A delegated to B and
        // C is coordinating; B's row has ownerId A and delegateId above zero, so trustees = [B],
        // and after the coordinator loop delegateUserIds = [B, C].
        for (IdentityLinkEntity participant : participants) {
            //找委托人列表
            if (ownerId.equals(participant.getOwnerId()) && "participant".equals(participant.getType())) {
                if (participant.getDelegateId() > 0) {
                    trustees.add(participant);
                    trusteeIds.add(participant.getUserId());
                    delegateUserIds.add(participant.getUserId());
                }
            }
        }


        //4.查找协作人列表
        List<IdentityLinkEntity> coordinates = new ArrayList<>(participants.size());
        List<Long> coordinateIds = new ArrayList<>(participants.size());
        List<String> coordinateIdStrList = new ArrayList<>(participants.size());
        // Coordinator rows are taken whatever their owner, so every current coordinator on the
        // task is withdrawn.
        for (IdentityLinkEntity participant : participants) {
            if ("coordinate".equals(participant.getType())) {
                coordinates.add(participant);
                coordinateIds.add(participant.getUserId());
                delegateUserIds.add(participant.getUserId());
                coordinateIdStrList.add(String.valueOf(participant.getUserId()));
            }
        }


        //4.1查找已处理过的历史协作人
        List<Long> processedCoordinateIds = new ArrayList<>(hiIdentitys.size());
        // Historic coordinators not among the current ones count as already processed; only their
        // coordinator comments are deleted below, while current coordinators have their identity
        // links removed instead.
        for (HistoricIdentityLinkEntity hiIdentity : hiIdentitys) {
            if ("coordinate".equals(hiIdentity.getType()) && !coordinateIds.contains(hiIdentity.getUserId())) {
                delegateUserIds.add(hiIdentity.getUserId());
                coordinateIdStrList.add(String.valueOf(hiIdentity.getUserId()));
                processedCoordinateIds.add(hiIdentity.getUserId());
            }
        }



        //5.删除历史协作人的协作意见
        QFilter commentQFilter1 = new QFilter("taskid", "=", taskId);
        QFilter commentQFilter2 = new QFilter("userid", "in", processedCoordinateIds);
        QFilter commentQFilter3 = new QFilter("type", "=", "coordinate");
        QFilter[] commentQFilters = {commentQFilter1, commentQFilter2,commentQFilter3};
        // Deletes the coordinator-type comments that the processed coordinators left on this task.
        commandContext.getCommentEntityManager().deleteByFilters(commentQFilters);



        //6.删除委托人和协作人的参与人记录
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        List<IdentityLinkEntity> delegateIdentitys = new ArrayList<>(trustees.size() + coordinates.size());
        delegateIdentitys.addAll(trustees);
        delegateIdentitys.addAll(coordinates);
        // Each trustee and current coordinator link is deleted in storage and dropped from the
        // task's loaded list, so the in-memory task matches storage. Its per-user delegate rule
        // relation is also removed.
        for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
            // 删除代理人(存量待办）
            identityLinkManager.deleteIdentityLink(delegateIdentity, true);
            // 删除相关联的任务的代理人
            task.getIdentityLinks().remove(delegateIdentity);

            // 删除该任务的规则id
            logger.info( String.format("taskId is %s;userid is %s;", taskId, delegateIdentity.getUserId()));
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, delegateIdentity.getUserId(),
                    "delegate");
        }
        // Skipped for the "autoTransfer" scene; in every other case the parent task's member name
        // variables are rebuilt without the trustees.
        if (!"autoTransfer".equals(scene)) {
            // 重置云之家成员变量
            updateYzjTaskMemberInfoVariables(task, task.getIdentityLinks(), trusteeIds, commandContext);
        }
        logger.info("delete delegate flag over ");

        // 添加系统日志
        if (coordinateIdStrList != null && !coordinateIdStrList.isEmpty()) {
            // Logged only when coordinators were cleared, and lists both current and processed
            // coordinator ids.
            WfUtils.addLog(
                    "wf_participant",
                    ResManager.loadKDString("撤回协办请求", "TaskCoordinateRequestWithdrawCmd_0",
                            "bos-wf-engine"),
                    String.format(
                            ResManager.loadKDString("收回taskId为%1$s委托任务时，清除协办人id为 %2$s的协办", "ResumeDelegateTasksCmd_0",
                                    "bos-wf-engine"),
                            taskId, String.join(",", coordinateIdStrList)));
        }



        //7.清理后加签
        if (!task.isBizTask()) {
            // Business tasks skip this step; for other tasks the after-addsign entries on this
            // process instance are cleared for the trustee ids.
            DynProcessProcessorHelper.clearAddsignAfterByTaskIdAndOwerId(task.getProcessInstanceId(), taskId, trusteeIds,
                    commandContext);
            // 添加系统日志
            WfUtils.addLog("wf_dynamicresource",
                    ResManager.loadKDString("清除后加签", "ResumeDelegateTasksCmd_1", "bos-wf-engine"),
                    String.format(ResManager.loadKDString("清除taskId为%1$s的后加签", "ResumeDelegateTasksCmd_2",
                                    "bos-wf-engine"),
                            taskId));
        }


        //8.删除转交记录
        List<Long> delegatesParticipantIds = new ArrayList<>(10);
        // These are the user ids of the delegated rows found by the earlier gate query.
        for (IdentityLinkEntity delegatesParticipant : delegatesParticipants) {
            delegatesParticipantIds.add(delegatesParticipant.getUserId());
        }
        //查相关的转交任务
        QFilter taskHandleLogQFilter1 = new QFilter("taskId", "=", taskId);
        QFilter taskHandleLogQFilter2 = new QFilter("ownerId", "!=", ownerId);
        QFilter taskHandleLogQFilter4 = new QFilter("assigneeid", "in", delegatesParticipantIds);
        QFilter taskHandleLogQFilter3 = new QFilter("type", "=", "transfer");
        QFilter[] taskHandleLogQFilters = {taskHandleLogQFilter1, taskHandleLogQFilter2, taskHandleLogQFilter4, taskHandleLogQFilter3};
        // Removes transfer handle logs on this task whose assignee is one of those delegated users
        // and whose owner is anyone other than the task owner.
        commandContext.getTaskHandleLogEntityManager().deleteByFilters(taskHandleLogQFilters);








        //9.查找删除所有委托的待办的规则
        QFilter ruleTaskQFilter1 = new QFilter("taskid", "=", taskId);
        QFilter ruleTaskQFilter2 = new QFilter("ruletype", "=", "delegate");
        QFilter ruleTaskQFilter3 = new QFilter("userid", "not in", trusteeIds);
        QFilter[] ruleTaskQFilters = {ruleTaskQFilter1, ruleTaskQFilter2, ruleTaskQFilter3};
        // Trustee relations were already deleted one by one above; this sweeps any remaining
        // delegate relations on the task for other users.
        commandContext.getRuleTaskRelationEntityManager().deleteByFilters(ruleTaskQFilters);

        //10.恢复所有者参与人的委托标志
        for (IdentityLinkEntity participant : participants) {
            //找所有者本人的参与人记录
            if (ownerId.equals(participant.getUserId()) && "participant".equals(participant.getType())) {
                // Only the owner's own row, whose delegate id is zero, is restored: its trust name
                // is cleared and display is turned back on.
                if (participant.getDelegateId() == 0) {
                    participant.setTrustName(null);
                    participant.setTrustNameFormat(null);
                    participant.setDisplay(Boolean.TRUE); //恢复显示
                    boolean deleted = participant.isDeleted();
                    // The normal save is used only when the scene is not task completion and the
                    // row is not marked deleted; otherwise update is called with false.
                    if (!DeleteReason.TASK_COMPLETE.equals(scene) && !deleted) {
                        identityLinkManager.update(participant);
                    } else {
                        identityLinkManager.update(participant, false);
                    }

                    // The historic row shares the runtime row's id, so its trust name is cleared
                    // as well; a missing historic row is skipped.
                    HistoricIdentityLinkEntity hiIdentity = hiIdentityLinkManager.findById(participant.getId());
                    if (null != hiIdentity) {
                        hiIdentity.setTrustName(null);
                        hiIdentity.setTrustNameFormat(null);
                        hiIdentityLinkManager.update(hiIdentity);
                    }
                }
            }
        }
        // Listeners run after all data changes and receive the deleted trustee and coordinator
        // links.
        TaskDelegateUtil.dispatchTaskDelegateResumeListener(task, delegateIdentitys, scene, params);
        // 删除委托人、协办人的待办消息
        if (!delegateUserIds.isEmpty()) {
            // Skipped when the list is empty; otherwise removes the to-dos of trustees, current
            // coordinators and processed coordinators.
            commandContext.getMessageService().deleteToDo(taskId, delegateUserIds, false, true);
        }
    }

    /**
     * Rebuilds the parent task's team member names once trustees leave: the names and name formats
     * of every link under the parent, minus trustee users, are merged and stored as JSON in two
     * local variables of the parent. A task without a parent id is left unchanged.
     */
    private void updateYzjTaskMemberInfoVariables(TaskEntity task, List<IdentityLinkEntity> participants, List<Long> trusteeIds,CommandContext commandContext) {
        if(WfUtils.isEmpty(task.getParentTaskId())) {
            return;
        }
        TaskEntity parentTask = task.getParentTaskInstance();
        List<IdentityLinkEntity> identityLinkEntitysForParent = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByParentTaskId(task.getParentTaskId());
        // Filtering is by user id, so every link of a trustee user under the parent is dropped,
        // not only the deleted row.
        List<IdentityLinkEntity> remainingIdentityLinkEntitys =  identityLinkEntitysForParent.stream()
                .filter(s->!trusteeIds.contains(s.getUserId()))
                .collect(Collectors.toList());
        List<ILocaleString> names = new ArrayList<>(remainingIdentityLinkEntitys.size());
        List<ILocaleString> nameFormates = new ArrayList<>(remainingIdentityLinkEntitys.size());
        for(IdentityLinkEntity remainingIdentityLinkEntity : remainingIdentityLinkEntitys) {
            names.add(remainingIdentityLinkEntity.getUserName());
            nameFormates.add(remainingIdentityLinkEntity.getUserNameFormatter());
        }

        ILocaleString teamMerberNames = WfMultiLangUtils.getFormatMergeValue(names);
        ILocaleString teamMemberNamesFormat = WfMultiLangUtils.getFormatMergeValue(nameFormates);
        parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
        parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMemberNamesFormat));
    }
}
