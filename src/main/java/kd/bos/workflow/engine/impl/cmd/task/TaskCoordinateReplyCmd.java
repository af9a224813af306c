/*
 * Records a coordinator's reply on a workflow task they were invited to help with, as one engine
 * command. execute checks that the caller has a coordinate participant row for the task, then
 * loads the runtime task. saveData replaces this user's earlier reply records, turns each
 * coordinate identity link into a comment with its attachments, and closes the historic
 * participant rows. dealWithMobInfo then messages the inviters and clears the coordinator's to-do,
 * and after-reply listeners and an optional BEC event follow. The user, timestamp, user name,
 * opinion, attachments and signature are all captured in the constructor and shared by every step,
 * so one instance stands for one reply.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

import org.apache.commons.lang.StringUtils;

public class TaskCoordinateReplyCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the task being replied on; it is part of every filter and lookup, including the
     * wf_task cache load used for messaging.
     */
    private Long taskId;

    /**
     * The coordinator whose reply this is; every participant, comment, attachment and to-do filter
     * uses it.
     */
    private Long userId;

    /**
     * Transient, so it is null after Java deserialization; otherwise it becomes each comment's
     * message, the listener "opinion" parameter and a BEC payload field.
     */
    private transient ILocaleString taskCoordinateOpinion;

    private transient String signature;

    /**
     * Only the name and urlId of each entry are read; they are copied into fresh attachment rows,
     * one set per comment.
     */
    private List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos;

    /**
     * Captured once at construction, so comment time, historic end time and duration all measure
     * to that instant rather than to when execute runs.
     */
    private Date currentDate;

    /**
     * Written as the comment assignee and used in the reply message text; an empty or null name
     * leaves the assignee unset.
     */
    private transient ILocaleString userName;

    /**
     * Alternative attachment payload handed to TaskHelper.addHiAttachment; it is used only when
     * the attachment list is null or empty.
     */
    private transient Map<String, Object> attch;

    /**
     * Stays null unless one of the rich-text constructors is used; it is copied into comments only
     * when non-empty.
     */
    private String richTextMessage = null;

    private static final String ZH_CN = Locale.SIMPLIFIED_CHINESE.toString();

    private static final String ZH_TW = Locale.TRADITIONAL_CHINESE.toString();

    private static final String EN_US = Locale.US.toString();

    /**
     * True for every constructor that takes no signature argument; in execute it makes a null
     * signature fall back to the configured default.
     */
    private final boolean isApi;

    /**
     * List-based attachments with no signature argument, so isApi is true and execute may fill in
     * a default signature.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion,
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.taskCoordinateAttachmentInfos = taskCoordinateAttachmentInfos;
        this.isApi = Boolean.TRUE;
    }

    /**
     * Same as the list form but with an explicit signature; isApi is false, so a null signature
     * stays null and comments get none.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion,
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos, String signature) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.taskCoordinateAttachmentInfos = taskCoordinateAttachmentInfos;
        this.signature = signature;
        this.isApi = Boolean.FALSE;
    }

    /**
     * Map-based attachments with no signature; isApi is true.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.isApi = Boolean.TRUE;
    }

    /**
     * Map-based attachments with an explicit signature; isApi is false.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch,
        String signature) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.signature = signature;
        this.isApi = Boolean.FALSE;
    }

    /**
     * Lets a caller reply for another user: the participant check, comments, attachments and to-do
     * removal all use the passed userId, while the displayed name comes from the operator.
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch,
        Long userId) {
        // 用户id为传入的用户，姓名仍取当前操作人
        this.userId = userId;
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(Long.valueOf(RequestContext.get().getUserId()));
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.isApi = Boolean.TRUE;
    }

    /**
     * 任务协办回复,带意见富文本的构造函数
     *
     * @param taskId
     * @param taskCoordinateOpinion
     * @param richTextMessage
     * @param attch
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
        Map<String, Object> attch) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        // isApi stays true in this form, so a default signature can still be applied in execute.
        this.richTextMessage = richTextMessage;
        this.isApi = Boolean.TRUE;
    }

    /**
     * 任务协办回复,带意见富文本的构造函数
     *
     * @param taskId
     * @param taskCoordinateOpinion
     * @param richTextMessage
     * @param attch
     * @param signature
     */
    public TaskCoordinateReplyCmd(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
        Map<String, Object> attch, String signature) {
        // 协办回复的时候，用户id为当前操作人
        this.userId = Long.valueOf(RequestContext.get().getUserId());
        this.currentDate = WfUtils.now();
        this.userName = WfUtils.findUserName(userId);
        this.taskId = taskId;
        this.taskCoordinateOpinion = taskCoordinateOpinion;
        this.attch = attch;
        this.richTextMessage = richTextMessage;
        this.signature = signature;
        this.isApi = Boolean.FALSE;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // 校验当前人是否为该任务的协办人
        QFilter qFilterType = new QFilter("type", "=", "coordinate");
        QFilter qFilterTaskId = new QFilter("taskid", "=", taskId);
        QFilter qFilterUserId = new QFilter("userid", "=", userId);
        // All three filters must match the same wf_participant row; without it a KDException is
        // thrown before anything is read or written.
        boolean isExist =
            QueryServiceHelper.exists("wf_participant", new QFilter[] {qFilterType,
                qFilterTaskId, qFilterUserId});

        if (!isExist) {
            throw new KDException(new ErrorCode("wf_task_coordinatereply", TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY
                .getDesc()));
        }

        // If the runtime task is gone, nothing further happens and the command returns normally
        // after the participant check.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (taskEntity != null) {
            // The default signature lookup may still yield nothing;
            // saveHiCommentAndDeleteParticipant then writes comments without a signature.
            if (isApi && WfUtils.isNullObject(signature)) {
                signature = SignatureUtils.getDefaultSignatureIfAllow(taskEntity, userId);
            }
            // Records are written before messaging and listeners run.
            this.saveData(commandContext, taskEntity);

            this.dealWithMobInfo(commandContext, taskEntity);

            // 触发协办回复插件
            Map<String, Object> param = new HashMap<>();
            // Listeners registered for "afterCoordReply" receive only the opinion, under the key
            // "opinion".
            param.put("opinion", this.taskCoordinateOpinion);
            commandContext
                .getProcessEngineConfiguration()
                .getListenerNotificationHelper()
                .executeAfterTaskListeners(taskEntity, "afterCoordReply", param);

            // BEC 事件发送
            Map<String, Object> eventMap = new HashMap<>();
            // Compensation data is gathered for every reply, even when the BEC dispatcher is
            // disabled and no event is sent.
            commandContext.getTaskHelper().gatherAsyncCompensationData(taskEntity);
            if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                eventMap.put("busKey", taskEntity.getBusinessKey());
                eventMap.put("billNo", taskEntity.getBillNo());
                eventMap.put("entityNum", taskEntity.getEntityNumber());
                eventMap.put("taskCoordinateOpinion", this.taskCoordinateOpinion);
                eventMap.put("userId", this.userId);
                eventMap.put("taskId", this.taskId);
                // The payload is sent as a JSON string holding the business key, bill number,
                // entity number, opinion, user id and task id.
                EventTriggerCmd eventTriggerCmd =
                    new EventTriggerCmd(TaskEventTypeEnum.TASK_COORNATE_REPLY_EVENT.getCode(),
                        SerializationUtils.toJsonString(eventMap));
                eventTriggerCmd.execute(commandContext);
            }
        }
        return null;
    }

    private void saveData(CommandContext commandContext, TaskEntity taskEntity) {
        // 移除上一条协办回复记录，保证协办回复只有一条数据
        deleteLastCoordinateRecored(commandContext);
        // This also deletes the runtime coordinate identity links it turns into comments. The
        // deletes are queued until the command flushes, so the owner and subject lookups of the
        // reply message later in this command still find them.
        List<CommentEntity> commentEntites = saveHiCommentAndDeleteParticipant(commandContext, taskEntity);
        // 更新审批日志
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // The approval log is updated with the request's client terminal and the replying user.
        taskHelper.updateTaskHandleLogForTasks(commandContext, this.taskId, RequestContext.get().getClient(),
            this.userId);
        // Each attachment's contentId is a comment id, so attachments can only be saved after the
        // comments exist; a null list from the previous step means no attachments.
        saveHiAttachment(commandContext, taskEntity, commentEntites);
        // Closes the historic coordinate links that deleteLastCoordinateRecored left open.
        updateHiParticipant(commandContext);
        // Removes this user's coordinate rule-task relations on the task; other users' relations
        // are untouched.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(this.taskId,
            "coordinate", String.valueOf(this.userId));

        // 触发协办界面关闭的整单状态及时刷新
        dispatchTaskCoordinateListener(taskEntity);
    }

    /**
     * 触发协办整单刷新
     * 
     * @param taskEntity
     */
    private void dispatchTaskCoordinateListener(TaskEntity taskEntity) {
        // The refresh event is sent only when the engine's dispatcher is enabled; it lists just
        // this user and carries the TASKCOORDINATEREPLY scene.
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            List<Long> coordinateUserIds = new ArrayList<>();
            coordinateUserIds.add(this.userId);
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(ActivitiEventType.TASK_COORDINATE,
                taskEntity, null, coordinateUserIds, this.taskCoordinateOpinion, TaskCoordinateScene.TASKCOORDINATEREPLY));
        }
    }

    /**
     * 移除上一条协办回复记录，保证协办回复只有一条数据
     * 
     * @param commandContext
     */
    private void deleteLastCoordinateRecored(CommandContext commandContext) {
        QFilter qFilterType = new QFilter("type", "=", "coordinate");
        QFilter qFilterTaskId = new QFilter("taskid", "=", taskId);
        QFilter qFilterUserId = new QFilter("userid", "=", userId);
        // The end-time filter is applied only to historic identity links: rows already closed by
        // an earlier reply are removed, while the still-open row survives for updateHiParticipant
        // to close.
        QFilter qFilterEndTime = new QFilter("endtime", "is not null", "");

        // 移除上一条协办回复记录
        commandContext.getCommentEntityManager().deleteByFilters(
            new QFilter[] {qFilterTaskId, qFilterUserId, qFilterType});

        // Attachments are matched by task, user and type, so only this user's coordinate
        // attachments on the task are removed.
        commandContext.getHistoricAttachmentEntityManager().deleteByFilters(
            new QFilter[] {qFilterTaskId, qFilterUserId, qFilterType});

        // Comments and attachments are removed by task, user and type alone, whereas historic
        // links also need a non-null end time.
        commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(
            new QFilter[] {qFilterTaskId, qFilterUserId, qFilterType, qFilterEndTime});
    }

    /**
     * 删除参与者 生成批注信息
     * 
     * @param commandContext
     * @param taskEntity
     * @return
     */
    private List<CommentEntity> saveHiCommentAndDeleteParticipant(CommandContext commandContext, TaskEntity taskEntity) {
        // Stays null, not an empty list, when the user has no coordinate links; saveHiAttachment
        // checks for null before using it.
        List<CommentEntity> commentEntites = null;

        GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd getIdentityLinkEntitiesCmd =
            new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, "coordinate");
        // Runs the lookup on the thread's current command context rather than the parameter.
        List<IdentityLinkEntity> identityLinkEntites =
            getIdentityLinkEntitiesCmd.execute(Context.getCommandContext());
        if (null != identityLinkEntites && !identityLinkEntites.isEmpty()) {
            commentEntites = new ArrayList<>(identityLinkEntites.size());
            CommentEntity entity = null;
            // The activity name is resolved once, as a multi-language value keyed by the task
            // definition, with the task name as fallback text.
            String multiKey = BpmnModelUtil.getActivityNameMultiKey(taskEntity.getTaskDefinitionKey());
            ILocaleString activityName =
                BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey,
                    String.valueOf(taskEntity.getName()));
            CommentEntityManager entityManager = commandContext.getCommentEntityManager();
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();

            HistoricTaskInstanceEntityManager hitaskEntityManager =
                commandContext.getHistoricTaskInstanceEntityManager();
            // May be null; the present assignee then falls back to an empty LocaleString.
            HistoricTaskInstanceEntity hitask = hitaskEntityManager.findById(taskEntity.getId());

            // One comment per coordinate link, so a user invited by two owners gets two comments,
            // each carrying that link's owner, visibility and invite opinion.
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntites) {
                entity = entityManager.create();
                entity.setType("coordinate");
                entity.setTime(currentDate);
                entity.setUserId(userId);
                entity.setTaskId(taskId);
                entity.setProcessInstanceId(taskEntity.getProcessInstanceId());
                entity.setProcessType(taskEntity.getProcessType());
                entity.setActivityId(taskEntity.getTaskDefinitionKey());
                // Links created under a parent task group their comment by that parent id;
                // otherwise the current task id is used.
                entity.setGroupId(
                    identityLinkEntity.getParenttaskid() != null ? identityLinkEntity.getParenttaskid().toString()
                        : taskId.toString());
                entity.setBusinessKey(taskEntity.getBusinessKey());
                entity.setEntityNumber(taskEntity.getEntityNumber());
                entity.setBillType(taskEntity.getBillType());
                entity.setIsPublic(identityLinkEntity.getIsPublic());
                entity.setMessage(this.taskCoordinateOpinion);
                if (WfUtils.isNotEmpty(signature)) {
                    entity.setSignature(signature);
                }
                // 任务协办回复,批注表增加富文本意见
                if (WfUtils.isNotEmpty(richTextMessage)) {
                    entity.setRichTextMessage(richTextMessage);
                }

                entity.setCoordInviteOpinion(identityLinkEntity.getTransferOpinion());
                // The assignee is set only when the captured user name has non-empty text.
                if ((null != this.userName) && !WfUtils.isEmpty(this.userName.toString())) {
                    entity.setAssignee(this.userName);
                }
                // 设置任务协办接收人的姓名格式化，用于前端露出
                ILocaleString userNameFormate = identityLinkEntity.getUserNameFormatter();
                entity.setUserNameFormatter(userNameFormate);
                // 设置任务接收人，单据转单信息需要用
                entity.setOwnerId(identityLinkEntity.getOwnerId());
                entity.setActivityName(activityName);
                // The step is calculated again for each comment inside the loop, from the process
                // instance.
                entity.setStep(commandContext.getCommentEntityManager().calculateStep(taskEntity.getProcessInstanceId()));
                // 任务协办回复添加审批信息来源
                if (WfUtils.isNotEmpty(identityLinkEntity.getCurrentSubject())) {
                    entity.setCurrentSubject(identityLinkEntity.getCurrentSubject());
                }
                // 评论设置终端渠道
                entity.setTerminalWay(RequestContext.get().getClient());
                // 设置单据编号，实体标识；
                entity.setSource(taskEntity.getSource());
                entity.setSourceName(taskEntity.getSourceName());
                entity.setBillNo(taskEntity.getBillNo());
                entity.setEntityName(taskEntity.getEntityName());
                // 给楼梯展示数据提供一个发送人
                entity.setSenderNameFormat(WfMultiLangUtils.subString(taskEntity.getSenderNameFormat(), 0, 255));
                // 设置发起人
                entity.setStarterId(taskEntity.getStarterId());
                // 添加可能需要露出的业务属性字段
                entity.setProcessingPage(taskEntity.getProcessingPage());
                entity.setProcessingMobilePage(taskEntity.getProcessingMobilePage());
                entity.setHandleState("handled");
                // Category is cut to 50 characters, and StringUtils.substring returns null for
                // null input.
                entity.setCategory(StringUtils.substring(taskEntity.getCategory(), 0, 50));
                entity.setSenderName(WfMultiLangUtils.subString(taskEntity.getSenderName(), 0, 400));
                entity.setCreateDate(taskEntity.getCreateDate());
                entity.setExecutionType(taskEntity.getExecutionType());
                entity.setDisplay(taskEntity.isDisplay());
                entity.setEndType(taskEntity.getEndType());
                entity.setBillType(taskEntity.getBillType());
                entity.setStartName(WfMultiLangUtils.subString(taskEntity.getStartName(), 0, 255));
                entity.setStartNameFormat(WfMultiLangUtils.subString(taskEntity.getStartNameFormat(), 0, 255));

                entity.setBusinessDate(taskEntity.getBusinessDate());
                entity.setBusinessFormat(taskEntity.getBusinessFormat());
                entity.setBusinessNumber(taskEntity.getBusinessNumber());
                // The free business strings are cut to 255 characters before being stored.
                entity.setBusinessStr1(StringUtils.substring(taskEntity.getBusinessStr1(), 0, 255));
                entity.setBusinessStr2(StringUtils.substring(taskEntity.getBusinessStr2(), 0, 255));
                entity.setBusinessDate2(taskEntity.getBusinessDate2());
                entity.setBusinessNumber2(taskEntity.getBusinessNumber2());

                // Multi-language business strings are cut to 255 as well.
                entity.setBusinessMulStr1(WfUtils.subILocaleString(taskEntity.getBusinessMulStr1(), 255));
                entity.setBusinessMulStr2(WfUtils.subILocaleString(taskEntity.getBusinessMulStr2(), 255));

                // 批注表同步写入用户自定义的扩展字段
                TaskExtendFieldUtil.setExtendTaskBusinessField(entity.getDynamicObject(),
                    taskEntity.getDynamicObject());
                entity.setPresentAssignee(hitask != null ? hitask.getPresentAssignee() : new LocaleString());

                entityManager.insert(entity);
                // operationLog
                ILocaleString note =
                    WfUtils.getPromptWordLocaleString("协办回复", "TaskCoordinateReplyCmd_2", "bos-wf-engine");
                // The operation log entry is built from the comment just inserted, with a
                // localized "协办回复" note.
                WfOperationLogUtil.recordOperationLogFromComment(commandContext, entity, note, null);
                commentEntites.add(entity);
                // Each link is deleted only after its comment has been inserted and logged.
                identityLinkEntityManager.delete(identityLinkEntity);
            }
        }

        return commentEntites;
    }

    /**
     * 保存协办附件信息
     * 
     * @param commandContext
     * @param taskEntity
     * @param commentEntites
     */
    private void saveHiAttachment(CommandContext commandContext, TaskEntity taskEntity,
        List<CommentEntity> commentEntites) {
        // No comments means no attachments, even if attachment data was supplied.
        if (null != commentEntites && !commentEntites.isEmpty()) {
            // 如果附件信息为空，并且参数为空，直接返回
            if (this.isAttachmentInfosOrAttchEmpty()) {
                return;
            }

            HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();
            HistoricAttachmentEntity entity = null;

            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

            // Attachments are repeated for each comment: 2 comments and 3 attachment entries give
            // 6 rows, each pointing at its own comment through contentId.
            for (CommentEntity commentEntity : commentEntites) {
                if (WfUtils.isNotEmptyForCollection(this.taskCoordinateAttachmentInfos)) {
                    for (HistoricAttachmentEntity attachmentInfo : this.taskCoordinateAttachmentInfos) {
                        entity = entityManager.create();
                        entity.setUserId(this.userId);
                        entity.setName(attachmentInfo.getName());
                        entity.setTaskId(taskEntity.getId());
                        entity.setProcessInstanceId(taskEntity.getProcessInstanceId());
                        entity.setUrlId(attachmentInfo.getUrlId());
                        entity.setContentId(commentEntity.getId());
                        entity.setType("coordinate");
                        entityManager.insert(entity);
                    }
                } else if (WfUtils.isNotEmptyForMap(this.attch)) {
                    taskHelper.addHiAttachment(commentEntity, this.attch);
                }
            }
        }
    }

    private boolean isAttachmentInfosOrAttchEmpty() {
        // True only when the list is null or empty and the map is also empty.
        if ((null == this.taskCoordinateAttachmentInfos || this.taskCoordinateAttachmentInfos.isEmpty())
            && !WfUtils.isNotEmptyForMap(this.attch)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新任务结束状态及协办结束时间
     * 
     * @param commandContext
     */
    private void updateHiParticipant(CommandContext commandContext) {
        HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entities =
            manager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, "coordinate");
        // Duration example: created at 10:00:00 and closed at a currentDate of 10:05:00 gives
        // 300000 milliseconds; each entity needs a non-null create date.
        for (HistoricIdentityLinkEntity entity : entities) {
            entity.setEndTime(currentDate);
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }

    /**
     * 发送消息，删除待办等
     * 
     * @param commandContext
     * @param taskEntity
     */
    private void dealWithMobInfo(CommandContext commandContext, TaskEntity taskEntity) {
        // 消息中心协办回复信息发送，行为记录
        this.sendTextMessage(commandContext, taskEntity.getBillNo(), taskEntity.getProcessInstanceId(),
            taskEntity.getTaskDefinitionKey());

        // 删除移动待办
        this.deleteToDo(commandContext);
    }

    /**
     * 协办回复消息
     * 
     * @param commandContext
     * @param billNo
     * @param proInstId
     * @param actId
     */
    private void sendTextMessage(CommandContext commandContext, String billNo, Long proInstId, String actId) {

        // 判断协办回复消息是否允许发送
        boolean needCoordinateReplyMsg = WfConfigurationUtil.needCoordinateReplyMsg();
        // A configuration switch can turn off reply messages entirely; the to-do is still removed
        // afterwards by dealWithMobInfo.
        if (!needCoordinateReplyMsg) {
            return;
        }

        // One entry per coordinate link, so an owner who appears on two links appears twice.
        List<Long> owerIds = this.getOwnerIds(commandContext);

        // 系统自动协办时，发送人是1，接收人是1，则不发送消息，避免产生二开不可见的消息
        if ((!owerIds.isEmpty()) && (owerIds.size() != 1 || (owerIds.get(0).longValue() != 1L))) {
            // The task row is loaded from the business data cache; if it is missing, a
            // WFTaskException is thrown.
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingleFromCache(taskId, "wf_task");
            if (taskObject == null) {
                throw new WFTaskException(WFErrorCode.taskNotExist());
            }
            ILocaleString billName = (ILocaleString)taskObject.get("entityname");
            // 根据各语言环境消息模板ID修改
            // 消息中心协办回复信息发送，行为记录
            ILocaleString titleValue =
                WfUtils.getPromptWordLocaleString("%1$s完成：%2$s", "TaskCoordinateReplyCmd_6", "bos-wf-engine");
            // The title fills its two placeholders with the configured coordinate name and the
            // bill's entity name.
            ILocaleString title =
                WfMultiLangUtils.getMultiLangValue(titleValue, WfConfigurationUtil.getCoordinateNameFromConfig(),
                    billName);

            // 给模板消息发送提供单据编号
            ILocaleString localeValue =
                WfUtils.getPromptWordLocaleString("您邀请%1$s的单据：%2$s，已被%3$s%4$s完成。",
                    "TaskCoordinateReplyCmd_4", "bos-wf-engine");

            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

            MessageInfo info = MessageServiceUtil.buildMessageInfo(proInstId, actId);
            info.setMessageTitle(title);
            // The content fills four placeholders in order: coordinate name, bill number, replying
            // user name, coordinate name again.
            info.setMessageContent(WfMultiLangUtils.getMultiLangValue(localeValue,
                WfConfigurationUtil.getCoordinateNameFromConfig(), new LocaleString(billNo), userName,
                WfConfigurationUtil.getCoordinateNameFromConfig()));
            info.setUserIds(owerIds);
            // The same URL is used for both the web and the mobile link.
            String contentUrl = getContentUrl(commandContext, taskId);
            info.setContentUrl(contentUrl);
            info.setMobContentUrl(contentUrl);
            info.setBizDataId(taskId);
            info.setTplScene(MessageTypeEnum.COORDINATEREPLY.getNumber());
            // The subject is attached as a JSON parameter only when a non-empty one is found.
            LocaleString subject = getCoordinateSubject(commandContext);
            if (WfUtils.isNotEmpty(subject)) {
                info.putParam("parsesubject", SerializationUtils.toJsonString(subject));
            }
            commandContext.getMessageService().sendMessage(ctx, info);
        }
    }

    /**
     * 获取协办消息的主题
     * 
     * @param commandContext
     * @return
     */
    private LocaleString getCoordinateSubject(CommandContext commandContext) {
        List<IdentityLinkEntity> ownerLinks =
            commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId, userId,
                "coordinate");
        // Only the first coordinate link's current subject is used, even when several links exist.
        if (ownerLinks != null && !ownerLinks.isEmpty()) {
            return WfMultiLangUtils.changeILocaleStringToLocaleString(ownerLinks.get(0)
                .getCurrentSubject());
        }
        return null;
    }

    /**
     * 获取协办待办的展示信息，在消息中心生成后前端的跳转链接
     * 
     * @param commandContext
     * @param taskId
     * @return
     */
    private String getContentUrl(CommandContext commandContext, Long taskId) {
        // The task is reloaded through the thread's command context to read its processing pages
        // and captions.
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        String formId = task.getProcessingPage();
        String mobileFormId = task.getProcessingMobilePage();

        // 新增协办主题翻译
        String pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
        // PC and mobile captions are serialized as JSON strings for the URL builder.
        String mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
        // The activity instance id comes from historic activity data for this task.
        Long activityId =
            commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
        return MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(),
            Boolean.FALSE, pCaption, mCaption);
    }

    /**
     * 获取协办邀请人的id
     *
     * @param commandContext
     * @return
     */
    private List<Long> getOwnerIds(CommandContext commandContext) {
        // Each owner id comes from a coordinate link of this task and user; an empty list is
        // returned when none exist.
        List<Long> ownerIds = new ArrayList<>();
        List<IdentityLinkEntity> ownerLinks =
            commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId, userId,
                "coordinate");
        if (null != ownerLinks && !ownerLinks.isEmpty()) {
            for (IdentityLinkEntity ownerLink : ownerLinks) {
                ownerIds.add(ownerLink.getOwnerId());
            }
        }
        return ownerIds;
    }

    /**
     * 处理当前协办人的协办待办
     * 
     * @param commandContext
     */
    private void deleteToDo(CommandContext commandContext) {
        // Only this coordinator's coordinate to-do on the task is handled; other coordinators keep
        // theirs.
        List<Long> userIds = new ArrayList<>();
        userIds.add(this.userId);
        commandContext.getMessageService().dealCoordinateRecordToDo(taskId, userIds);
    }

}
