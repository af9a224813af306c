/*
 * Withdraws a coordinate task that its owner had transferred, undoing the transfer chain from that
 * owner onward. execute runs withdrawTansfer and turns any exception into a WFTaskException
 * carrying the localized failure message. withdrawTansfer writes an operation log, deletes the
 * owner's transfer handle log and every later one, and takes the last record's assignee as the
 * current transferee. If the requesting user is already a coordinator, the transferee's links are
 * simply removed. Otherwise, the transferee's runtime and historic links are handed back to the
 * owner with the owner's saved opinion and subject. Both paths delete the transferee's rule
 * relation and to-do and fire a task coordinate event.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 撤回转交的协办任务
 */
public class WithdrawTansferCoordinateTaskCmd implements Command<Void> {

    private Long taskId;

    /**
     * The user whose transfer is withdrawn: it locates the first record to delete, becomes the
     * reassigned link's user, and is the coordinate user in the dispatched event.
     */
    private Long ownerId;

    /**
     * @param taskId 任务id
     * @param ownerId 撤回人id
     */
    public WithdrawTansferCoordinateTaskCmd(Long taskId, Long ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        try {
            // Every exception, checked or not, is rewrapped, keeping the original as cause and its
            // message as detail.
            withdrawTansfer(commandContext, taskId, ownerId);
        } catch (Exception e) {
            ErrorCode errorCode = new ErrorCode("bos.wf.WithdrawTansferCoordinateTaskCmd", String
                    // %s撤回失败。
                    .format(ResManager.loadKDString("%s撤回失败。", "WithdrawTansferCoordinateTaskCmd_0", "bos-wf-engine"),
                            WfConfigurationUtil.getTransferName()));
            throw new WFTaskException(e, errorCode, e.getMessage());
        }
        return null;
    }

    private void withdrawTansfer(CommandContext commandContext, Long taskId, Long ownerId) {
        // 记录撤回操作日志
        saveOperationLog(commandContext, taskId);
        Long transferId = null;
        List<Long> deleteTaskHandleLogIds = new ArrayList<Long>();
        Boolean isFindRecord = Boolean.FALSE;
        List<TaskHandleLogEntity> entities =
                commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId,
                        "transfer");
        int entitiesSize = entities.size();
        if (0 != entitiesSize) {
            // List order is treated as transfer order: the first record owned by ownerId and all
            // after it are marked for deletion. Example: with records A→B and B→C, a withdrawal by
            // A removes both, a withdrawal by B removes only B→C, and transferId is C either way.
            for (TaskHandleLogEntity entity : entities) {
                if (!isFindRecord && ownerId.equals(entity.getOwnerId())) {
                    isFindRecord = Boolean.TRUE;
                }
                if (isFindRecord) {
                    deleteTaskHandleLogIds.add(entity.getId());
                }
            }
            // The last record's assignee is taken whether or not a match was found; with no
            // records, transferId stays null and nothing is deleted.
            transferId =entities.get(entitiesSize-1).getAssigneeid();
        }

        //删除指定的转交记录（包括撤回人转出的以及后续转交的）
        commandContext.getTaskHandleLogEntityManager().deleteEntitiesByTaskHandleLogIds(deleteTaskHandleLogIds);

