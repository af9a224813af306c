package kd.bos.workflow.engine.impl.util;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFProInstanceException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Builds approval comments and their historic attachments inside the current engine command
 * context.
 */
public class TaskHelper {

    private Log log = LogFactory.getLog(getClass());

    private static final String SPERATER = "%s(%s)";
    private static final String SENSITIVECHANGLOG = "sensitiveChangeLog";
    /**
     * 敏感字段变更信息
     */
    private static final String SENSITIVECHANGMSG = "sensitiveChangeMsg";
    public static final String LANG = "Lang";

    /**
     * Creates and stores a comment for a task, a process instance, both, or neither. Throws if a
     * given id is not found or is suspended. The variables map may be null, and it is changed in
     * place: auditTime and savedLogMark are removed.
     */
    public Comment addComment(Long taskId, Long processInstanceId, Long userId, String type, Map<String, Object> variables) {

        CommandContext commandContext = Context.getCommandContext();

        TaskEntity task = null;
        if (taskId != null) {
            task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                throw new WFObjectNotFoundException(String.format(ResManager.loadKDString("未找到任务“%s”，可能已删除。", "TaskHelper_1", "bos-wf-engine", new Object[0]),
                        taskId), Task.class);
            }
            if (task.isSuspended()) {
                throw new WFEngineException(ResManager.loadKDString("不能给挂起的任务添加完成信息。", "TaskHelper_2", "bos-wf-engine", new Object[0]));
            }
        }

        ExecutionEntity execution = null;
        if (processInstanceId != null) {
            execution = commandContext.getExecutionEntityManager().findById(processInstanceId);
            if (execution == null) {
                throw new WFObjectNotFoundException("execution " + processInstanceId + " doesn't exist", Execution.class);
            }
            if (execution.isSuspended()) {
                throw new WFProInstanceException(WFErrorCode.createEngineSuspendError());
            }
        }

        Long processDefinitionId = null;
        if (execution != null) {
            processDefinitionId = execution.getProcessDefinitionId();
        } else if (task != null) {
            processDefinitionId = task.getProcessDefinitionId();
        }

        // A missing or zero userId falls back to the request's user, or 0 if the context has none.
        // A non-numeric context id makes parseLong throw.
        if (userId == null || userId == 0) {

            String currentUserId = RequestContext.get().getUserId();
            userId = currentUserId == null ? 0l : Long.parseLong(currentUserId);
        }

        // Uses the resolved userId, so a fallback user can still match an owner.
        Long ownerId = findOwnerId(userId, task);

        /**********************创建 comment**********************/

        CommentEntity comment = commandContext.getCommentEntityManager().create();

        comment.setUserId(userId);
        comment.setType(type == null ? "comment" : type);
        comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        comment.setTaskId(taskId);
        comment.setOwnerId(ownerId);
        comment.setProcessInstanceId(processInstanceId);

        if (task != null) {
            comment.setActivityId(task.getTaskDefinitionKey());
            comment.setProcessType(task.getProcessType());

            // The now() fallback lasts only until updateHiCommentRedundancyFieldFromOtherTable,
            // which sets createDate again straight from task.getCreateDate().
            comment.setCreateDate(task.getCreateDate() == null ? WfUtils.now() : task.getCreateDate());
        }

        // Only tasks whose source is "wf" in any case get a computed step. Other tasks, and
        // comments without a task, get step 0.
        if (task != null && task.getSource().equalsIgnoreCase("wf")) {
            comment.setStep(commandContext.getCommentEntityManager().calculateStep(processInstanceId));
        } else {
            comment.setStep(0);
        }

        // Links the comment to the parent task id as a string. Top-level tasks leave groupId
        // unset.
        if (task != null && !WfUtils.isEmpty(task.getParentTaskId())) {
            comment.setGroupId(String.valueOf(task.getParentTaskId()));
        }

