/*
 * Reverses the acting user's coordinate handling on a task, keyed throughout on the same taskId
 * and currentUserId pair. It logs the cancel, then deletes that user's coordinate comments,
 * attachments and history participant rows. It rebuilds both the live participant link and the
 * history row from coordinate history links read just before the delete. It then fires a
 * coordinate event, messages the users who owned those links, recreates the user's coordinate
 * to-do, and optionally triggers a business event.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;

@Deprecated
public class TaskCoordinateWithdrawCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskId;
    private Long currentUserId;
    /**
     * Field-name constants shared by the query filters and by the rows built in
     * withdrawParticipant.
     */
    private static final String TASKIDFIELD = "taskid";
    private static final String USERID = "userid";
    private static final String ISPUBLIC = "ispublic";

    public TaskCoordinateWithdrawCmd(Long taskId) {
        this.currentUserId = Long.valueOf(RequestContext.get().getUserId());
        this.taskId = taskId;
    }

    /**
     * The value read from the request context is immediately replaced by userId, so this form acts
     * for the given user, though the context is still read first.
     */
    public TaskCoordinateWithdrawCmd(Long taskId, Long userId) {
        this.currentUserId = Long.valueOf(RequestContext.get().getUserId());
        this.taskId = taskId;
        this.currentUserId = userId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The task is loaded once and reused for the listener event, the text message and the
        // business event.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(this.taskId);
        // The log is written before any data changes, so it is recorded whether or not any history
        // links exist.
        saveOperationLog(commandContext, this.taskId);
        // This must run before dealWithMobInfo, which reads the history link again for the subject
        // and owners. deleteData removes only the wf_hiparticipant rows, and this method then
        // re-saves a copy of each.
        withdrawParticipant(commandContext);
        dispatchTaskCoordinateListener(taskEntity);
        dealWithMobInfo(commandContext, taskEntity);
        Map<String, Object> eventMap = new HashMap();
        // This event carries no coordinate user list; the acting user appears only as ownerId.
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            eventMap.put("busKey", taskEntity.getBusinessKey());
            eventMap.put("billNo", taskEntity.getBillNo());
            eventMap.put("entityNum", taskEntity.getEntityNumber());
            eventMap.put("ownerId", this.currentUserId);
            eventMap.put("taskId", this.taskId);
            (new EventTriggerCmd(TaskEventTypeEnum.COORNARTE_TASK_REPLY_WITHDRAW_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))).execute(commandContext);
        }
        return ResManager.loadKDString("撤回成功。", "TaskCoordinateWithdrawCmd_6", "bos-wf-engine", new Object[0]);
    }

    /**
     * Dispatches a TASK_COORDINATE event with the withdraw scene and a one-element user list
     * holding the acting user, but only when the engine's dispatcher is enabled.
     */
    private void dispatchTaskCoordinateListener(TaskEntity taskEntity) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            List<Long> coordinateUserIds = new ArrayList();
            coordinateUserIds.add(this.currentUserId);
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(ActivitiEventType.TASK_COORDINATE, taskEntity, null, coordinateUserIds, null, TaskCoordinateScene.TASKCOORDINATEWITHDRAW));
        }

    }

    /**
     * Deletes the coordinator's comments, attachments and history participant rows for this task.
     * Attachments are matched by task, user and type, so only coordinate attachments are removed.
     */
    private void deleteData() {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter(TASKIDFIELD, "=", this.taskId);
        QFilter q3 = new QFilter(USERID, "=", this.currentUserId);
        CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
        // All three deletes share the task, user and coordinate-type filters, and the command
        // context is taken from Context rather than passed in.
        commentEntityManager.deleteByFilters(new QFilter[]{q2, q1, q3});
        DeleteServiceHelper.delete("wf_hiattachment", new QFilter[]{q2, q1, q3});
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[]{q1, q2, q3});
    }

    private void withdrawParticipant(CommandContext commandContext) {
        // Only the ispublic field of the user's coordinate history comment is loaded, because it
        // is the one participant field not taken from the history link.
        DynamicObject hicomment = this.getHicomment(this.taskId, this.currentUserId);
        List<HistoricIdentityLinkEntity> hiEntities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(this.taskId, this.currentUserId, "coordinate");
        // Every history link is restored. Its fields are copied both into a new live
        // participant row and into a fresh wf_hiparticipant row, because deleteData has just
        // removed the old ones.
        if (null != hiEntities && !hiEntities.isEmpty()) {
            // The history links are already held in memory, so deleting their rows here does not
            // lose the values copied below; when no link exists, nothing is deleted.
            this.deleteData();
            for (HistoricIdentityLinkEntity hiEntity : hiEntities) {
            // The live row is built as a generic wf_participant object, converted by the identity
            // link manager's create and then inserted.
            DynamicObject participant = BusinessDataServiceHelper.newDynamicObject("wf_participant");
            participant.set("type", hiEntity.getType());
            participant.set(USERID, hiEntity.getUserId());
            participant.set(TASKIDFIELD, hiEntity.getTaskId());
            participant.set("processinstanceid", hiEntity.getProcessInstanceId());
            participant.set("processdefid", hiEntity.getProcessDefId());
            participant.set("ownerid", hiEntity.getOwnerId());
            participant.set("transferopinion", hiEntity.getTransferOpinion());
            participant.set("createdate", hiEntity.getCreateDate());
            participant.set("modifydate", hiEntity.getModifyDate());
            participant.set("parenttaskid", hiEntity.getParenttaskid());
            participant.set("priority", hiEntity.getPriority_2());
            participant.set("username", hiEntity.getUserName());
            participant.set("usernameformatter", hiEntity.getUserNameFormatter());
            // Every restored link gets the same ispublic value, taken from the single comment row
            // loaded above.
            participant.set(ISPUBLIC, hicomment.get(ISPUBLIC));
            participant.set("compositetaskid", hiEntity.getCompositeTaskId());
            participant.set("currentsubject", hiEntity.getCurrenSubject());
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
            IdentityLinkEntity identityLinkEntity = identityLinkEntityManager.create(participant);
            identityLinkEntityManager.insert(identityLinkEntity);
            // The history copy includes subscribesign but not ispublic, while the live row
            // includes ispublic but not subscribesign.
            DynamicObject hiParticipant = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
            hiParticipant.set("type", hiEntity.getType());
            hiParticipant.set(USERID, hiEntity.getUserId());
            hiParticipant.set(TASKIDFIELD, hiEntity.getTaskId());
            hiParticipant.set("parenttaskid", hiEntity.getParenttaskid());
            hiParticipant.set("processinstanceid", hiEntity.getProcessInstanceId());
            hiParticipant.set("processdefid", hiEntity.getProcessDefId());
            hiParticipant.set("ownerid", hiEntity.getOwnerId());
            hiParticipant.set("transferopinion", hiEntity.getTransferOpinion());
            hiParticipant.set("createdate", hiEntity.getCreateDate());
            hiParticipant.set("modifydate", hiEntity.getModifyDate());
            hiParticipant.set("subscribesign", hiEntity.getSubscribesign());
            hiParticipant.set("priority", hiEntity.getPriority_2());
            hiParticipant.set("username", hiEntity.getUserName());
            hiParticipant.set("usernameformatter", hiEntity.getUserNameFormatter());
            hiParticipant.set("compositetaskid", hiEntity.getCompositeTaskId());
            hiParticipant.set("currentsubject", hiEntity.getCurrenSubject());
            // Each history copy is saved on its own, with one save call per link.
            SaveServiceHelper.save(new DynamicObject[]{hiParticipant});
            }
            // Only one rule-task relation is inserted, using the first link's user and subject,
            // however many links were restored.
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, this.taskId, hiEntities.get(0).getUserId(), "coordinate", hiEntities.get(0).getCurrenSubject());
        }

    }

    /**
     * Returns at most a single row matching task, user and coordinate type, carrying only
     * ispublic.
     */
    private DynamicObject getHicomment(Long taskId, Long userId) {
        QFilter q1 = new QFilter(TASKIDFIELD, "=", taskId);
        QFilter q2 = new QFilter(USERID, "=", userId);
        QFilter q3 = new QFilter("type", "=", "coordinate");
        return BusinessDataServiceHelper.loadSingle("wf_hicomment", ISPUBLIC, new QFilter[]{q1, q3, q2});
    }

    private void dealWithMobInfo(CommandContext commandContext, TaskEntity taskEntity) {
        // Runs after withdrawParticipant, so it reads the re-saved history rows. Only the first
        // link's subject is used, and an empty LocaleString is kept when there are none.
        List<HistoricIdentityLinkEntity> hiEntities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(this.taskId, this.currentUserId, "coordinate");
        LocaleString coordinateSubject = new LocaleString();
        if (hiEntities != null && !hiEntities.isEmpty()) {
            ILocaleString currenSubject = hiEntities.get(0).getCurrenSubject();
            coordinateSubject = WfMultiLangUtils.changeILocaleStringToLocaleString(currenSubject);
        }

        this.sendTextMessage(commandContext, taskEntity.getBillNo(), taskEntity.getProcessInstanceId(), taskEntity.getTaskDefinitionKey(), coordinateSubject);
        this.createToDo(commandContext, coordinateSubject);
    }

    private void sendTextMessage(CommandContext commandContext, String billNo, Long proInstId, String actId, LocaleString coordinateSubject) {
        List<Long> ownerIds = this.getOwnerIds(commandContext);
        // The message goes to the owners of the coordinate history links; when there are no
        // owners, nothing is sent.
        if (!ownerIds.isEmpty()) {
            Object userName = UserServiceHelper.getUserInfoByID(this.currentUserId.longValue()).get("name");
            ILocaleString localeValue = WfUtils.getPromptWordLocaleString("您请求%1$s的单据：%2$s，已被%3$s撤回%4$s。", "TaskCoordinateWithdrawCmd_4", "bos-wf-engine");
            MessageContext ctx = MessageServiceUtil.buildMessageContext(this.taskId);
            MessageInfo info = MessageServiceUtil.buildMessageInfo(proInstId, actId);
            // The four placeholders are filled in order with the configured coordinate name, the
            // bill number, the acting user's name and the coordinate name again.
            info.setMessageContent(WfMultiLangUtils.getMultiLangValue(localeValue, WfConfigurationUtil.getCoordinateNameFromConfig(), new LocaleString(billNo), new LocaleString((String) userName), WfConfigurationUtil.getCoordinateNameFromConfig()));
            info.setUserIds(ownerIds);
            // The subject is attached as JSON under parsesubject only when it is not empty.
            if (WfUtils.isNotEmpty(coordinateSubject)) {
                info.putParam("parsesubject", SerializationUtils.toJsonString(coordinateSubject));
            }

            commandContext.getMessageService().sendMessage(ctx, info);
        }

    }

    /**
     * Collects the owner id of each coordinate history link for the task and acting user; ids are
     * not de-duplicated, so two links with the same owner give that id twice.
     */
    private List<Long> getOwnerIds(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<Long>();
        List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(this.taskId, this.currentUserId, "coordinate");
        if (null != entities && !entities.isEmpty()) {
            for (HistoricIdentityLinkEntity entity : entities) {
                userIds.add(entity.getOwnerId());
            }
        }

        return userIds;
    }

    /**
     * Recreates a coordinate to-do for the acting user only, with the subject resolved in
     * dealWithMobInfo.
     */
    private void createToDo(CommandContext commandContext, LocaleString coordinateSubject) {
        List<Long> userIds = new ArrayList();
        userIds.add(this.currentUserId);
        commandContext.getMessageService().createCoordinateToDo(this.taskId, userIds, coordinateSubject);
    }

    /**
     * Uses the same log type as the request withdrawal, but sets no assignee fields, and the note
     * uses its own prompt word.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType(OperationLogEntityConstants.TYPE_COORDINATECANCEL);
        operationLog.setOwnerId(this.currentUserId);
        operationLog.setOwner(WfUtils.findUserName(this.currentUserId));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回协办", "TaskCoordinateWithdrawCmd_7", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