        String participantType = "coordinate";
        //当前的撤回人是否为协助人，如果是说明转交人又被选为协助，已有协助人记录，不需要新建，如果不是则需重新初始化协助人。
        boolean isCoordinator =
                CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "coordinate");
        // In this branch the user already has a coordinate link, so the transferee's links are
        // deleted rather than reassigned.
        if (isCoordinator) {
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
            //根据taskId和transferId和协助类型查询identityLinkEntity
            List<IdentityLinkEntity> identityLinkEntitys =
                    identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
            // Only the first matching link is deleted, here and for the historic link below.
            if (identityLinkEntitys != null && !identityLinkEntitys.isEmpty()) {
                //删除identityLinkEntitys
                identityLinkEntityManager.delete(identityLinkEntitys.get(0));
            }
            HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                    commandContext.getHistoricIdentityLinkEntityManager();
            List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager
                    .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
            if(entity!=null && !entity.isEmpty()) {
                historicIdentityLinkEntityManager.delete(entity.get(0));
            }
            //删除RuleTaskRelationEntity数据
            commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId,
                    "coordinate", String.valueOf(transferId));
            dispatchTaskCoordinateListener(commandContext.getTaskEntityManager().findById(taskId), transferId);
            // 删除转交人待办
            List<Long> transferUserIds = new ArrayList<>();
            transferUserIds.add(transferId);
            commandContext.getMessageService().deleteToDo(taskId, transferUserIds);
            // Returning here skips the to-do count increase and the owner's new to-do that end the
            // other path.
            return;
        }
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> ownerEntity = historicIdentityLinkEntityManager
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, participantType);

        // The opinion and subject saved on the owner's historic coordinate link are carried back
        // onto the reassigned links.
        ILocaleString transferOpinion = ownerEntity.get(0).getTransferOpinion();
        ILocaleString currenSubject = ownerEntity.get(0).getCurrenSubject();

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        //根据taskId和transferId和协助类型查询identityLinkEntity
        List<IdentityLinkEntity> identityLinkEntitys =
                identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
        // The transferee's existing link is reused by switching its user to ownerId, rather than
        // being deleted and recreated.
        IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
        identityLinkEntity.setTransferOpinion(transferOpinion);
        identityLinkEntity.setUserId(ownerId);
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        ArrayList<Long> formatUserIds = new ArrayList<>();
        formatUserIds.add(ownerId);
        // The formatted display name is built for the owner alone, in the context of this task.
        ILocaleString userNameFormatValue = ParticipantHelper.getUserNameFormatValue(taskEntity, formatUserIds);
        identityLinkEntity.setUserNameFormatter(userNameFormatValue);
        identityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        identityLinkEntity.setCurrentSubject(currenSubject);
        //更新identityLinkEntitys
        identityLinkEntityManager.update(identityLinkEntity);

        List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager
                .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
        // The historic link mirrors the runtime change: user, name, opinion and subject move to
        // the owner.
        HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
        historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
        historicIdentityLinkEntity.setUserId(ownerId);
        historicIdentityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        historicIdentityLinkEntity.setCurrenSubject(currenSubject);
        //更新
        historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

        //删除RuleTaskRelationEntity数据
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId,
                "coordinate", String.valueOf(transferId));

        // 撤回后触发任务侦听器，事件类型为TASK_COORDINATE，场景为TASKCOORDINATETRANFERWITHDRAW
        dispatchTaskCoordinateListener(taskEntity,transferId);
        // 累计待办总数（撤回=加+ 1）
        commandContext.getTaskHelper().gatherAsyncCompensationData(taskEntity, QuantitySummary.PLUS);

        // 删除转交人待办
        List<Long> userIds = new ArrayList<>();
        userIds.add(transferId);
        // The transferee's to-do is removed before the owner's coordinate to-do is created; the
        // same list is then cleared and reused for the owner.
        commandContext.getMessageService().deleteToDo(taskId, userIds);

        // 为撤回人生成协助待办
        userIds.clear();
        userIds.add(ownerId);
        // The subject is converted with WfMultiLangUtils.changeILocaleStringToLocaleString for the
        // new to-do.
        commandContext.getMessageService().createCoordinateToDo(taskId, userIds, WfMultiLangUtils.changeILocaleStringToLocaleString(currenSubject));

    }

    /**
     * Sends nothing unless the dispatcher is enabled; the event names the ownerId field as
     * coordinate user and transferId as transfer user, under the TASKCOORDINATETRANFERWITHDRAW
     * scene.
     */
    private void dispatchTaskCoordinateListener(TaskEntity taskEntity,Long transferId) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            List<Long> coordinateTransferIds = new ArrayList<Long>();
            coordinateTransferIds.add(transferId);

            List<Long> coordinateUserIds = new ArrayList<Long>();
            coordinateUserIds.add(ownerId);

            eventDispatcher.dispatchEvent(
                    ActivitiEventBuilder.createCoordinateTransferTaskEvent(ActivitiEventType.TASK_COORDINATE,
                            taskEntity, coordinateUserIds, coordinateTransferIds, null, TaskCoordinateScene.TASKCOORDINATETRANFERWITHDRAW));
        }
    }

    /**
     * Builds a withdraw log stamped with the engine clock's time; its owner is the current request
     * user, whose id must parse as a long.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        // 撤回转交的协办任务
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回转交的协办任务",
                "WithdrawTansferCoordinateTaskCmd_1", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