        if (task != null && WfUtils.isNotEmpty(task.getProcessDefinitionId()) && WfUtils.isNotEmpty(task.getTaskDefinitionKey())) {
            FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(task.getTaskDefinitionKey());
            // Back-to-back voting is copied only from Yunzhijia task elements.
            if (flowElement instanceof YunzhijiaTask) {
                YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) flowElement;
                comment.setBackToBack(yunzhijiaTask.getBackToBackVote());
            }
        }

        if (variables != null) {

            /**********************传递审核人员工审批 签批时间**********************/
            Object auditTime = variables.get("auditTime");
            if (null != auditTime) {
                // auditTime must be a Long of epoch milliseconds. It replaces the engine-clock
                // time set above and is removed from the caller's map.
                comment.setTime(new Date((Long) auditTime));
                variables.remove("auditTime");
            }

            /**********************用于决策审核结果的审核字符数字**********************/
            comment.setResultNumber((String) variables.get("auditNumber"));

            /**********************用于决策审核结果的审核名称**********************/
            final ILocaleString result = WfUtils.getLocaleStringVariable(variables, "auditName");
            comment.setResultName(result);

            /**********************审核消息（处理按钮填写）**********************/
            Object auditMessage = variables.get("auditMessage");
            ILocaleString message = null;
            // A map is read as language-to-text. Anything else is used through toString, and null
            // becomes an empty message.
            if (auditMessage instanceof Map) {
                message = LocaleString.fromMap((Map<String, String>) auditMessage);
            } else {
                message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
            }
            comment.setMessage(message);

            /**********************签字**********************/
            Object auditSignature = variables.get("signature");
            if (auditSignature instanceof String) {
                comment.setSignature((String) auditSignature);
            }

            String richTextMessage = (String) variables.get("richTextMessage");
            comment.setRichTextMessage(richTextMessage);

            // An explicit assignee wins over the user-name lookup. Empty values of either accepted
            // type leave the assignee unset rather than falling back to the lookup.
            if (WfUtils.isNotEmptyString(variables.get("assignee"))) {

                Object obj = variables.get("assignee");

                if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {

                    comment.setAssignee((ILocaleString) obj);

                } else if (obj instanceof String) {

                    ILocaleString localStr = new LocaleString();
                    localStr.setLocaleValue((String) obj);
                    if (!WfUtils.isEmpty(localStr.toString())) {
                        comment.setAssignee(localStr);
                    }
                }
            } else if (userId != null && userId > 0) {

                ILocaleString userName = WfUtils.findUserName(userId);
                if (userName != null && !WfUtils.isEmpty(userName.toString()))
                    comment.setAssignee(userName);
            }
            // Set now. It is replaced below only when this value is empty and the task has
            // identity links.
            ILocaleString assigneeFormat = (ILocaleString) variables.get("assigneeFormat");
            comment.setUserNameFormatter(assigneeFormat);
            // The identity-link lookups and the assignor handling run only for tasks that have
            // identity links.
            if (task != null) {
                List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                if (identityLinks != null && !identityLinks.isEmpty()) {
                    QFilter filter1 = new QFilter("userid", "=", userId);
                    QFilter filter2 = new QFilter("taskid", "=", taskId);
                    QFilter[] filters = {filter1, filter2};
                    Map<String, Object> paramMap = new HashMap<String, Object>(2);
                    paramMap.put("taskId", taskId);
                    paramMap.put("userId", userId);
                    List<IdentityLinkEntity> identityLinkEntity = commandContext.getIdentityLinkEntityManager().findIdentityLinksByFilters(filters, paramMap, true);
                    ILocaleString userNameFormatter = null;
                    if (identityLinkEntity != null && !identityLinkEntity.isEmpty()) {
                        userNameFormatter = identityLinkEntity.get(0).getUserNameFormatter();
                        //userNameFormatter存在，只需要存取currentSubjectId
                        if (WfUtils.isNotEmpty(identityLinkEntity.get(0).getCurrentSubject())) {
                            comment.setCurrentSubject(identityLinkEntity.get(0).getCurrentSubject());
                        }
                    }
                    // Formatter precedence: a non-empty assigneeFormat from variables wins. Next
                    // comes the first identity link matching taskId and userId. ParticipantHelper
                    // is queried only when both are empty.
                    if (WfUtils.isEmpty(assigneeFormat)) {
                        if (WfUtils.isEmpty(userNameFormatter)) {
                            Map<Long, ILocaleString> userNameFormatterMap = ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(userId));
                            userNameFormatter = userNameFormatterMap.get(userId);
                        }
                        comment.setUserNameFormatter(userNameFormatter);
                    }
                    /**
                     * 强化审计日志：获取用户的真实信息
                     */
                    setCommentAssignorName(userId, ownerId, comment, identityLinks, variables);
                }
            }


            /**********************传递审批类型**********************/
            //审批类型，同意(agree)或拒绝(reject)
            comment.setDecisionType((String) variables.get("auditType"));

            /**********************终端方式，为空时取请求上下文的客户端**********************/
            String terminal = (String) variables.get("terminal");
            // A blank terminal falls back to the client of the current request.
            comment.setTerminalWay(WfUtils.isEmpty(terminal) ? RequestContext.get().getClient() : terminal);

        }

        // 操作记录日志备注内容，目前存储敏感字段变更信息
        LocaleString note = null;

        // Sensitive-field changes are read only when the task still has an execution, since the
        // key is built from its business key and activity.
        if (task != null) {
            ExecutionEntity executionEntity = task.getExecution();
            if (executionEntity != null) {
                Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, executionEntity.getBusinessKey(), executionEntity.getActivityId());
                // Only the message key is tested. The note for the operation log is taken whenever
                // a message exists.
                if (sensitiveInfo.get(SENSITIVECHANGMSG) != null) {
                    comment.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));
                    note = (LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG);
                }
            }
        }

        updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);

        if (task != null) {
            String processType = task.getProcessType();
            // For a no-code flow rejected to a chosen node, the target node id and name ride on
            // the task as transient variables.
            if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType) && variables != null &&
                    variables.get("nextNodeId") != null && "reject".equalsIgnoreCase(comment.getDecisionType())) {
                FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(variables.get("nextNodeId").toString());
                task.setTransientVariable("rejectActivityId", variables.get("nextNodeId").toString());
                task.setTransientVariable("rejectActivityName", flowElement.getName());
            }
        }

        // The comment is stored before the operation-log handling below links to or records it.
        commandContext.getCommentEntityManager().insert(comment);

        // 已存在操作日志时，修正操作日志对应的评论ID
        if (null != variables && null != variables.get("savedLogMark")) {
            variables.remove("savedLogMark");
            QFilter q1 = new QFilter("taskId", "=", taskId);
            QFilter q2 = new QFilter("type", "=", "comment");
            OperationLogEntityManager operationLogEntityManager = commandContext.getOperationLogEntityManager();
            List<OperationLogEntity> operationLogEntities = operationLogEntityManager.findByQueryFilters(new QFilter[]{q1, q2});
            if (CollectionUtils.isNotEmpty(operationLogEntities)) {
                for (OperationLogEntity operationLogEntity : operationLogEntities) {
                    operationLogEntity.setCommentId(comment.getId());
                }
            }
        }else {
            //记录流程操作日志
            WfOperationLogUtil.recordOperationLogFromComment(commandContext, comment, note,null);
        }

        return comment;
    }

    /**
     * Copies the task's denormalised fields onto the comment and does nothing when task is null.
     * Text fields are cut to the column limits used here: 255, 50 for category, and 400 for sender
     * name.
     */
    public static void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task, CommentEntity comment) {
        // 冗余字段别从task表更新
        if (task != null) {
            // 业务表单字段
            // 单据编码，可追溯至业务数据
            comment.setBillNo(task.getBillNo());

            // 对应的业务模型实体编码
            // （此流程对应的单据缓存的实体编码，可追溯至实体数据表）
            comment.setEntityName(task.getEntityName());

            comment.setSenderNameFormat(WfMultiLangUtils.subString(task.getSenderNameFormat(), 0, 255));

            comment.setStarterId(task.getStarterId());

            // 处理页面
            comment.setProcessingPage(task.getProcessingPage());

            comment.setProcessingMobilePage(task.getProcessingMobilePage());

            comment.setHandleState(task.getHandleState());

            // 流程分类
            comment.setCategory(StringUtils.substring(task.getCategory(), 0, 50));

            comment.setSenderName(WfMultiLangUtils.subString(task.getSenderName(), 0, 400));

            comment.setCreateDate(task.getCreateDate());

            // 流程执行类型
            comment.setExecutionType(task.getExecutionType());

            // 对应的业务应用字段
            // 代办是否显示
            HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(task.getId());
            // Display comes from the historic task when one exists, and from the runtime task
            // otherwise.
            comment.setDisplay(hiTask != null ? hiTask.isDisplay() : task.isDisplay());

            // 结束类型
            comment.setEndType(task.getEndType());

            // 工作流业务状态
            comment.setBillType(task.getBillType());

            // 任务来源
            comment.setSource(task.getSource());

            comment.setSourceName(task.getSourceName());

            comment.setStartName(WfMultiLangUtils.subString(task.getStartName(), 0, 255));

            comment.setStartNameFormat(WfMultiLangUtils.subString(task.getStartNameFormat(), 0, 255));

            comment.setBusinessDate(task.getBusinessDate());

            comment.setBusinessFormat(task.getBusinessFormat());
            comment.setBusinessNumber(task.getBusinessNumber());
            comment.setBusinessStr1(StringUtils.substring(task.getBusinessStr1(), 0, 255));
            comment.setBusinessStr2(StringUtils.substring(task.getBusinessStr2(), 0, 255));
            comment.setBusinessDate2(task.getBusinessDate2());
            comment.setBusinessNumber2(task.getBusinessNumber2());

            comment.setBusinessMulStr1(WfUtils.subILocaleString(task.getBusinessMulStr1(), 255));
            comment.setBusinessMulStr2(WfUtils.subILocaleString(task.getBusinessMulStr2(), 255));

            //更新扩展自由字段
            TaskExtendFieldUtil.setExtendTaskBusinessField(comment.getDynamicObject(), task.getDynamicObject());
        }
    }

    /**
     * Returns an empty map, or one holding both the change message and the change log. The
     * variable named by buildSensitiveFieldKey holds JSON. Its message part is re-serialised and
     * stored as the same text under every supported language.
     */
    private Map<String, Object> initSensitiveFielsChangeInfo(Map<String, Object> variables, String businessKey, String activityId) {

        Map<String, Object> sensitiveInfo = new HashMap<String, Object>(2);//敏感字段信息，包括变更信息和变更日志

        String sensitiveInfoChangeKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, activityId);
        // With no variables, this is an empty string, which is blank, so the map comes back empty.
        String sensitiveInfoChangeKeyChange = variables != null ? (String) variables.get(sensitiveInfoChangeKey) : "";
        if (StringUtils.isNotBlank(sensitiveInfoChangeKeyChange)) {
            Map<String, Object> sensitiveFieldInfoMap = SerializationUtils.<Map>fromJsonString(sensitiveInfoChangeKeyChange, Map.class);
            if (sensitiveFieldInfoMap != null && !sensitiveFieldInfoMap.isEmpty()) {
                Object object = sensitiveFieldInfoMap.get(SENSITIVECHANGMSG);
                if (!WfUtils.isNullObject(object)) {
                    ILocaleString sensitiveChangeMsg = new LocaleString();
                    String sensitiveChangeMsgStr = SerializationUtils.toJsonString(object);
                    for (Lang lang : WfUtils.getSupportLangs()) {
                        sensitiveChangeMsg.put(lang.name(), sensitiveChangeMsgStr);
                    }
                    sensitiveInfo.put(SENSITIVECHANGMSG, sensitiveChangeMsg);
                    // 敏感字段变更内容存放在操作记录日志中
                    sensitiveInfo.put(SENSITIVECHANGLOG, LocaleString.fromMap((Map<String, String>) sensitiveFieldInfoMap.get(SENSITIVECHANGLOG)));
                }
            }
        }

        return sensitiveInfo;

    }

    /**
     * 多语言拼接字符串
     */
    public static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
        // Joins the two strings with no separator.
        return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
    }

    /**
     * 多语言拼接字符串
     *
     * @param lString 原字符串
     * @param string  待拼接字符串
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        // Changes lString in place and returns it. Missing items count as empty, and only
        // supported languages are touched. For example, "Approved" plus "(2)" gives "Approved(2)"
        // in each language.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            final String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            lString.setItem(l, itemStr + string);
        }
        return lString;
    }

    /**
     * Records the assignor only when the handler is acting for a different owner. Every link with
     * a delegate id passes, so the delegate id of the last such link is kept.
     */
    private void setCommentAssignorName(Long userId, Long ownerId, CommentEntity comment, List<IdentityLinkEntity> identityLinks,
                                        Map<String, Object> variables) {
        for (IdentityLinkEntity identityLink : identityLinks) {
            // 代办人信息不为空且 委托给他人的。
            if (!WfUtils.isEmpty(identityLink.getDelegateId()) && ownerId != null && !ownerId.equals(userId)) {
                ILocaleString assignorName = WfUtils.findUserName(ownerId);
                if (!WfUtils.isEmpty(assignorName)) {
                    comment.setAssignorName(assignorName);
                    comment.setDelegateId(identityLink.getDelegateId());
                }
            }
        }
    }

    /**
     * 新增工作流审批记录的附件。
     */
    public void addHiAttachment(Comment comment, Map<String, Object> varaibles) {

        Object procAttachObject = varaibles.get("procAttachInfos");

        if (WfUtils.isNullObject(procAttachObject)) {
            return;
        }

        List<Map<String, Object>> procAttachInfos = null;

        // The attachment list may come as a JSON string or as a List. Any other type leaves it
        // null, so nothing is inserted.
        if (procAttachObject instanceof String) {
            procAttachInfos = SerializationUtils.fromJsonString(procAttachObject.toString(), List.class);
        } else if (procAttachObject instanceof List) {
            procAttachInfos = (List<Map<String, Object>>) procAttachObject;
        }

        if (null != comment && null != procAttachInfos && !procAttachInfos.isEmpty()) {

            CommandContext commandContext = Context.getCommandContext();
            HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();

            // Each entry becomes one historic attachment. It takes the user, type, task and
            // process instance of the comment, and the comment id as its content id.
            for (Map<String, Object> procAttachInfo : procAttachInfos) {
                HistoricAttachmentEntity entity = entityManager.create();

                entity.setUserId(comment.getUserId());

                final Map<String, Object> dynamicObject = (Map) procAttachInfo.get("dynamicObject");
                // Two entry shapes are accepted. A dynamicObject gives a language map "name" and a
                // Long "urlid". Otherwise flat attachmentId and attachmentName are used.
                if (dynamicObject != null && !dynamicObject.isEmpty()) {
                    final ILocaleString name = new LocaleString();
                    final Object nameObject = dynamicObject.get("name");
                    if (nameObject != null) {
                        final Map<String, Object> nameMap = (Map<String, Object>) nameObject;
                        if (nameMap != null && !nameMap.isEmpty()) {
                            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                                name.setItem(entry.getKey(), (String) entry.getValue());
                            }
                        }
                    }
                    entity.setName(name);


                    entity.setUrlId((Long) dynamicObject.get("urlid"));
                } else {
                    Object aid = procAttachInfo.get("attachmentId");
                    Object name = procAttachInfo.get("attachmentName");

                    if (aid != null) {

                        Long attachmentId = null;

                        if (aid instanceof Long) {
                            attachmentId = (Long) aid;
                        } else if (aid instanceof String) {
                            try {
                                // An unparsable string id leaves attachmentId null, and null is
                                // still set as the url id.
                                attachmentId = Long.parseLong(aid.toString());
                            } catch (Exception e) {
                                log.debug("【sonar审计】不能为空catch");
                            }
                        }

                        entity.setUrlId(attachmentId);
                    }

                    if (name != null) {
                        ILocaleString attachmentName = null;
                        if (name instanceof ILocaleString) {
                            attachmentName = (ILocaleString) (name);
                        } else if (name instanceof String) {
                            // A plain string name becomes a LocaleString built from that single
                            // value.
                            attachmentName = new LocaleString(name.toString());
                        } else if (name instanceof Map) {
                            attachmentName = new LocaleString();
                            final Set<Map.Entry<String, String>> keys = ((Map<String, String>) name).entrySet();
                            for (Map.Entry<String, String> entry : keys) {
                                attachmentName.setItem(entry.getKey(), entry.getValue());
                            }
                        }
                        entity.setName(attachmentName);
                    }
                }


                entity.setType(comment.getType());
                entity.setTaskId(comment.getTaskId());
                entity.setProcessInstanceId(comment.getProcessInstanceId());
                entity.setContentId(comment.getId());

                entityManager.insert(entity);
            }
        }
    }

    /**
     * Returns the owner of the first "participant" link whose user is userId and whose owner is
     * set. Returns null when userId is not positive, the task is absent, or no link matches.
     */
    private Long findOwnerId(Long userId, TaskEntity task) {//访问者
        if (userId != null && userId > 0 && task != null && task.getIdentityLinks() != null && task.getIdentityLinks().size() > 0) {
            List<IdentityLinkEntity> users = task.getIdentityLinks();
            for (IdentityLinkEntity user : users) {
                // A null entry is not skipped here but fails the next check.
                if (user != null && !userId.equals(user.getUserId()))
                    continue;

                if (user != null && WfUtils.isNotEmpty(user.getOwnerId()) && "participant".equals(user.getType())) {
                    return user.getOwnerId();
                }
            }
        }
        return null;
    }

}
