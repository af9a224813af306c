/*
 * Implements task operations inside the current engine command context: approval comments and
 * attachments, completing, skipping and deleting tasks, automatic approval, reject-source lookup,
 * composite links, to-do groups, priorities and operation logs. completeTaskWithOutContinue
 * prepares the approval variables and calls executeTaskComplete (listeners, last-user-node
 * variable, participant link, delegate resumption, deletion, historic-link closing), then handles
 * messages and to-dos; CompleteTask then either terminates the process or schedules an async job.
 * The doAutoAudit overloads build decision variables and either queue a callback or call
 * autoAudit, which adds a comment before completing. Rejection lookups walk historic sequence
 * flows backward. A per-process deleted-task cache lasts until the command closes.
 */
package kd.bos.workflow.engine.impl.util;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.AddTaskGroupCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.engine.task.IdentityLinkType;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFProInstanceException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang.StringUtils;

/**
 * Builds approval comments and their historic attachments inside the current engine command
 * context.
 * Completes workflow tasks and keeps the last-user-node marker, to-dos, subscriptions and logs in
 * step.
 */
public class TaskHelper {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Format for doAutoAudit's combined opinion: the caller's message comes first, then the
     * default auto-approval message in parentheses. For example, message A and default D give
     * "A(D)".
     */
    private static final String SPERATER = "%s(%s)";
    /**
     * Key under which initSensitiveFielsChangeInfo returns the change-log text that becomes an
     * operation log note. It sits next to the SENSITIVECHANGMSG key, which holds the text stored
     * on the comment.
     */
    private static final String SENSITIVECHANGLOG = "sensitiveChangeLog";
    /**
     * 敏感字段变更信息
     */
    private static final String SENSITIVECHANGMSG = "sensitiveChangeMsg";
    /**
     * Execution variable name that taskAutoCirculate sets to each language key while it parses the
     * circulate suggestion expression. It is removed in a finally block.
     */
    public static final String LANG = "Lang";

    /**
     * Creates and inserts one comment for a task and/or a process instance. Both ids are optional,
     * but a given id must resolve to a non-suspended entity, or an exception is thrown. Fields
     * come from the task, then from the approval variables (time, result number and name, message,
     * signature, assignee, formatter, decision type, terminal), then from the task's redundant
     * columns. After the insert, the comment id is either written into operation logs saved
     * earlier or used to record a new log, so the insert has to come first.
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

        // A null or zero user id falls back to the request user. With no request user the comment
        // is stored with user 0, and the name lookup that needs a positive user id is skipped.
        if (userId == null || userId == 0) {

            String currentUserId = RequestContext.get().getUserId();
            userId = currentUserId == null ? 0l : Long.parseLong(currentUserId);
        }

        // ownerId is non-null only when this user holds a PARTICIPANT link with an owner on the
        // task. setCommentAssignorName compares it with userId to detect delegated handling.
        Long ownerId = findOwnerId(userId, task);

        /**********************创建 comment**********************/

        CommentEntity comment = commandContext.getCommentEntityManager().create();

        comment.setUserId(userId);
        comment.setType(type == null ? "comment" : type);
        // The engine clock time is the default; an auditTime variable below replaces it.
        comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        comment.setTaskId(taskId);
        comment.setOwnerId(ownerId);
        comment.setProcessInstanceId(processInstanceId);

        if (task != null) {
            comment.setActivityId(task.getTaskDefinitionKey());
            comment.setProcessType(task.getProcessType());

            // The comment keeps the task's creation date, or now when the task has none.
            // updateHiCommentRedundancyFieldFromOtherTable sets it again from the task later.
            comment.setCreateDate(task.getCreateDate() == null ? WfUtils.now() : task.getCreateDate());
        }

        // Step numbers come from calculateStep for the process instance only when the task source
        // is "wf" (case-insensitive); other sources get step 0.
        if (task != null && task.getSource().equalsIgnoreCase("wf")) {
            comment.setStep(commandContext.getCommentEntityManager().calculateStep(processInstanceId));
        } else {
            comment.setStep(0);
        }

        // Sub-task comments carry the parent task id as their group id.
        // participantNotAsAutoAuditor later finds the users who already acted under a parent by
        // this group id.
        if (task != null && !WfUtils.isEmpty(task.getParentTaskId())) {
            comment.setGroupId(String.valueOf(task.getParentTaskId()));
        }

        // The back-to-back vote flag is copied only when the task's node in the BPMN model is a
        // YunzhijiaTask.
        if (task != null && WfUtils.isNotEmpty(task.getProcessDefinitionId()) && WfUtils.isNotEmpty(task.getTaskDefinitionKey())) {
            FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(task.getTaskDefinitionKey());
            if (flowElement instanceof YunzhijiaTask) {
                YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) flowElement;
                comment.setBackToBack(yunzhijiaTask.getBackToBackVote());
            }
        }

        if (variables != null) {

            /**********************传递审核人员工审批 签批时间**********************/
            Object auditTime = variables.get("auditTime");
            // auditTime is expected as epoch milliseconds in a Long. It is removed from the
            // caller's map, so later steps that write the same map as task variables do not store
            // it.
            if (null != auditTime) {
                comment.setTime(new Date((Long) auditTime));
                variables.remove("auditTime");
            }

            /**********************用于决策审核结果的审核字符数字**********************/
            comment.setResultNumber((String) variables.get(VariableConstants.AUDITNUMBER));

            /**********************用于决策审核结果的审核名称**********************/
            final ILocaleString result = WfUtils.getLocaleStringVariable(variables, VariableConstants.AUDITNAME);
            comment.setResultName(result);

            /**********************审核消息（处理按钮填写）**********************/
            Object auditMessage = variables.get(VariableConstants.AUDITMESSAGE);
            ILocaleString message = null;
            // The message arrives either as a language-keyed map, converted with
            // LocaleString.fromMap, or as any other object, whose toString text becomes a
            // multi-language value. A missing message is converted from the empty string.
            if (auditMessage instanceof Map) {
                message = LocaleString.fromMap((Map<String, String>) auditMessage);
            } else {
                message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
            }
            comment.setMessage(message);

            /**********************签字**********************/
            Object auditSignature = variables.get("signature");
            // Only String signatures are stored; values of any other type are ignored.
            if (auditSignature instanceof String) {
                comment.setSignature((String) auditSignature);
            }

            String richTextMessage = (String) variables.get("richTextMessage");
            comment.setRichTextMessage(richTextMessage);

            // Assignee precedence: a non-empty "assignee" variable comes first (an ILocaleString
            // is used as is, a String is wrapped). Otherwise the stored name of a positive userId
            // is used.
            if (WfUtils.isNotEmptyString(variables.get("assignee"))) {

                Object obj = variables.get("assignee");

                if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {

                    comment.setAssignee((ILocaleString) obj);

                } else if (obj instanceof String) {

                    // A plain String assignee is wrapped through setLocaleValue and kept only when
                    // the resulting text is non-empty.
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
            ILocaleString assigneeFormat = (ILocaleString) variables.get("assigneeFormat");
            comment.setUserNameFormatter(assigneeFormat);
            // The identity-link lookup runs only when the task has links. It reads this user's
            // link on this task to reuse its name formatter and current subject.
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
                    // Formatter precedence: the explicit assigneeFormat variable, then the link's
                    // formatter, then one computed by ParticipantHelper for this user.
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
            comment.setDecisionType((String) variables.get(VariableConstants.AUDITTYPE));

            /**********************终端方式，为空时取请求上下文的客户端**********************/
            String terminal = (String) variables.get(VariableConstants.TERMINAL);
            // A missing terminal variable falls back to the request's client.
            comment.setTerminalWay(WfUtils.isEmpty(terminal) ? RequestContext.get().getClient() : terminal);

        }

        // 操作记录日志备注内容，目前存储敏感字段变更信息
        LocaleString note = null;

        // Sensitive-field change info is looked up by business key and current activity id. When
        // present, its message goes on the comment and its log text becomes the note of the
        // operation log recorded below.
        if (task != null) {
            ExecutionEntity executionEntity = task.getExecution();
            if (executionEntity != null) {
                Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, executionEntity.getBusinessKey(), executionEntity.getActivityId());
                if (sensitiveInfo.get(SENSITIVECHANGMSG) != null) {
                    comment.setSensitivefieldchange((LocaleString) sensitiveInfo.get(SENSITIVECHANGMSG));
                    note = (LocaleString) sensitiveInfo.get(SENSITIVECHANGLOG);
                }
            }
        }

        // The redundant task columns are copied before the insert, so the stored comment row
        // carries them.
        updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);

        // NoCodeFlow rejections with a target node keep the target id and name as transient task
        // variables for readers later in the same command. The name is read from the model element
        // with that id, so the id has to exist in the model.
        if (task != null) {
            String processType = task.getProcessType();
            if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType) && variables != null &&
                    variables.get(VariableConstants.NEXTNODEID) != null && "reject".equalsIgnoreCase(comment.getDecisionType())) {
                FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()).getFlowElement(variables.get(VariableConstants.NEXTNODEID).toString());
                task.setTransientVariable("rejectActivityId", variables.get(VariableConstants.NEXTNODEID).toString());
                task.setTransientVariable("rejectActivityName", flowElement.getName());
            }
        }

        commandContext.getCommentEntityManager().insert(comment);

        // 已存在操作日志时，修正操作日志对应的评论ID
        if (null != variables && null != variables.get(VariableConstants.SAVEDLOGMARK)) {
            variables.remove(VariableConstants.SAVEDLOGMARK);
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
     * Copies the task's denormalized business and display columns onto the comment; a null task
     * leaves the comment unchanged. Text values are cut to the lengths used here: 255 for most
     * names and business strings, 50 for the category and 400 for the sender name. For example, a
     * 300-character business string is stored as its first 255 characters.
     */
    public static void updateHiCommentRedundancyFieldFromOtherTable(CommandContext commandContext, TaskEntity task, CommentEntity comment) {
        // 冗余字段别从task表更新
        if (task != null) {
            // 业务表单字段
            // 单据编码，可追溯至业务数据
            comment.setBillNo(task.getBillNo());
            comment.setBusinessKey(task.getBusinessKey());
            comment.setEntityNumber(task.getEntityNumber());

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
            // The display flag is read from the historic task row when one exists, and from the
            // runtime task otherwise.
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

            // Multi-language business strings are cut to 255 through subILocaleString.
            comment.setBusinessMulStr1(WfUtils.subILocaleString(task.getBusinessMulStr1(), 255));
            comment.setBusinessMulStr2(WfUtils.subILocaleString(task.getBusinessMulStr2(), 255));

            //更新扩展自由字段
            TaskExtendFieldUtil.setExtendTaskBusinessField(comment.getDynamicObject(), task.getDynamicObject());
        }
    }

    /**
     * Reads the sensitive-field change entry stored in variables under a key built from the
     * business key and activity id. The value is JSON. Its "sensitiveChangeMsg" part is
     * re-serialized to JSON text and stored under every supported language; its
     * "sensitiveChangeLog" part must be a language map. The result holds both keys when a message
     * exists, and is empty otherwise, including when variables is null.
     */
    private Map<String, Object> initSensitiveFielsChangeInfo(Map<String, Object> variables, String businessKey, String activityId) {

        Map<String, Object> sensitiveInfo = new HashMap<String, Object>(2);//敏感字段信息，包括变更信息和变更日志

        String sensitiveInfoChangeKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, activityId);
        // With null variables the empty string fails the blank check, so an empty map is returned.
        String sensitiveInfoChangeKeyChange = variables != null ? (String) variables.get(sensitiveInfoChangeKey) : "";
        if (StringUtils.isNotBlank(sensitiveInfoChangeKeyChange)) {
            Map<String, Object> sensitiveFieldInfoMap = SerializationUtils.<Map>fromJsonString(sensitiveInfoChangeKeyChange, Map.class);
            if (sensitiveFieldInfoMap != null && !sensitiveFieldInfoMap.isEmpty()) {
                Object object = sensitiveFieldInfoMap.get(SENSITIVECHANGMSG);
                if (!WfUtils.isNullObject(object)) {
                    ILocaleString sensitiveChangeMsg = new LocaleString();
                    String sensitiveChangeMsgStr = SerializationUtils.toJsonString(object);
                    // The message is structured JSON rather than translated text, so every
                    // language gets the same string.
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
        return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
    }

    /**
     * 多语言拼接字符串
     *
     * @param lString 原字符串
     * @param string  待拼接字符串
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        // Appends the same plain string to every supported language of lString and returns that
        // same instance, changed in place. A missing or empty language value counts as empty. For
        // example, appending "B" to {zh_CN: "A"} gives zh_CN "AB" and "B" for each other supported
        // language.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String l = lang.toString();
            final String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
            lString.setItem(l, itemStr + string);
        }
        return lString;
    }

    /**
     * Records the delegating owner on the comment when the handler acts for someone else. For each
     * link on the task that has a delegate id, while ownerId is set and differs from userId, it
     * stores the owner's name and that link's delegate id. Links of other users are checked too,
     * and when several qualify, the last one processed wins.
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

        Object procAttachObject = varaibles.get(VariableConstants.PROCATTACHINFOS);

        if (WfUtils.isNullObject(procAttachObject)) {
            return;
        }

        List<Map<String, Object>> procAttachInfos = null;

        if (procAttachObject instanceof String) {
            procAttachInfos = SerializationUtils.fromJsonString(procAttachObject.toString(), List.class);
        } else if (procAttachObject instanceof List) {
            procAttachInfos = (List<Map<String, Object>>) procAttachObject;
        }

        if (null != comment && null != procAttachInfos && !procAttachInfos.isEmpty()) {

            CommandContext commandContext = Context.getCommandContext();
            HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();

            for (Map<String, Object> procAttachInfo : procAttachInfos) {
                HistoricAttachmentEntity entity = entityManager.create();

                entity.setUserId(comment.getUserId());

                // Entries of the first shape carry a "dynamicObject" map holding a language map
                // under "name" and a Long "urlid". Other entries are read from the flat
                // "attachmentId" and "attachmentName" keys.
                final Map<String, Object> dynamicObject = (Map) procAttachInfo.get("dynamicObject");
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

                        // attachmentId may be a Long or a numeric String. A String that fails to
                        // parse leaves the url id null and does not stop the loop.
                        if (aid instanceof Long) {
                            attachmentId = (Long) aid;
                        } else if (aid instanceof String) {
                            try {
                                attachmentId = Long.parseLong(aid.toString());
                            } catch (Exception e) {
                                log.debug("【sonar审计】不能为空catch");
                            }
                        }

                        entity.setUrlId(attachmentId);
                    }

                    if (name != null) {
                        ILocaleString attachmentName = null;
                        // The name may be an ILocaleString, a plain String, or a language map
                        // copied entry by entry; any other type leaves the name null.
                        if (name instanceof ILocaleString) {
                            attachmentName = (ILocaleString) (name);
                        } else if (name instanceof String) {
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
     * Looks for this user's PARTICIPANT link that carries an owner id and returns that owner.
     * Links of other users are skipped. It returns null for a non-positive user, a missing task, a
     * task without links, or no match.
     */
    private Long findOwnerId(Long userId, TaskEntity task) {//访问者
        if (userId != null && userId > 0 && task != null && task.getIdentityLinks() != null && task.getIdentityLinks().size() > 0) {
            List<IdentityLinkEntity> users = task.getIdentityLinks();
            for (IdentityLinkEntity user : users) {
                if (user != null && !userId.equals(user.getUserId()))
                    continue;

                if (user != null && WfUtils.isNotEmpty(user.getOwnerId()) && IdentityLinkType.PARTICIPANT.equals(user.getType())) {
                    return user.getOwnerId();
                }
            }
        }
        return null;
    }


	/**
	 * Maintains the LASTUSERDEALNODE execution-local variable when the process reaches a node. The
	 * start markers STARTPROCESSINSTANCE and STARTSTRONGCONTROL are turned into START. Otherwise,
	 * when configuration allows unsubmitting a bill after user nodes, a user task that offers a
	 * "submit" decision also resets the marker to START, unless it was already passed before
	 * inside a subprocess. Lookup errors are logged as warnings and leave the variable unchanged.
	 */
	public void setLastUsedDealNode(DelegateExecution execution, CommandContext commandContext, FlowNode activity) {
		Object animationNode = execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
		log.debug("获取变量参数lastuserdealNode:" + animationNode);
		if (animationNode != null) {
			if (VariableConstants.STARTPROCESSINSTANCE.equals(animationNode)
					|| VariableConstants.STARTSTRONGCONTROL.equals(animationNode)) {
				execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
			} else {
				if (WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
					try {
						FlowElement ele = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
								execution.getProcessInstanceId(),
								(String) animationNode);
						// Only elements whose type string is exactly "UserTask" are checked; the
						// UserTask cast below relies on this.
						if ("UserTask".equals(ele.getType())) {
							// 子流程中该节点被多次经过时视为回退，不重置上一步变量
							boolean isSubExeReThrough = false;
							// History is checked only inside a called subprocess, that is, when
							// the execution has a super execution. More than one historic instance
							// of the node there counts as a revisit, so the marker is kept.
							if (((ExecutionEntity) execution).getSuperExecution() != null) {
								List<HistoricActivityInstanceEntity> actInsts = commandContext
										.getHistoricActivityInstanceEntityManager()
										.findByActivityId(execution.getProcessInstanceId(), (String) animationNode);
								isSubExeReThrough = actInsts.size() > 1;
							}
							if (!isSubExeReThrough) {//非回退数据，需要判断是否有提交决策项
								List<DecisionOption> options = ((UserTask) ele).getDecisionOptions();
								boolean isChecked = false;
								// A decision option numbered "submit" marks the node as a submit
								// step.
								for (DecisionOption option : options) {
									if ("submit".equals(option.getNumber())) {
										isChecked = true;
										break;
									}
								}
								if (isChecked) {
									execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
									log.debug(String.format("经过节点%s设置上一步变量lastUserdealNode%s",
											activity.getId(), "start"));
								}
							}
						}
					} catch (Exception e) {
						log.warn(String.format("设置变量错误：%s", WfUtils.getExceptionStacktrace(e)));
					}
				}
			}
		}
	}

	/**
	 * 完成任务并继续流程
	 *
	 * @param task
	 * @param userId
	 * @param variables
	 * @param localScope
	 */
	public void CompleteTask(final TaskEntity task, Long userId, Map<String, Object> variables, boolean localScope) {
		completeTaskWithOutContinue(task, userId, variables, localScope);

		CommandContext commandContext = Context.getCommandContext();
		if (variables != null && "terminate".equals(variables.get(VariableConstants.AUDITTYPE))) {
			if (!ModelType.NoCodeFlow.name().equals(task.getProcessType())) {
				log.debug("terminate by complete task, try to terminate other process");
				terminateAllProcessInstance(commandContext, task, variables);
				return;
			}
		}
		planExecutionOperationAsync(commandContext, task);
	}

	/**
	 * 终止流程实例
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	private void terminateAllProcessInstance(CommandContext commandContext, TaskEntity task, Map<String, Object> variables) {
		if (task == null || variables == null)
			return;

		String auditNumber = (String) variables.get(VariableConstants.AUDITNUMBER);
		String auditType = (String) variables.get(VariableConstants.AUDITTYPE);
		// 之前的终止只能终止主父流程。现在需增加子流程的终止
		boolean isTerminateMainProcessScene = false;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),task.getProcessInstanceId());
		String taskDefinitionKey = task.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		// Only user-task elements with both an audit number and an audit type can match an option;
		// any other case uses plain force-abort.
		if (BpmnModelUtil.instanceofUserTask(flowElement.getType()) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(auditNumber) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(auditType)) {
			UserTask userTask = (UserTask) flowElement;
			List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
			if (WfUtils.isNotEmptyForCollection(decisionOptions)) {
				DecisionOption decisionOption = decisionOptions.stream()
						.filter(item -> auditNumber.equals(item.getNumber()) && auditType.equals(item.getAuditType())).findFirst().orElse(null);
				isTerminateMainProcessScene = decisionOption != null ? decisionOption.isTerminateMainProcessScene() : false;
			}
		}

		ExecutionEntity execution = task.getExecution();
		if (execution != null) {
			// Main-process scope also needs a super execution, so a top-level instance gets
			// DYNTYPE_FORCEABORT even when the option asks for the main process.
			String dynType  = isTerminateMainProcessScene ? (execution.getSuperExecutionId() != null ? VariableConstants.DYNTYPE_FORCEABORTALL : VariableConstants.DYNTYPE_FORCEABORT) :
					(VariableConstants.DYNTYPE_FORCEABORT);
			Long processInstanceId = execution.getProcessInstanceId();
			Long triggerExecutionId = execution.getId();
			final Map<String, Object> params = new HashMap<>();
			params.put(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID, processInstanceId);
			String triggerKey = String.format("%s_%s", processInstanceId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID);
			params.put(triggerKey, triggerExecutionId);
			// The abandon command runs directly inside the current command context.
			new AbandonProcessCmd(processInstanceId, null, dynType, params).execute(commandContext);
		}
	}

	/**
	 * 自定义通用任务 提交 不需要处理变量 dynParticipant
	 *
	 * @param task
	 * @param userId
	 * @param variables
	 */
	public void completeCustomTask(final TaskEntity task, Long userId, Map<String, Object> variables) {
		if (task == null) {
			return;
		}
		StringBuilder logInfo = new StringBuilder();
		CommandContext commandContext = Context.getCommandContext();
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		// 补偿操作标记
		Object compensation = WfUtils.pop(variables, VariableConstants.TASKCOMPENSATION);
		// 节点审批信息  兼容单审核类型
		if (variables != null) {
			Object auditMessage = variables.get(VariableConstants.AUDITMESSAGE);
			if (auditMessage instanceof Map) {
				// A map-shaped message or result name is stored as JSON text. buildAndSendMessage
				// later recognises a result name that starts with "{" and ends with "}" and parses
				// it back.
				variables.put(VariableConstants.AUDITMESSAGE, SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get(VariableConstants.AUDITNAME);
			if (auditName instanceof Map) {
				variables.put(VariableConstants.AUDITNAME, SerializationUtils.toJsonString(auditName));
			}
			logInfo.append(String.format("[%s-%s-%s]", variables.get(VariableConstants.AUDITNUMBER), variables.get(VariableConstants.AUDITNAME), variables.get(VariableConstants.AUDITTYPE)));
		}
		ILocaleString userName = null;
		// 设置处理人
		if (userId == null || 0L == userId) {
			// 以实际提交人为准
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else if (userId.equals(-1L)) {
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
		}
		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		// The assignee is switched before completion, so listeners and history see the actual
		// handler.
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		executeTaskComplete(commandContext, task, userId, variables, true);
		// 事务边界特殊处理，避免继续
		if (HistoryConstants.EXECUTION_TYPE_ENTERBOUNDARY.equals(task.getExecutionType())) {
			return;
		}
		executeSubscribeEvent(variables, task.getId(), commandContext);
		sendYunzhijiaMsgBySubscribe(Boolean.FALSE, commandContext, task, variables);
		sendDealResultMsgToAssignor(Boolean.FALSE, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		if (!Boolean.FALSE) {// 自动审通不需要处理代办 // 兼容单审核类型的影响， 或者是影像上传任务会触发流程，但不需要删除自身的待办
			if ( task != null && compensation == null&& !isSSCApprove) {// 补偿操作也不需要，只需要人工的操作
				// The request user's to-do is dealt with unless this is a compensation run or an
				// SSCApprove task. The request user id must be numeric.
				commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.FALSE );
			}
		}
		// One task log entry holds the task id, bill number, task name, the decision
		// number/name/type and the handler name.
		WfUtils.addLog("wf_task", ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"), String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	/**
	 * Main task completion without continuing the process. It first marks the task id as deleted
	 * for this process instance until the command ends. It then prepares the approval variables
	 * (reject-return targets, dynamic-flow extraction, JSON conversion of map values) and writes
	 * them in the chosen scope. Next it sets the handler and runs executeTaskComplete, then sends
	 * subscription and delegation messages and deals with the to-do. To continue the flow, a
	 * caller then calls planExecutionOperationAsync, as CompleteTask does.
	 */
	public void completeTaskWithOutContinue(final TaskEntity task, Long userId, Map<String, Object> variables,
			boolean localScope) {
		if (task == null) {
			return;
		}
		StringBuilder logInfo = new StringBuilder();
		if (WfUtils.isNotEmpty(task.getId())) {
			setDeletedCache(task.getProcessInstanceId(), new String[]{String.valueOf(task.getId())});
		}
		CommandContext commandContext = Context.getCommandContext();
		boolean autoAudit = false;
		// AUTOAUDIT must be a Boolean when present. Auto approval changes the log text, is removed
		// from the map so it is not stored, and skips messages and to-do handling.
		if (variables != null && variables.get(VariableConstants.AUTOAUDIT) != null) {
			autoAudit = (Boolean) variables.get(VariableConstants.AUTOAUDIT);
		}
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		if (autoAudit) {
			variables.remove(VariableConstants.AUTOAUDIT);
			logInfo.append(ResManager.loadKDString(" 自动审核  ", "TaskHelper_4", "bos-wf-engine")); // 为了区分日志
		}
		else if ( BpmnModelUtil.instanceofAuditTask(task.getCategory()) ) {
			logInfo.append(ResManager.loadKDString(" 人工审核  ", "TaskHelper_5", "bos-wf-engine")); // 为了区分日志
		}
		// 补偿操作标记
		Object compensation = WfUtils.pop(variables, VariableConstants.TASKCOMPENSATION);
		// 节点审批信息  兼容单审核类型
		if (variables != null) {
			// A transient audit number left on the task is cleared before the new decision is
			// applied.
			task.removeTransientVariable(VariableConstants.AUDITNUMBER);
			// Approving a task in handle state "dismissed" may send the flow straight back to the
			// node that rejected it. When the node allows this and a rejecting node is found in
			// history, nextNodeId, the dynamic type name and DYNTYPE_BACKTOREJECTNODE are set.
			if (variables.get(VariableConstants.AUDITTYPE) != null&&"approve".equals(variables.get(VariableConstants.AUDITTYPE))
					&& "dismissed".equals(task.getHandleState())) {
				// 驳回不使用扩展机制处理，所以先使用默认的标准侧的机制，设置出正确的变量nextNodeId
				String currentNodeId=task.getTaskDefinitionKey();
				Long processInstanceId=task.getProcessInstanceId();
				Long currentActInstId=task.getExecution().getCurrentActInstId();
				kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),processInstanceId);
				String rejectNodeId = getRejectNodeId(processInstanceId,currentActInstId);
				UserTask ut = (UserTask) process.getFlowElement(currentNodeId);
				if(ut.isBackRejectedActivity()&&WfUtils.isNotEmpty(rejectNodeId)){
					variables.put(VariableConstants.NEXTNODEID,rejectNodeId);
					variables.put(VariableConstants.DYNTYPENAME,ResManager.loadKDString("驳回后再处理","TaskHelper_6", "bos-wf-engine"));
					variables.put(VariableConstants.DYNTYPE,VariableConstants.DYNTYPE_BACKTOREJECTNODE);
				}
				// Sensitive-field info is collected only when it is not already in the map.
				// wrapBackToRejectVariables sets its own target only when that key is absent. A
				// present entry also updates the existing operation logs and comments.
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),task.getTaskDefinitionKey());
				if(variables!=null&&variables.get(buildSensitiveFieldKey)==null){
					getSensitiveFieldInfos(task , variables);
				}
				wrapBackToRejectVariables(commandContext, task, variables);
				if(variables!=null&&variables.get(buildSensitiveFieldKey)!=null) {
					updateOperationLogForNote(commandContext,variables,task);
				}

			}
			// The dynamic-flow helper returns the map to use from here on, extracted for the
			// current node by dynamic type, and the local reference is replaced.
			variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(task.getExecution(), variables);
			// 兼容之前动态流程的（参与关系人数据等处理逻辑）
			if (task.hasVariableLocal(VariableConstants.DYNPARTICIPANT)) {
				variables.remove(VariableConstants.DYNPARTICIPANT);
			}
			// 预处理中设置了优先级，可能流程走到另一个任务时,修改了优先级(驳回可能会重新返回)
			if (task.hasVariable("priority")) {
				task.removeVariable("priority");
			}
			Object auditMessage = variables.get(VariableConstants.AUDITMESSAGE);
			if (auditMessage instanceof Map) {
				variables.put(VariableConstants.AUDITMESSAGE, SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get(VariableConstants.AUDITNAME);
			if (auditName instanceof Map) {
				variables.put(VariableConstants.AUDITNAME, SerializationUtils.toJsonString(auditName));
			}
			Object auditType = variables.get(VariableConstants.AUDITTYPE);
			// For a termination, the parallel branches are recorded as skipped in history.
			if (auditType!=null && "terminate".equals(auditType.toString())) {
				// 记录下并行的其它分支的节点类型为跳过
				commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(task.getExecution(), HistoryConstants.EXECUTION_TYPE_SKIP);
			}
			// A reject with an empty nextNodeId removes the key, so no empty target is stored.
			if (WfUtils.isEmpty((String) variables.get(VariableConstants.NEXTNODEID))
					&& "reject".equals((String) variables.get(VariableConstants.AUDITTYPE))) {
				variables.remove(VariableConstants.NEXTNODEID);
			}
			// Scope rule: localScope writes task-local variables. Otherwise the variables go to
			// the execution when the task has one, or to the task itself when it has none.
			if (localScope) {
				task.setVariablesLocal(variables);
			} else if (task.getExecutionId() != null) {
				task.setExecutionVariables(variables);
			} else {
				task.setVariables(variables);
			}
			// Audit tasks also log the audit message; other tasks log only the number, name and
			// type.
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				logInfo.append(String.format("[%s-%s-%s-%s]", variables.get(VariableConstants.AUDITNUMBER), variables.get(VariableConstants.AUDITNAME),
						variables.get(VariableConstants.AUDITTYPE), variables.get(VariableConstants.AUDITMESSAGE)));
			} else {
				logInfo.append(String.format("[%s-%s-%s]", variables.get(VariableConstants.AUDITNUMBER), variables.get(VariableConstants.AUDITNAME), variables.get(VariableConstants.AUDITTYPE)));
			}

			}
		ILocaleString userName = null;
		// 设置处理人
		if (userId == null || 0L == userId) {
			// 以实际提交人为准
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else if (userId.equals(-1L)) {
			ILocaleString assignee = null;
			if (variables != null) {
				assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
			}
			userName = assignee != null ? assignee : WfUtils.getAutoApproverName();

		}
		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);
		executeTaskComplete(commandContext, task, userId, variables, localScope);
		// 事务边界特殊处理，避免继续
		if (HistoryConstants.EXECUTION_TYPE_ENTERBOUNDARY.equals(task.getExecutionType())) {
			return;
		}
		executeSubscribeEvent(variables, task.getId(), commandContext);
		sendYunzhijiaMsgBySubscribe(autoAudit, commandContext, task, variables);
		sendDealResultMsgToAssignor(autoAudit, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		boolean isSSCImageUpload = "SSCImageUploadNew".equals(task.getCategory())|| "SSCImageUpload".equals(task.getCategory());
		if (!autoAudit) {// 自动审通不需要处理代办 // 兼容单审核类型的影响， 或者是影像上传任务会触发流程，但不需要删除自身的待办
			// To-dos are left alone for auto approval, compensation runs, SSCApprove and both SSC
			// image-upload categories. In every other case the request user's to-do is dealt with.
			if ( task != null && compensation == null&& (!isSSCApprove&!isSSCImageUpload)) {// 补偿操作也不需要，只需要人工的操作
				commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.FALSE );
			}
		}
		WfUtils.addLog("wf_task", ResManager.loadKDString("完成任务", "TaskHelper_7", "bos-wf-engine"), String.format("[%s]%s", task.getId(), logInfo.toString()));
	}

	/**
	 *@Desc 获取敏感字段变更信息
	 * @param task
	 * @param variables
	 */
 	public void getSensitiveFieldInfos(TaskEntity task , Map<String , Object> variables) {
		// 开关关闭着，直接返回
		if(!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return;
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		boolean setSensitiveField = getSetSensitiveField(task);
		if(setSensitiveField){
			// 查找业务对象数据
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey,entityNumber);
			if( dataEntity == null ){
				return;
			}
			SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityNumber,dataEntity,"approve",task.getCategory(), task.getId());
			if(sensitiveFieldInfo!=null && sensitiveFieldInfo.getIsSensitiveChange()) {
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey,task.getTaskDefinitionKey());
				variables.put(buildSensitiveFieldKey, SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
	}

	/**
	 *@Desc 检测是否有设置敏感字段
	 * @param taskEntity
	 * @return
	 */
	public boolean getSetSensitiveField(TaskEntity taskEntity) {
		//1.先获取当前的节点信息
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = wfService.getRepositoryService();
		BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
		String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if( !BpmnModelUtil.instanceofUserTask( flowElement.getType() ) ){
			return false;
		}
		UserTask userTask = (UserTask) flowElement;
		SensitiveField sensitiveField = userTask.getSensitiveField();
		if( sensitiveField == null ||
				!WfUtils.isNotEmpty( sensitiveField.getSensitiveFieldData() )){
			return false;
		}
		return true;
	}

	/**
	 * Stores the subscribe flag. A true "subscribeSign" sets the flag on the first historic
	 * identity link of the request user on this task; a false or missing sign does nothing. The
	 * sign must be a Boolean and the request user id numeric.
	 */
	private void executeSubscribeEvent(Map<String, Object> variables, Long taskId, CommandContext commandContext) {
		if (variables == null || variables.get("subscribeSign") == null)
			return;

		boolean subscribeSign = (Boolean) variables.get("subscribeSign");
		if (subscribeSign) {
			String userId = RequestContext.get().getUserId();
			List<HistoricIdentityLinkEntity> hiidentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
					.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, Long.parseLong(userId), null);
			if (hiidentityLinks != null && !hiidentityLinks.isEmpty()) {
				HistoricIdentityLinkEntity entity = hiidentityLinks.get(0);
				entity.setSubscribesign(subscribeSign);
				commandContext.getHistoricIdentityLinkEntityManager().update(entity);
			}
		}
	}

	/**
	 * 用户订阅信息推送
	 *
	 * @param autoAudit
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	private void sendYunzhijiaMsgBySubscribe(boolean autoAudit, CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		// 自动审核直接返回
		if (autoAudit) {
			return;
		}
		try {
			List<Long> subscribeUserIds = getSubscribeUserIds(commandContext, task);
			if (!subscribeUserIds.isEmpty()) {
				ILocaleString messageContent = WfUtils.getPromptWordLocaleString("%1$s的任务“%2$s”已被“%3$s”处理，最终结果为“%4$s”。",
						"TaskHelper_15", "bos-wf-engine");
				ILocaleString transferName = WfConfigurationUtil.getLocaleStringTransferName();
				buildAndSendMessage(commandContext, task, variables, subscribeUserIds, messageContent, transferName,
						"transferCompleteNotation");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Collects owner ids from the task's handle-log rows whose SUBSCRIBE column is "1", without
	 * duplicates and in first-seen order. The list is empty when there are none.
	 */
	private List<Long> getSubscribeUserIds(CommandContext commandContext, TaskEntity task) {
		QFilter filterTaskId = new QFilter("taskId", "=", task.getId());
		QFilter filterSubscribe = new QFilter(TaskHandleLogEntityImpl.SUBSCRIBE, "=", "1");
		QFilter[] filters = { filterTaskId, filterSubscribe };
		List<Long> subscribeUserIds = new ArrayList<>();
		List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager()
				.findByQueryFilters(filters);
		// 已订阅人员的主键去重
		if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
			for (TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
				Long userId = taskHandleLog.getOwnerId();
				if (!subscribeUserIds.contains(userId)) {
					subscribeUserIds.add(userId);
				}
			}
			return subscribeUserIds;
		}
		return subscribeUserIds;
	}


    /**
     * Tells delegators that a task they delegated was handled, except for automatic approvals. No
     * transfer name is passed, so the template takes three placeholders: subject, handler and
     * result name. It uses the COMPLETEDELEGATE template scene.
     */
    private void sendDealResultMsgToAssignor(boolean autoAudit, CommandContext commandContext, TaskEntity task, Long userId, Map<String, Object> variables) {
        if (autoAudit)
            return;

        try {
            List<Long> sendMsgAssignorIds = getSendMsgAssignorIds(commandContext, task, userId);

            if (!sendMsgAssignorIds.isEmpty()) {
                ILocaleString messageContent = WfUtils.getPromptWordLocaleString("委托任务“%1$s”已被“%2$s”处理，最终结果为“%3$s”。", "TaskHelper_34",
                    "bos-wf-engine");
                buildAndSendMessage(commandContext, task, variables, sendMsgAssignorIds, messageContent, null, MessageTypeEnum.COMPLETEDELEGATE.getNumber());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finds the handler's historic PARTICIPANT links on the task that carry a non-zero delegate
     * id. It returns the assignor of each delegate setting whose send-to-assignor flag is true, so
     * one assignor appears once per qualifying link.
     */
    private List<Long> getSendMsgAssignorIds(CommandContext commandContext, TaskEntity task, Long userId) {
        List<Long> sendMsgAssignorIds = new ArrayList<Long>();

        QFilter filter1 = new QFilter("taskId", "=", task.getId());
        QFilter filter2 = new QFilter("type", "=", IdentityLinkType.PARTICIPANT);
        QFilter filter3 = new QFilter("userId", "=", userId);
        QFilter filter4 = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = new QFilter[] {filter1, filter2, filter3, filter4};

        List<HistoricIdentityLinkEntity> hiIdentityLinks =
            commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);
        if (hiIdentityLinks == null || hiIdentityLinks.isEmpty()) {
            return sendMsgAssignorIds;
        }

        DelegateSettingEntity delegate;
        for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
            delegate = commandContext.getDelegateSettingEntityManager().findById(hiIdentityLink.getDelegateId());
            if (delegate != null) {
                Boolean isSendMsg = delegate.isSendMsgToAssignor();
                if (isSendMsg != null && isSendMsg) {
                    sendMsgAssignorIds.add(delegate.getAssignorId());
                }
            }
        }

        return sendMsgAssignorIds;
    }

    /**
     * Builds and sends one message to userIds. The result name is parsed from JSON when its text
     * starts with "{" and ends with "}"; otherwise it is converted as plain text, and it stays
     * empty when missing. With a transfer name the template gets transfer name, subject, handler
     * and result; without one, subject, handler and result. A non-empty template scene makes it a
     * "message" type bound to the historic task entity. variables must be non-null.
     */
    private void buildAndSendMessage(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
        List<Long> userIds, ILocaleString messageContent, ILocaleString transferName, String tplScene) {
        Object auditName = variables.get(VariableConstants.AUDITNAME);
        ILocaleString auditNameLocale = new LocaleString();
        if (auditName != null) {
            if (auditName.toString().startsWith("{") && auditName.toString().endsWith("}")) {
                Map<String, String> map =
                    (Map<String, String>)SerializationUtils.fromJsonString(auditName.toString(), Map.class);
                if (WfUtils.isNotEmptyForMap(map)) {
                    auditNameLocale = LocaleString.fromMap(map);
                }
            } else {
                auditNameLocale = WfMultiLangUtils.getMultiLangValue(auditName.toString());
            }
        }

        MessageContext messageContext = MessageServiceUtil.buildMessageContext(task.getId());
        MessageInfo messageInfo =
            MessageServiceUtil.buildMessageInfo(task.getProcessInstanceId(), task.getTaskDefinitionKey());

        ILocaleString messageContentStr = new LocaleString();
        if (WfUtils.isNotEmpty(transferName)) {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, transferName, task.getSubject(),
                task.getTaskAssignee(), auditNameLocale);
        } else {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, task.getSubject(),
                task.getTaskAssignee(), auditNameLocale);
        }
        messageInfo.setMessageContent(messageContentStr);
        if (!WfUtils.isEmpty(tplScene)) {
            messageInfo.setTplScene(tplScene);
            messageInfo.setType("message");
            messageInfo.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
            messageContext.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
        }
        messageInfo.setUserIds(userIds);

        commandContext.getMessageService().sendMessage(messageContext, messageInfo);
    }

    /**
     * Core completion shared by the completion paths. It rejects pending delegations, runs the
     * complete listeners, records the last manually handled node and involves the handler in the
     * process. It then resumes delegated copies, deletes the task and closes the handler's
     * historic links. A task entering a boundary stops right after its listeners and is not
     * deleted here.
     */
    protected void executeTaskComplete(CommandContext commandContext, TaskEntity taskEntity, Long userId,
        Map<String, Object> variables, boolean localScope) {
        if (taskEntity.getDelegationState() != null
            && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
            throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
        }

        // Complete listeners run for business tasks and for any task whose current element is not
        // a YunzhijiaTask.
        if (taskEntity.isBizTask() || !(taskEntity.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask)) {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
        }

        if (HistoryConstants.EXECUTION_TYPE_ENTERBOUNDARY.equals(taskEntity.getExecutionType())) {
            return;
        }

        // Completions marked "from"=autoAudit do not update LASTUSERDEALNODE, so an automatic
        // approval is not taken as the last manual node. The marker is removed from the map.
        if (variables != null && variables.get("from") != null && "autoAudit".equals(variables.get("from"))) {
            variables.remove("from");
        } else {
            // Only tasks whose source is "wf" (case-insensitive) record the node.
            if (taskEntity.getSource().equalsIgnoreCase("wf")) {
                // 存储上一个手动处理的节点
                Object lastuserdealNode = taskEntity.getExecution().getVariableLocal(VariableConstants.LASTUSERDEALNODE);
                // Under strong control with the STARTSTRONGCONTROL marker, the node is not
                // recorded. Instead, the execution type is cleared on the task and on its historic
                // activity instance, which must exist.
                if (WfConfigurationUtil.isSupportStrongControl() && VariableConstants.STARTSTRONGCONTROL.equals(lastuserdealNode)) {
                    taskEntity.setExecutionType(null);
                    HistoricActivityInstanceEntity hiActInst =
                        commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskEntity.getId());
                    hiActInst.setExecutionType(null);
                    commandContext.getHistoricActivityInstanceEntityManager().update(hiActInst);
                } else {
                    ExecutionEntity execution = taskEntity.getExecution();
                    // YunzhijiaTask completions record the node on the parent execution.
                    if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
                        execution = execution.getParent();
                    }
                    execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, taskEntity.getTaskDefinitionKey());
                }
            }
        }

        if (userId == null || userId == 0L) {
            String currentUserId = RequestContext.get().getUserId();
            userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
        }
        // The handler is linked to the process instance as a DYNPARTICIPANT.
        if (userId != null && taskEntity.getProcessInstanceId() != null) {
            ExecutionEntity processInstanceEntity =
                commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
            commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, IdentityLinkType.DYNPARTICIPANT);
        }

        if (variables != null) {
            Object updateQSDone = variables.get(VariableConstants.UPDATEQSDONE);
            // A true UPDATEQSDONE is kept as a transient task variable for the deletion step only,
            // and removed after it.
            if (updateQSDone != null && (Boolean)updateQSDone) {
                taskEntity.setTransientVariable(VariableConstants.UPDATEQSDONE, updateQSDone);
            }
        }

        // Delegated copies are resumed before the task itself is deleted with reason
        // TASK_COMPLETE.
        new ResumeDelegateTasksCmd(taskEntity.getId(), DeleteReason.TASK_COMPLETE, userId).execute(commandContext);

        // Deletion goes through the command context's helper, which dispatches the completion
        // event first.
        commandContext.getTaskHelper().deleteTaskEntity(taskEntity, DeleteReason.TASK_COMPLETE, false, false);
        taskEntity.removeTransientVariable(VariableConstants.UPDATEQSDONE);
        updateHistoricIdentityLinkEntities(commandContext, taskEntity.getId(), userId);
    }

    /**
     * 更改该用户在任务上的历史待办，写入结束时间并计算处理时长
     */
    public void updateHistoricIdentityLinkEntities(CommandContext commandContext, Long taskId, Long userId) {
        HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        if (WfUtils.isEmpty(userId)) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        List<HistoricIdentityLinkEntity> historicIdentityLinkEntities =
            manager.findHistoricIdentityLinksByTaskIdUserId(taskId, userId);
        if (null == historicIdentityLinkEntities || 0 == historicIdentityLinkEntities.size()) {
            return;
        }
        Date currentDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
            entity.setEndTime(currentDate);
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }

    /**
     * Schedules an async trigger job that continues the task's execution. The execution is loaded
     * by id when it is not attached, and its current task is set first. For a sub-task whose
     * execution has a parent, the parent execution gets the parent task. Without an execution
     * nothing is scheduled.
     */
    public void planExecutionOperationAsync(CommandContext commandContext, TaskEntity taskEntity) {
        ExecutionEntity executionEntity = taskEntity.getExecution();
        if (executionEntity == null && taskEntity.getExecutionId() != null) {
            executionEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getExecutionId());
        }
        if (executionEntity != null) {
            executionEntity.setCurrentTask(taskEntity);
            // 父待办也要设置
            if (WfUtils.isNotEmpty(taskEntity.getParentTaskId())) {
                if (WfUtils.isNotEmpty(executionEntity.getParentId())) {
                    executionEntity.getParent().setCurrentTask(taskEntity.getParentTaskInstance());
                    executionEntity.getParent().setCurrentTaskId(taskEntity.getParentTaskId());
                }
            }
        }

        if (executionEntity != null) {
            JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }

    /**
     * Same scheduling for an execution already at hand; the execution must be non-null.
     */
    public void planExecutionOperationAsync(CommandContext commandContext, ExecutionEntity executionEntity) {

        JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /**
     * Reports whether node curNodeId is being reached through a rejection, walking back to the
     * nearest prior nodes. A called subprocess counts when its result variable equals
     * ENDTYPE_ABORTBYREJECTTOPARENTPROCESS. An audit or YunzhijiaTask node counts when its first
     * comment is "reject" or "forceReject" and its nextNodeId variable lists curNodeId. For
     * example, "UserTask2,UserTask3" with curNodeId "usertask3" gives true, since case is ignored.
     * Without a current activity instance the result is false.
     */
    public boolean isRejectTask(Long processInstanceId, Long currentActInstId, String curNodeId) {

        // 没有当前活动实例时无法判断，返回false
        if (WfUtils.isEmpty(currentActInstId)) {
            return false;
        }
        HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager =
            Context.getCommandContext().getHistoricVariableInstanceEntityManager();

        CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
        List<HistoricActivityInstanceEntity> lastNodes = findLastNodes(processInstanceId, currentActInstId, false);
        for (HistoricActivityInstanceEntity lastNode : lastNodes) {
            // 子流程节点：根据子流程结果变量判断
            if (BpmnModelUtil.instanceofCallActivity(lastNode.getActivityType())) {
                // The subprocess result variable is named from the activity id, an underscore and
                // SUBPROCESSRESULT.
                String subRetKey = String.format("%s_%s", lastNode.getActivityId(), VariableConstants.SUBPROCESSRESULT);
                List<ValueFields> valueFields = historicVariableInstanceEntityManager
                    .findHistoricVariableInstancesByProcessInstanceId(processInstanceId, new String[] {subRetKey});
                if (WfUtils.isNotEmptyForCollection(valueFields) && HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS.equals(valueFields.get(0).getValue())) {
                    return true;
                }
            } else {

                Long taskId = null;
                // YunzhijiaTask nodes keep their comments under the parent task id; audit nodes
                // keep them under their own task id.
                if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                    taskId = lastNode.getParentTaskId();
                }
                else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                    taskId = lastNode.getTaskId();
                }
                if (WfUtils.isNotEmpty(taskId)) {
                    List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                    if (list != null && list.size() > 0
                        && ("reject".equals(list.get(0).getDecisionType()) || "forceReject".equals(list.get(0).getDecisionType()))) {
                        HistoricVariableInstanceEntity task = historicVariableInstanceEntityManager
                            .findHistoricVariableInstancesByTaskIdAndVarName(taskId, VariableConstants.NEXTNODEID);
                        if (task != null && task.getValue() != null) {
                            String value = (String)task.getValue();
                            String[] split = value.split("\\,");
                            for (String nid : split) {
                                if (curNodeId.equalsIgnoreCase(nid)) {
                                    return true;
                                }
                            }

                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * 找到当前节点的最近的一个有效待办类节点列表
     */
    public List<HistoricActivityInstanceEntity> findLastNodes(Long processInstanceId, Long currentActInstId,
        boolean onlyUserAuditNode) {
        List<HistoricActivityInstanceEntity> lastNodes = new ArrayList<>();
        preLoop(lastNodes, processInstanceId, currentActInstId, onlyUserAuditNode);
        return lastNodes;
    }

    /**
     * Recursive step of findLastNodes. Incoming sequence flows of the current activity instance
     * are read from history; a YunzhijiaTask instance with none uses its source element instead.
     * Each flow's source instance is either passed through, restarting the walk from it, or added
     * to lastNodes. The first incoming entry that is not a sequence flow ends the scan of the
     * remaining entries.
     */
    private void preLoop(List<HistoricActivityInstanceEntity> lastNodes, Long processInstanceId, Long currentActInstId,
        boolean onlyUserAuditNode) {
        HistoricActivityInstanceEntityManager hisActivityManager =
            Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> lastSeqFlows =
            hisActivityManager.findByTargetId(processInstanceId, currentActInstId);
        if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
            HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
            if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
                lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
            }
        }
        for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
            if ("SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
                && !"StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
                HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());

                boolean loop = false, autoReject = false;
                if (activity != null) {
                    // Auto-approved audit nodes are passed through unless their configured
                    // automatic decision is a reject; those are kept and flagged autoReject. For
                    // example, an auto decision of type "approve" continues the walk, while
                    // "reject" keeps the node.
                    if (HistoryConstants.EXECUTION_TYPE_BYAUTO.equals(activity.getExecutionType())
                        && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                        AuditTask autoAuditTask = (AuditTask)bpmnModel.getFlowElement(activity.getActivityId());
                        // 自动审批节点：自动决策不是驳回时继续向前查找
                        loop = (autoAuditTask.getAutoAudit() == null) || !"reject".equalsIgnoreCase(BpmnModelUtil
                            .getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()));
                        autoReject = true;
                    } else {
                        // Skipped, automatic, notification and jumped nodes are passed through.
                        loop = HistoryConstants.EXECUTION_TYPE_SKIP.equals(activity.getExecutionType())
                            || BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
                            || BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
                            || HistoryConstants.EXECUTION_TYPE_JUMP.equals(activity.getExecutionType());
                    }
                }

                // In user-audit mode, automatic nodes other than auto rejections, and anything
                // that is not an audit task, are passed through as well.
                if (!loop && onlyUserAuditNode && (activity != null)) {
                    loop = (!autoReject && (HistoryConstants.EXECUTION_TYPE_BYAUTO.equals(activity.getExecutionType())))
                        || !BpmnModelUtil.instanceofAuditTask(activity.getActivityType());
                }

                if (loop) {
                    // The walk restarts from the source instance, whose id becomes the target of
                    // the next lookup.
                    preLoop(lastNodes, processInstanceId, activity.getId(), onlyUserAuditNode);
                } else {
                    lastNodes.add(activity);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns the activity id of the node that rejected back to the given activity instance, or
     * null.
     */
    public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {
        HistoricActivityInstanceEntity lastNode = getRejectHiActInstEntity(processInstanceId, currentActInstId);
        if (lastNode != null) {
            return lastNode.getActivityId();
        }

        return null;
    }

    /**
     * Returns the first user-audit predecessor whose first comment is "reject" or "forceReject",
     * or null when none qualifies. YunzhijiaTask comments are read under the parent task id.
     */
    public HistoricActivityInstanceEntity getRejectHiActInstEntity(Long processInstanceId, Long currentActInstId) {
        List<HistoricActivityInstanceEntity> lastNodes = findLastNodes(processInstanceId, currentActInstId, true);
        for (HistoricActivityInstanceEntity lastNode : lastNodes) {

            Long taskId = null;
            if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                taskId = lastNode.getParentTaskId();
            }
            else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                taskId = lastNode.getTaskId();
            }
            if (WfUtils.isNotEmpty(taskId)) {
                CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
                List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                if (CollectionUtil.isNotEmpty(list) && list.get(0) != null && ("reject".equals(list.get(0).getDecisionType())
                    || "forceReject".equals(list.get(0).getDecisionType()))) {
                    return lastNode;
                }
            }
        }

        return null;
    }

    /**
     * Deletes by id; the event is dispatched only when the task still exists.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (taskEntity != null) {
            dispatchEventListener(taskEntity, deleteReason);
        }
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade);
    }

    /**
     * Dispatches the deletion event before the entity manager removes the task.
     */
    public void deleteTaskEntity(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean cancel) {
        dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, deleteReason, cascade, cancel);
    }

    /**
     * Variant that passes the sub flag to the manager. The task must exist, because its display
     * flag is read while dispatching.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade, sub);
    }

    /**
     * 分发监听事件
     */
    private void dispatchEventListener(TaskEntity taskEntity, String deleteReason) {
        if (!DeleteReason.TASK_COMPLETE.equals(deleteReason) && !taskEntity.isDisplay()) {
            log.debug(String.format("qs_dispatchEventListener_taskEntity[%s], deleteReason[%s]", taskEntity.getId(), deleteReason));
            return;
        }

        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            log.debug("qs_dispatchEventListener_enabled");
            if (WfUtils.isNotEmpty(deleteReason)) {
                if (DeleteReason.TASK_COMPLETE.equals(deleteReason) || DeleteReason.YUNZHIJIATASK_COMPLETED.equals(deleteReason)) {
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COMPLETED, taskEntity));
                    log.debug("qs_dispatchEventListener_enabled_finish");
                } else if (DeleteReason.TASK_SKIP.equals(deleteReason) || DeleteReason.FIRST_USERTASK_SKIP.equals(deleteReason)) {
                    taskEntity.setTransientVariable("deleteReason", deleteReason);
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_SKIP, taskEntity));
                    taskEntity.removeTransientVariable("deleteReason");
                } else {
                    taskEntity.setTransientVariable("deleteReason", deleteReason);
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
                    taskEntity.removeTransientVariable("deleteReason");
                }
            } else {
                eventDispatcher.dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
            }
        }
    }

	@Deprecated
	public void updateTaskCompleteQuantitySummary(List<TaskEntity> taskEntities, Long assigneeId) {

	}
	/**
	 * 跳过任务
	 */
	public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		CommandContext commandContext = Context.getCommandContext();
		/* 子任务时跳过其父任务，并记录全部子任务ID用于会签处理 */
		TaskEntity parentTask = task;
		List<Long> taskIdsForComposite = new ArrayList<>();
		if (task.getParentTaskId()!=null) {
			parentTask = commandContext.getTaskEntityManager().findById(task.getParentTaskId());
			//记录父任务下所有子任务ID
			List<TaskEntity> subTasks = commandContext.getTaskEntityManager().findTasksByParentTaskId(task.getParentTaskId());
			if(subTasks != null) {
				for(Task subTask:subTasks) {
					taskIdsForComposite.add(subTask.getId());
				}
			}
		} else {
			taskIdsForComposite.add(task.getId());
		}
		// 添加保存变量参数
		if (variables != null) {
			task.setVariablesLocal(variables);
			// 若子任务
			if (!task.equals(parentTask)) {
				parentTask.setVariablesLocal(variables);
			}
		}
		// 移除优先级变量
		if (task.hasVariable("priority")) {
			task.removeVariable("priority");
		}

		//userId为空时取当前用户
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 :Long.parseLong(currentUserId);
		}
		executeSkipTask(commandContext, parentTask, userId, variables);
		//任务执行完毕，执行节点关联的流程实例的执行路径
		this.planExecutionOperationAsync(commandContext, task);
		//处理会签
		executeCompositeTask(taskIdsForComposite);
	}
	
	/**
	 * 处理组合任务
	 * @param taskIdsForComposite
	 */
	private void executeCompositeTask(List<Long> taskIdsForComposite) {
		if (taskIdsForComposite != null && !taskIdsForComposite.isEmpty()) {
			for (Long taskId : taskIdsForComposite) {
				dealWithCompositeTask(taskId);
			}
		}
	}
	
	/**
	 * 执行跳过任务
	 */
	private void executeSkipTask(CommandContext commandContext, TaskEntity taskEntity, Long userId, Map<String, Object> variables) {

		if (taskEntity.getDelegationState() != null && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		//userId为空时取当前用户
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0 :Long.parseLong(currentUserId);
		}
		// 参与人信息录入
		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, IdentityLinkType.SKIPER);
		}
		//跳过原因
		String skipReason = (String)taskEntity.getVariable(VariableConstants.SKIPREASON);
		//获取任务跳过的类型
		String executionType = (String)taskEntity.getVariable(VariableConstants.EXECUTIONTYPE);
		//云之家任务单独处理
		String taskDefKey = taskEntity.getTaskDefinitionKey();
		if (WfUtils.isNotEmpty(taskDefKey) && taskDefKey.contains("YunzhijiaTask")) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByParentTaskId(taskEntity.getId());
			for (TaskEntity task : tasks) {
				commandContext.getHistoryManager().recordActivityExecutionType(task.getExecution(), executionType, skipReason);
			}
		} else {
			commandContext.getHistoryManager().recordActivityExecutionType(taskEntity.getExecution(), executionType, skipReason);
		}
		commandContext.getTaskEntityManager().changeTaskExecutionType(taskEntity, executionType);

		// 触发任务完成监听器
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
		// 删除任务
		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task skip", false, false);
	}
	
	/**
	 * 执行自动审批功能
	 */
	public void autoAudit(DelegateExecution execution, TaskEntity task, Map<String, Object> variables, Long assigneeId) {

		String lastUserNode = (String)execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
		// START or STARTSTRONGCONTROL becomes STARTPROCESSINSTANCE, which setLastUsedDealNode
		// later turns back into START.
		if (WfUtils.isNotEmpty(lastUserNode) && (VariableConstants.START.equals(lastUserNode) || VariableConstants.STARTSTRONGCONTROL.equals(lastUserNode))) {
			execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.STARTPROCESSINSTANCE);
		}
		
		String executeType = HistoryConstants.EXECUTION_TYPE_BYAUTO;
		// A non-empty EXPIREAUTOAUDIT marks an expiry approval. History gets
		// EXECUTION_TYPE_BYEXPIREAUTO, and the "from" marker is not set, so executeTaskComplete
		// still records the node as the last one handled.
		String expireAutoAudit = (String)variables.get(VariableConstants.EXPIREAUTOAUDIT);
		if (WfUtils.isNotEmpty(expireAutoAudit)) {
			executeType = HistoryConstants.EXECUTION_TYPE_BYEXPIREAUTO;
		}
		Context.getProcessEngineConfiguration().getTaskEntityManager().changeTaskExecutionType(task, executeType);
		Context.getProcessEngineConfiguration().getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, 
				executeType, "AUTOAUDIT");
		
		Long taskId = task.getId();
		
		//添加备注
		addComment(taskId, execution.getProcessInstanceId(), assigneeId, null, variables);
		//非超期自动审批时标记来源为自动审批
		if (WfUtils.isEmpty(expireAutoAudit)) {
			variables.put("from", "autoAudit");
		}

		CompleteTask(task, assigneeId, variables, true);
		
		//抛出自动审批事件
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_AUTOAUDIT, task));
        }
		
	}
	
	/** 构建自动审批的流程变量 */
	private Map<String, Object> getAutoAuditVariables(ExecutionEntity exec, DecisionOption autoDecision) {
		Map<String, Object> variables = new HashMap<>();
		// 流程变量中添加是自动审批
		variables.put(VariableConstants.AUTOAUDIT, Boolean.TRUE);
		variables.put(VariableConstants.AUDITNUMBER, autoDecision.getNumber());
		variables.put(VariableConstants.DECISIONSCENE, autoDecision.getDecisionScene());
		String multiKey = BpmnModelUtil.getDecisionNameMultiKey(exec.getCurrentActivityId(), autoDecision.getId());
		variables.put(VariableConstants.AUDITNAME, BpmnModelUtil.getMultiLangFieldValue(
				exec.getProcessInstanceId(), multiKey, autoDecision.getName()));
		variables.put(VariableConstants.AUDITTYPE,  autoDecision.getAuditType());
		if ("terminate".equalsIgnoreCase(autoDecision.getAuditType())) {
			variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_AUDITABORT);
		}
		return variables;
	}

	/** 云之家任务：以尚未处理的参与人生成超期自动审批意见 */
	private void participantNotAsAutoAuditor(ExecutionEntity exec, Map<String, Object> variables) {
		if (exec.getCurrentFlowElement() instanceof YunzhijiaTask) {
			List<Long> userIds = new ArrayList<>();
			//串行审批时从历史参与人中取用户
			if (YunzhijiaTask.SERIAL_AUDIT.equals(((YunzhijiaTask)exec.getCurrentFlowElement()).getSignType())) {
				Long taskId = (exec.getTasks()!=null && !exec.getTasks().isEmpty())? exec.getTasks().get(0).getId(): null;
				QFilter qFilter1 = new QFilter("taskId", "=", taskId);
				QFilter qFilter2 = new QFilter("type", "=", IdentityLinkType.PARTICIPANT);
				QFilter[] filters = new QFilter[] {qFilter1,qFilter2};
				List<HistoricIdentityLinkEntity> userDys = Context.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
				for(HistoricIdentityLinkEntity user : userDys){
					userIds.add(user.getUserId());
				}
			} else {
				//查询此时位于节点上的用户
				userIds = (List)WfUtils.stringToCollection((String) exec.getCurrentTask().getVariable("teamMembers"), ",");
			}
			//查询此时已处理的用户
			List<Long> alreadyDealtuserIds = new ArrayList<>();
			// Sub-task comments carry the parent task id as group id, so the parent's current task
			// id finds who already acted; an empty id gives a null group.
			String groupId = WfUtils.isEmpty(exec.getParent().getCurrentTaskId()) ? null : String.valueOf(exec.getParent().getCurrentTaskId());

			QFilter filter1 = new QFilter("groupid", "=", groupId );
			QFilter[] qFilters = new QFilter[] {filter1};
			List<CommentEntity> alreadyDealtuserCommentEntity = Context.getProcessEngineConfiguration().getCommentEntityManager().findByQueryFilters(qFilters);
			if(null != alreadyDealtuserCommentEntity && !alreadyDealtuserCommentEntity.isEmpty()) {
				for (int i = 0; i < alreadyDealtuserCommentEntity.size(); i++) {
					alreadyDealtuserIds.add(alreadyDealtuserCommentEntity.get(i).getUserId());
				}
			}
			if(null != userIds && !userIds.isEmpty()) {
				//待处理的人员去掉处理完成的人员
				userIds.removeAll(alreadyDealtuserIds);
				ILocaleString username = new LocaleString();
				ILocaleString suffix = WfUtils.getPromptWordLocaleString("处理超期，自动审批","TaskHelper_31","bos-wf-engine");
				for (Long id : userIds) {

					StringBuilder userNames = null;
					ILocaleString name = WfUtils.findUserName(id);
					for (String key : suffix.keySet()) {
						String val = username.get(key);
						if (val == null) {
							userNames = new StringBuilder();
						}else {
							userNames = new StringBuilder(val);
						}
						userNames.append(name.get(key)).append("，");
						username.put(key,userNames.toString());
					}
				}
	            ILocaleString tip = new LocaleString();
	            for (Map.Entry<String, String> entry : suffix.entrySet()) {
					tip.put(entry.getKey(), String.format("%s %s", username.get(entry.getKey()), entry.getValue()));
				}
				variables.put(VariableConstants.AUDITMESSAGE, tip);
			}

		}
	}

	/**
	 * Chooses the participant an automatic approval is recorded under, and sets that user's name
	 * and default signature. For a YunzhijiaTask every link is visited, and the last one's user
	 * ends up as assignee. Otherwise exactly one PARTICIPANT link is required; with none or
	 * several, the incoming assigneeId is returned unchanged.
	 */
	private Long participantAsAutoAuditor(ExecutionEntity exec, Long assigneeId, Map<String, Object> variables) {
		/*若审批人数唯一，则转为单审批人自动审批*/
		List<IdentityLinkEntity> identityLinks = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());

		if (exec.getCurrentFlowElement() instanceof YunzhijiaTask) {
			if(null != identityLinks && !identityLinks.isEmpty()) {
				for (IdentityLinkEntity entity : identityLinks) {
					assigneeId = entity.getUserId();
					ILocaleString username = WfUtils.findUserName(assigneeId);
					variables.put("assignee", username);
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
				}
			}
		} else {
			if (identityLinks != null) {
				List<IdentityLinkEntity> participants = identityLinks.stream().filter(item -> IdentityLinkType.PARTICIPANT.equals(item.getType())).collect(Collectors.toList());
				if (participants != null && participants.size() == 1) {
					assigneeId = participants.get(0).getUserId();
					ILocaleString userName = WfUtils.findUserName(assigneeId);
					variables.put("assignee", userName);
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
					return assigneeId;
				}
			}
		}
		return assigneeId;
	}

	/**
	 * Keeps a non-empty existing signature. Otherwise it stores the user's default signature when
	 * SignatureUtils returns one.
	 */
	private static void handleSignature(Map<String, Object> variables, TaskEntity taskEntity, long currUserId) {
		Object signatureObj = variables.get("signature");
		if (WfUtils.isNotEmptyString(signatureObj)) {
			return;
		}
		String signature = SignatureUtils.getDefaultSignatureIfAllow(taskEntity, currUserId);
		if ( WfUtils.isNotEmptyString(signature)) {
			variables.put("signature", signature);
		}
	}


	/**处理驳回到指定节点的自动审批：驳回节点需人工处理时，设置驳回类型和驳回到的节点
	 * */

	private void putRejectVariables(ExecutionEntity exec, DecisionOption autoDecision, Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("reject")) {
			// 审批类型为驳回
			variables.put(VariableConstants.REJECTBACKTONODE, "false");
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(exec.getProcessDefinitionId(),
					exec.getProcessInstanceId());
			List<SelectNodesModel> rejectOptions = autoDecision.getRejectOptions();
			if(WfConfigurationUtil.isIgnoreNoThroughNode()) {
				rejectOptions = filterUnFlowThrough(rejectOptions, exec.getProcessInstanceId());
			}
			for (SelectNodesModel rejectOption : rejectOptions) {
				// 根据驳回节点的ID获取驳回节点，不是审核节点时直接驳回到该节点
				UserTask reUserTask = process.findFlowElementsOfTypeAndId(UserTask.class, rejectOption.getItemId(),
						false);
				if (!(reUserTask instanceof AuditTask)) {
					variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
					variables.put(VariableConstants.NEXTNODEID, rejectOption.getItemId());
					break;
				} else {
					//会被跳过的驳回节点不作判断
					boolean skip = DynamicFlowUtil.isSkipTask(reUserTask, exec.getCurrentTask(), exec).isSkip();
					if (skip) {
						continue;
					} else {
						AutoAudit reAutoAudit = ((AuditTask) reUserTask).getAutoAudit();
						if (reAutoAudit == null || !reAutoAudit.isAutoAuditWhenMatch()) {
							variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
							variables.put(VariableConstants.NEXTNODEID, rejectOption.getItemId());
							break;
						}
						// 判断指定的驳回节点是否满足该节点的自动审批条件，不满足便驳回到该节点
						ConditionType.logOpDesc(reAutoAudit.getAutoAuditCondition());
						// The condition instance key is built from the node number and
						// "autoAudit".
						boolean reAuto = ConditionUtil
								.hasTrueCondition(reAutoAudit.getAutoAuditCondition(), exec,
										ConditionUtil.getConInstKey(reUserTask.getNumber(), "autoAudit"));
						if (!reAuto) {
							/*驳回*/
							variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
							variables.put(VariableConstants.NEXTNODEID, rejectOption.getItemId());
							break;
						}
					}
				}
			}

			// With no remaining reject options and a decision set to reject to the parent process,
			// DYNTYPE_ABORTBYREJECTTOPARENTPROCESS is used instead.
			if (WfUtils.isEmptyForCollection(rejectOptions) && autoDecision.isRejectToParentProcessScene()) {
				/*无驳回节点且为驳回至父流程的场景时，驳回至父流程*/
				variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS);
			}
		}
	}

	/**
	 * Keeps, in order, the options whose item id occurs as an activity id in the process
	 * instance's history. For example, options [A, B, C] with only A and C visited give [A, C].
	 * Each option scans the whole history list.
	 */
	public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
		List<SelectNodesModel> nodeList = new ArrayList<>();
		List<HistoricActivityInstanceEntity> entities = Context.getCommandContext().
				getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procId);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			SelectNodesModel node = list.get(i);
			String nextNodeId = node.getItemId();
			int length = entities.size();
			for(int j = 0; j < length; j++) {
				if(nextNodeId.equals(entities.get(j).getActivityId())) {
					nodeList.add(node);
					break;
				}
			}
		}
		return nodeList;
	}


	/** 自动审批 */
	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId,
			ILocaleString auditMessage) {
		// 审批能否自动审批
		if (autoDecision == null) {
			log.warn(exec.getCurrentTaskId() + " 自动审批失败，原因：决策项为空或没有默认决策项！");
			return;
		}
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);

		//设置审批意见
		ILocaleString defaultMessage = WFMultiLangConstants.getAutoAuditDefaultMessageLocaleString();
		ILocaleString message = null;
		if (WfUtils.isEmpty(auditMessage)) {
			message = defaultMessage;
		} else if (auditMessage.getLocaleValue().contains(defaultMessage.getLocaleValue())) {
			message = auditMessage;
		} else {
			message = WfMultiLangUtils.getMultiLangValue(new LocaleString(SPERATER), auditMessage, defaultMessage);
		}
		variables.put(VariableConstants.AUDITMESSAGE, message);

		//设置执行人
		if (assigneeId == null) {
			assigneeId = -1L;
			variables.put("assignee", WFMultiLangConstants.getAutoAuditDefaultMessage());
		} else {
			User user = WfUtils.findUserById(assigneeId);
			variables.put("assignee", user != null ? user.getName() : null);
		}
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(),exec.getCurrentTaskId(), assigneeId));
		//设置签名，并在当前操作完成后执行自动审批
		handleSignature(variables, exec.getCurrentTask(), assigneeId);
		// Inside a ContinueProcessOperation, the approval is queued as a callback on that
		// operation. Otherwise it runs immediately through the engine's TaskHelper.
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(
					new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId)
			);
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}

	}

	/**
	 * Schedules an automatic approval driven by a node's AutoAudit settings. The opinion is the
	 * caller's, or else the node's translated opinion text; the assignee name is the node's
	 * translated handler name. Reject and terminate settings are then applied. With
	 * participant-as-auditor, exactly one non-delegated link makes that user the assignee;
	 * otherwise -1 is used. Scheduling follows the same callback-or-immediate rule as the other
	 * overloads.
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion) {

		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);

		//设置审批意见
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if (WfUtils.isNotEmpty(opinion)) {
			variables.put(VariableConstants.AUDITMESSAGE, opinion);
		} else {
			//审批多语翻译，若无，吐原文
			ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			// Falls back to the raw configured opinion when no translation exists.
			variables.put(VariableConstants.AUDITMESSAGE, multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}

		//设置执行人
		ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue != null ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));

		//驳回操作
		putRejectVariables(exec, autoDecision, variables);
		
		//终止操作
		putTerminateVariable(exec, autoDecision, variables);

		//参与人自动审批设置
		Long assigneeId = -1L;
		if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) {
			List<IdentityLinkEntity> identityLinks = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
			// Links with a delegate id are ignored, so delegates do not count toward the
			// single-participant rule.
			identityLinks = identityLinks.stream().filter(user -> WfUtils.isEmpty(user.getDelegateId())).collect(Collectors.toList());
			if (identityLinks.size() == 1) {
				assigneeId = identityLinks.get(0).getUserId();
				ILocaleString userName = WfUtils.findUserName(assigneeId);
				variables.put("assignee", userName); 
				handleSignature(variables, exec.getCurrentTask(), assigneeId);
			}
		}

		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(),exec.getCurrentTaskId(), assigneeId));
		//在当前操作完成后执行自动审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(
					new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId)
			);
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}

	}


	/**
	 * For terminate decisions, DYNTYPE_AUDITABORT is written directly to the execution as a
	 * variable, not into the map.
	 */
	private void putTerminateVariable(ExecutionEntity exec, DecisionOption autoDecision,  Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("terminate")) {
			exec.setVariable(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_AUDITABORT);
		}
	}

	
	/**
	 * Same as the overload above, plus an optional assignee name override; without
	 * participant-as-auditor, it lists the users who had not acted. With isAuto false, the
	 * AUTOAUDIT flag is removed, so completion sends messages and deals with to-dos as for a
	 * manual approval. With isAuto true, the activity id is stored as EXPIREAUTOAUDIT, which
	 * autoAudit uses to record an expiry approval.
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto){
        String activityId = exec.getCurrentActivityId();
        Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
        
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
        if (WfUtils.isNotEmpty(opinion)) { // 自定义意见不为空时，优先使用自定义意见
            variables.put(VariableConstants.AUDITMESSAGE, opinion);
        } else {
            ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
            variables.put(VariableConstants.AUDITMESSAGE, ((multiValue != null) ? multiValue : WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch())));
        }
        ILocaleString multiValue = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
        variables.put("assignee", ((multiValue != null) ? multiValue : WfUtils.getMultiLangValue(autoAudit.getProcessHandler())));
        putRejectVariables(exec, autoDecision, variables);
        putTerminateVariable(exec, autoDecision, variables);
        Long assigneeId = -1L;
        // The override is applied before participant handling, which may replace the assignee
        // again.
        if(WfUtils.isNotEmpty(assigneeName)) {
        	//指定了处理人名称时，覆盖默认处理人
        	variables.put("assignee", assigneeName);
        }
        if (Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor())) {
            //参与人作为自动审批人
            assigneeId = participantAsAutoAuditor(exec, assigneeId, variables);
        } else {
        	participantNotAsAutoAuditor(exec, variables);
        }
        if (!isAuto) {
            variables.remove(VariableConstants.AUTOAUDIT);
        } else {
            variables.put(VariableConstants.EXPIREAUTOAUDIT, activityId);
        }
        log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
        AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
        if(agendaOperation instanceof ContinueProcessOperation) {
        	((ContinueProcessOperation) agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
        } else {
        	TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        	taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
        }
    }
	
	/**
	 * Decides whether the approver is the process starter; this is checked only when the process
	 * sets autoAuditWhenSamePerson. Tasks reached through a rejection return false. Historic links
	 * are split into trustees (users whose current link has a delegate id) and approvers. A
	 * PARTICIPANT approver equal to the starter gives true; a trustee match counts only when
	 * isTrustHandle is false.
	 */
	public boolean isStarterSameAsAuditor(TaskEntity task) {
		CommandContext commandContext = Context.getCommandContext();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),task.getProcessInstanceId());
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
		    ExecutionEntity execution = task.getExecution();
		    TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		    boolean isReject = taskHelper.isRejectTask(execution.getProcessInstanceId(),execution.getCurrentActInstId(),task.getTaskDefinitionKey());
		    if (isReject) {
		        return false;
            }
			List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(task.getId());
			List<HistoricIdentityLinkEntity> approverEntities=new ArrayList<HistoricIdentityLinkEntity>(entities.size());
			List<HistoricIdentityLinkEntity> trusteeEntities=new ArrayList<HistoricIdentityLinkEntity>(entities.size());
			Set<Long> trusteeIds=new HashSet<Long>();
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			for(IdentityLinkEntity identityLink:identityLinks) {
                if(WfUtils.isNotEmpty(identityLink.getDelegateId())) {
                    trusteeIds.add(identityLink.getUserId());
                }
            }
			for(HistoricIdentityLinkEntity entity:entities) {
			    if(trusteeIds!=null&&!trusteeIds.isEmpty()&&trusteeIds.contains(entity.getUserId())) {
			        trusteeEntities.add(entity);
			    }else {
			        approverEntities.add(entity);
			    }
			}
			if (entities == null || entities.isEmpty()) {
				return false;
			}
			for (HistoricIdentityLinkEntity entity : approverEntities) {
				if (IdentityLinkType.PARTICIPANT.equals(entity.getType())
						&& task.getStarterId().equals(entity.getUserId())) {
					return true;
				}
			}
			if(!WfConfigurationUtil.isTrustHandle()) {
			    for(HistoricIdentityLinkEntity entity:trusteeEntities) {
                    if (IdentityLinkType.PARTICIPANT.equals(entity.getType())
                            && task.getStarterId().equals(entity.getUserId())) {
                        return true;
                    }
                }
			}
		}
		return false;
	}
	
	/**
	 * Deals with the request user's to-do for a task without completing it; a null task is
	 * ignored.
	 */
	public void quickCompleteTask(TaskEntity task,boolean batch) {
		CommandContext commandContext = Context.getCommandContext();
		if(task!=null) {
			commandContext.getMessageService().dealToDo(task, Long.parseLong(RequestContext.get().getUserId()),batch);
		}
	}
	
	/**
	 * Hands a non-empty task list to batch to-do handling for one user.
	 */
	public void quickBatchCompleteTask(List<TaskEntity> tasks,Long userId, boolean async) {
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		commandContext.getMessageService().batchDealToDo(tasks, userId, async);
	}
	
	/**
	 * Creates and schedules one compensation job for the task.
	 */
	public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        JobEntity job = commandContext.getJobManager().createCompensationTaskJob(task, variables);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }
	
	/**
	 * Creates one compensation job per task, inserts each, and schedules them in one batch inside
	 * a trace span. The same variables map is used for every job. "taskSource" is filled from the
	 * first task when absent and then left as is, so later tasks with another source do not
	 * replace it.
	 */
	public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {
		if(tasks==null||tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		JobManager jobManager = commandContext.getJobManager();
		JobEntityManager jobEntityManager=commandContext.getJobEntityManager();
		try (TraceSpan tracer = Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("planBatchCompensationTaskJob"))){
			JobEntity job=null;
			List<JobEntity> jobs=new ArrayList<>(0);
			for(TaskEntity task:tasks) {
				if (variables.get("taskSource") == null) {
					variables.put("taskSource", task.getSource());
				}
				job = jobManager.createCompensationTaskJob(task, variables);
				jobEntityManager.insert(job);
				jobs.add(job);
			}
			commandContext.getJobManager().batchScheduleAsyncJob(jobs);
		} 
	}

	/**
	 * Maps an audit result code, case-insensitively, to the approved, rejected or terminated
	 * label. Any other code, null included, gives the generic handled label.
	 */
	public static Object getHandledStatusDesc(String code) {
		if (WFAuditResultTypeEnum.approve.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已同意", "TaskHelper_11", "bos-wf-engine",
					new Object[0]);
		} else if (WFAuditResultTypeEnum.reject.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已驳回", "TaskHelper_12", "bos-wf-engine",
					new Object[0]);
		} else if (WFAuditResultTypeEnum.terminate.getValue().equalsIgnoreCase(code)) {
			return ResManager.loadKDString("已终止", "TaskHelper_13", "bos-wf-engine",
					new Object[0]);
		}
		return ResManager.loadKDString("已处理", "TaskHelper_14", "bos-wf-engine", new Object[0]);
	}
	
	/**
	 * Validates a task before submission; the status check throws for suspended or frozen tasks.
	 * The validate operation is chosen by audit type and category, and without one the result is
	 * true. An external interface receives the loaded bill. Otherwise an operation plugin is
	 * called with each non-null variable as text, plus entity number, business key, task id and
	 * the ignore-idempotent flag, and its success flag is returned.
	 */
	public boolean isValidate(TaskEntity task, Map<String, Object> variable) {
		String auditType = (String) variable.get(VariableConstants.AUDITTYPE);
		validateTaskStatus(task.getBillNo(), task.getSuspensionState(), String.valueOf(task.isActive()));
        String validateOp=TaskBehaviorUtil.getValidateOpByAuditTypeForTask(task.getValidateOperation(), auditType, task.getCategory());
        if (WfUtils.isNotEmpty(validateOp)) {
        	if(ExternalInterfaceUtil.isValidValue(validateOp)) {
        		//校验接口的规则：传入DynamicObject，返回bool值表示校验是否成功
            	DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(task.getBusinessKey(), task.getEntityNumber());
    			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
        	}else {
        		//校验插件的规则：返回OperationResult，表示成功或失败
            	Map<String, String> tmp = new HashMap<>();
    	        for (Map.Entry<String, Object> entry : variable.entrySet()) {
    	        	String key=entry.getKey();
    	        	Object obj=entry.getValue();
    	        	if (obj != null) {
					tmp.put(key, obj.toString());
    	        	}
    	        }
    	        tmp.put("entitynumber", task.getEntityNumber());
    	        tmp.put("businesskey", task.getBusinessKey());
    	        tmp.put("taskid", task.getId().toString());
    	        tmp.put(WfConstanst.IGNOREIDEMPOTENT, String.valueOf(true));
    			OperationResult ret = BusinessLogicServiceHelper.invokeOperationService(validateOp, task.getEntityNumber(), new Object[] { task.getBusinessKey() }, tmp,task,task.getExecution());
    			return ret.isSuccess();
        	}          
        }
		return true;
	}
	
    /**
     * Throws for a task whose suspension state is not the active code. Otherwise it throws for a
     * task whose active flag is the text "false".
     */
    public static void validateTaskStatus(String billNo ,String suspensionstate, String active) {
        if (!ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(suspensionstate)) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务“%s”为挂起状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_17", "bos-wf-engine",new Object[0]), billNo));
        }else if ("false".equalsIgnoreCase(active)) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务“%s”为冻结状态，不能提交，请稍后再试或联系管理员。", "TaskHelper_18", "bos-wf-engine",new Object[0]), billNo));
        }
    }
    
    /**
     * Folds a new node's participants into tasks they already hold under the same fork, for nodes
     * with a latest fork node only. The users' existing tasks in the process are fetched with ids
     * passed as a bracketed comma list; users [1, 2] give "(1,2)". When an existing task's node
     * leads, within at most 50 fork-model steps, to the same latest fork node, the new link is
     * pointed at that task as composite and hidden. The historic link is updated to match.
     */
    public void calcCompositeTask(DelegateExecution execution,UserTask userTask,List<Long> userIds,Map<String, IdentityLinkEntity> identityLinkMap) {
		CommandContext commandContext = Context.getCommandContext();
		Long proInstId=execution.getProcessInstanceId();
        Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),proInstId).getForkJoinModels();
        NodeForkJoinModel model = models.get(userTask.getId());
		if(model!=null&&WfUtils.isNotEmpty(model.getLatestForkNode())) {
			String forkNodeId=model.getLatestForkNode();
			Map<String, Map<String, Object>> userSameInfo=commandContext.getTaskEntityManager().findTasksByProInstIdAndUserId(proInstId,"("+WfUtils.listToString(userIds, ",")+")");
            if (!userSameInfo.isEmpty()) {
				IdentityLinkEntityManager ilkManager=commandContext.getIdentityLinkEntityManager();
				HistoricIdentityLinkEntityManager hilkManager=commandContext.getHistoricIdentityLinkEntityManager();
				for (Map.Entry<String, Map<String, Object>> entry : userSameInfo.entrySet()) {
	                String userString=entry.getKey();
	                Map<String, Object> tmp=entry.getValue();
	                String actId=(String)tmp.get("actId");
	                if (WfUtils.isNotEmpty(actId)) {
	    				NodeForkJoinModel tmpModel = models.get(actId);  		                                                         
	                    boolean flag=true;      
	                    int i=0;
	                    // The limit of 50 steps bounds the walk over fork models.
	                    while (tmpModel!=null&&WfUtils.isNotEmpty(tmpModel.getLatestForkNode())&&flag&&i<50) {
	                    	i++;
	                    	if(forkNodeId.equals(tmpModel.getLatestForkNode())) {
	                    		flag=false;
	                    	}else {
	                    		tmpModel=models.get(tmpModel.getNodeId());
	                    	}                                	
	                    }
	                    if(!flag) {
	                    	IdentityLinkEntity ile=identityLinkMap.get(userString);
							if(ile!=null) {
								Boolean isDisplay=ile.isDisplay();
								Long  compositeTaskId=(Long)tmp.get("taskId");                       	
								// Without a composite task id, the link keeps its own display
								// flag.
								if(!WfUtils.isEmpty(compositeTaskId)) {
									ile.setCompositeTaskId(compositeTaskId);
									isDisplay=false;
								}
				                ile.setDisplay(isDisplay);
				                ilkManager.update(ile);
				                HistoricIdentityLinkEntity hile=hilkManager.findById(ile.getId());
				                if(hile!=null) {
				                	hile.setCompositeTaskId(ile.getCompositeTaskId());
				                	hile.setDisplay(isDisplay);
				                	hilkManager.update(hile);
				                }
							}
	                    }
	                }          
	            }
            }				
		}
    }

	/**
	 * Reassigns composite links while open sibling tasks are removed. The parent is the current
	 * task for a jump, else the current task's parent. Open historic child tasks of that parent
	 * are cached as deleted for this command. Links composited onto them, except onto the current
	 * task, are rebuilt among links whose tasks survive. For each old composite id, one surviving
	 * link becomes the visible holder with composite id 0, and the others point to it, hidden.
	 * Historic links follow.
	 */
	public void voteNewCompiTask(DelegateExecution execution,boolean jump) {
	    Long parentTaskId = null;
	    CommandContext commandContext = Context.getCommandContext();
	    HistoricIdentityLinkEntityManager hilkManager=commandContext.getHistoricIdentityLinkEntityManager();
	    HistoricTaskInstanceEntityManager hiTaskMgr= commandContext.getHistoricTaskInstanceEntityManager();
	    if(jump) {
	        parentTaskId = execution.getCurrentTask().getId();//跳转操作
	    }else {
	        parentTaskId = execution.getCurrentTask().getParentTaskId();//其余非跳转操作
	    }
	    if(WfUtils.isNotEmpty(parentTaskId)) {
	        //拿到所有被删除的活动任务
	        QFilter parentTaskIdFilter = new QFilter("parentTaskId", "=", parentTaskId);
	        QFilter endtimeFilter = new QFilter("endTime", "is null", null);
	        List<HistoricTaskInstanceEntity> hiChildTasks = hiTaskMgr.findByQueryFilters(new QFilter[]{parentTaskIdFilter,endtimeFilter});
	        List<Long> passiveDeleteTaskIds=new ArrayList<>(hiChildTasks.size());
	        Set<String> pdts = new HashSet<String>(hiChildTasks.size());
	        for(HistoricTaskInstanceEntity ht : hiChildTasks) {
	            pdts.add(String.valueOf(ht.getId()));
	            passiveDeleteTaskIds.add(ht.getId());
	        }
	        if(!passiveDeleteTaskIds.isEmpty()) {
	            //设置删除缓存
	            String proInstIdStr=String.valueOf(execution.getProcessInstanceId());
	            String[] cachedDeletedTaskIds=pdts.toArray(new String[0]);
	            setDeletedCache(execution.getProcessInstanceId(),cachedDeletedTaskIds);
	            passiveDeleteTaskIds.remove(execution.getCurrentTask().getId());
	            //查询复合到这些任务上的参与人
	            QFilter filter = new QFilter("compositetaskid", "in", passiveDeleteTaskIds);
	            List<IdentityLinkEntity> identLinks = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {filter});
	            //进行数据过滤，只拿未被删除数据
	            List<IdentityLinkEntity> surviveLinks = new ArrayList<>();
	            // When the deleted-task cache is present, links of cached tasks are dropped;
	            // otherwise every found link is used.
	            if(WfCacheHelper.getDeletedTaskIds(proInstIdStr)!=null) {
	                List<String> deleteTasks= Arrays.asList(WfCacheHelper.getDeletedTaskIds(proInstIdStr));
	                for(IdentityLinkEntity i : identLinks) {
	                    if(!deleteTasks.contains(String.valueOf(i.getTaskId()))) {
	                        surviveLinks.add(i);
	                    }
	                }
	            }else {
	                surviveLinks = identLinks;
	            }
	            //获取需要进行的替换的候选任务
	            Map<String,Long> newCompiTaskIds=new HashMap<>();
	            // Holders are chosen first from links that have a parent task id; when several
	            // share one old id, the last one wins.
	            for(IdentityLinkEntity i : surviveLinks){
	            	if(WfUtils.isNotEmpty(i.getParenttaskid())) {
	                    newCompiTaskIds.put(String.valueOf(i.getCompositeTaskId()), i.getTaskId());
	            	}
	            }
	            //将未被删除的参与人的复合任务ID更新为新的复合任务ID
	            for(IdentityLinkEntity i : surviveLinks) {
	                String oldCompiTaskId=String.valueOf(i.getCompositeTaskId());
	                Long newCompiTaskId=newCompiTaskIds.get(oldCompiTaskId);//获取新的复合任务id
	                // Without such a link, the first surviving link seen for an old id becomes the
	                // holder. For example, links on tasks 11 and 12 both composited to removed
	                // task 10, neither with a parent task id: task 11's link gets composite 0 and
	                // is shown, and task 12's link gets 11 and is hidden.
	                if(WfUtils.isEmpty(newCompiTaskId)){
	                    newCompiTaskId=i.getTaskId();//使用当前id
	                    newCompiTaskIds.put(oldCompiTaskId, newCompiTaskId);
	                }
	                Boolean isDisplay=i.isDisplay();
	                if(i.getTaskId().equals(newCompiTaskId)) {
	                    i.setCompositeTaskId(0L);//新的复合候选任务的id则是0
	                    isDisplay=true;
	                }else {
	                    i.setCompositeTaskId(newCompiTaskId);
	                    isDisplay=false;
	                }
	                i.setDisplay(isDisplay);
	                commandContext.getIdentityLinkEntityManager().update(i);
	                HistoricIdentityLinkEntity hile=hilkManager.findById(i.getId());
	                if(hile!=null) {//更新历史
	                    hile.setCompositeTaskId(i.getCompositeTaskId());
	                    hile.setDisplay(isDisplay);
	                    hilkManager.update(hile);
	                }
	            }
	        }
	    }
	}

    /**
     * Adds task ids to a process instance's shared deleted-task cache for the life of the current
     * command. A close listener removes them after both successful and failed closes, so the ids
     * do not outlive the command.
     */
    public static void setDeletedCache(Long procinstanceId,String[] taskIds) {
        String proInstIdStr=String.valueOf(procinstanceId);
        WfCacheHelper.addDeletedTaskIds(proInstIdStr, taskIds);
        Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("updateDeleteTaskId") {
            public void closed(CommandContext commandContext) {
            	WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);  
            }
            
            public void closeFailure(CommandContext commandContext) {
            	WfCacheHelper.removeDeletedTaskIds(proInstIdStr, taskIds);      
            }
        });
        
    }

	/**
	 * 判断是否组合任务
	 */
	public static boolean isComposeTask(Long taskId) {
		boolean isComposeTask = false;
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fcreatedate createdate,a.fprocinstid procinstid from t_wf_execution a ");
		sb.append("inner join t_wf_task b on a.FID = b.Fprocinstid ");
		sb.append("where a.fisscope='1' and b.fid= ?");
		Map<String, Object> dt = DB.query(DBRoute.workflow, sb.toString(), new Object[] { taskId },
				new ResultSetHandler<Map<String, Object>>() {
					@Override
					public Map<String, Object> handle(ResultSet rs) throws SQLException {
						Map<String, Object> resultMap = new HashMap<String, Object>(2);
						// Only the first row of the query is read.
						if (rs.next()) {
							resultMap.put("createdate", rs.getDate("createdate"));
							resultMap.put("procinstid", rs.getLong("procinstid"));
							return resultMap;
						}
						resultMap.put("createdate", TimeServiceHelper.now());
						resultMap.put("procinstid", null);
						return resultMap;
					}
				});
		QFilter filter = new QFilter("compositetaskid", "=", taskId);// 组合任务的复合任务id为自己
		QFilter filter2 = null;
		if (dt.get("procinstid") != null) {
			filter2 = new QFilter("processInstanceId", "=", dt.get("procinstid"));
		}
		QFilter df = new QFilter("createDate", ">=", dt.get("createdate"));
		boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
				new QFilter[] { filter2, filter, df });
		if (exists)
			isComposeTask = true;
		return isComposeTask;
	}

	/**
	 * 判断是否被组合任务
	 */
	public static boolean isComposedTask(Long taskId) {
		boolean isComposedTask = false;
		if (WfUtils.isEmpty(taskId)) {
			return isComposedTask;
		}
		QFilter taskIdFilter = new QFilter("taskId", "=", taskId);
		QFilter compositeTaskIdFilter = new QFilter("compositetaskid", "!=", 0);
		boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
				new QFilter[] { taskIdFilter, compositeTaskIdFilter });
		if (exists)
			isComposedTask = true;
		return isComposedTask;
	}

	/**
	 * 处理组合任务
	 */
	public static void dealWithCompositeTask(Long taskId) {
		if (isComposeTask(taskId)) { // 处理组合任务：重设组合任务ID
			List<Long> compositeTaskIds = new ArrayList<Long>();
			compositeTaskIds.add(taskId);
			Context.getCommandContext().getProcessEngineConfiguration().getTaskService()
					.revoteCompositeTaskId(compositeTaskIds);
		} else if (isComposedTask(taskId)) { // 处理被组合任务：清空组合任务ID
			clearIdentityCompositeTaskId(taskId);
		}
	}

	/**
	 * 清空被组合任务的组合任务ID
	 */
	public static void clearIdentityCompositeTaskId(Long taskId) {
		IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext()
				.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		for (IdentityLinkEntity identityLinkEntity : identityLinks) {
			identityLinkEntity.setCompositeTaskId(0L);
			identityLinkEntity.setDisplay(Boolean.TRUE);
			identityLinkEntityManager.update(identityLinkEntity);
		}
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = Context.getCommandContext()
				.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> hiIdentityLinks = historicIdentityLinkEntityManager
				.findHistoricIdentityLinksByTaskId(taskId);
		for (HistoricIdentityLinkEntity historicIdentityLinkEntity : hiIdentityLinks) {
			historicIdentityLinkEntity.setCompositeTaskId(0L);
			historicIdentityLinkEntity.setDisplay(Boolean.TRUE);
			historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

		}
	}

	/**
	 * 任务自动传阅
	 */
	public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, DelegateExecution execution,
			Long taskId, List<Long> userIds, ILocaleString suggestion) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (execution != null && circulateModel != null && circulateModel.isCirculateWhenMatch()) {
			Circulate circulate = circulateModel.getCirculate();
			if (circulate != null) {
				try {
					ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext
							.getProcessEngineConfiguration();
					String businessKey = execution.getBusinessKey();
					if (CollectionUtil.isEmpty(userIds)) {
						List<ParticipantModelEntityImpl> participants = circulate.getParticipant();
						ParticipantCalculator participantCalculator = processEngineConfigurationImpl
								.getParticipantCalculator();
						ConditionType.logConditionKey("participantAutoCirculate");
						userIds = participantCalculator.getUserIds(businessKey, execution, participants);
						ConditionType.removeConditionKey();
					}
					String suggestionMultiKey;
					if (suggestion == null) {
						suggestion = new LocaleString();
						suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion", userTask.getId());
						ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(
								execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion());
						if (WfUtils.isEmpty(suggestionExpression))
							suggestionExpression = new LocaleString(circulate.getSuggestion());
						DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey,
								execution.getEntityNumber());
						for (Map.Entry<String, String> entry : suggestionExpression.entrySet()) {
							String key = entry.getKey();
							execution.setVariable(LANG, key);
							String suggestionParser = ExpressionCalculatorUtil
									.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
							suggestion.setItem(key, suggestionParser);
						}
					}
					Long senderId = 0L;
					this.log.debug(String.format("自动传阅自动处理已组装完参数，准备发送传阅消息：taskId：%s，userIds：%s，suggestion：%s", new Object[] { taskId,
							userIds, suggestion }));
					processEngineConfigurationImpl.getTaskService().taskCirculation(taskId, userIds, suggestion,
							senderId);
				} catch (Exception e) {
					String content = String.format(ResManager.loadKDString(
							"您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%4$s意见”解析出错，“%5$s”：“%6$s”。",
							"TaskHelper_19", "bos-wf-engine", new Object[0]),
							((ExecutionEntity) execution).getEntraBillName(), userTask.getName(),
							WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName(),
							e.getClass().getName(), e.getMessage());
					throw new WFCirculateParserException(null, WFErrorCode.circulateParserError(),
							WfConfigurationUtil.getCirculationName(), content);
				} finally {
					execution.removeVariable(LANG);
				}
			}
		}
	}

	/**
	 * 根据处理人的用户Id列表获取处理人的名称（按语言）的拼接
	 */
	public ILocaleString getParticipantName(List<Long> destUserIds) {
		User user = null;
		ILocaleString retName = new LocaleString();
		int size = destUserIds.size();
		for (int i = 0; i < size; ++i) {
			Long destUserId = destUserIds.get(i);
			user = WfUtils.findUserById(destUserId);
			ILocaleString name = null;
			if ((user != null) && ((name = user.getName()) != null)) {

				for (Map.Entry<String, String> entry : name.entrySet()) {
					String key = entry.getKey();
					String value = retName.get(key);
					StringBuilder sb = null;
					if (value == null) {
						sb = new StringBuilder();
					} else {
						sb = new StringBuilder(value);
					}
					sb.append(name.get(key));
					if (i < size - 1) {
						sb.append(",");
					}
					retName.put(key, sb.toString());
				}
			} else {
				this.log.debug(String.format("找不到用户：%s 或该用户的Name为空！", destUserId));
			}
		}
		return retName;
	}

	/**
	 * 封装被驳回节点的变量
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		wrapBackToRejectVariables(commandContext, task, variables, null, null);
	}

	@Deprecated
	public boolean wrapBackToRejectVariablesRe(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		return false;
	}

	/**
	 * For a task handled again after rejection (handle state "dismissed"), decides whether
	 * submitting returns straight to the node that rejected it. If so, it sets NEXTNODEID, the
	 * dynamic type name and DYNTYPE_BACKTOREJECTNODE. The default comes from the
	 * "backrejectednode" variable or the node setting, and dynamic rules can override it when
	 * rejecting and going back is allowed. The target must not be blocked by the fork/join
	 * structure, the back-to-node rules or a sensitive-field change entry.
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		Object name = variables.get(VariableConstants.AUDITNAME);
		String category = task.getCategory();
		// SSC image-upload tasks store an upload-image prompt as the audit name. Audit tasks use a
		// re-approve prompt, but only as the dynamic type name.
		if ("SSCImageUploadNew".equalsIgnoreCase(category)) {
			name = WfUtils.getPromptWordLocaleString("上传影像", "TaskHelper_32", "bos-wf-engine");
			variables.put(VariableConstants.AUDITNAME, name);
		} else if (BpmnModelUtil.instanceofAuditTask(category)) {
			name = WfUtils.getPromptWordLocaleString("重新审批", "TaskHelper_33", "bos-wf-engine");
		}
		if (task.getHandleState().equals("dismissed")) {
			// 是否动态设置了 驳回并退回 和 退回指定的驳回节点 规则：若未进行动态设置，则默认不允许
			boolean goRejectActivity = false;
			boolean isBackRejectedActivity = isBackRejectedActivity(variables, bpmnModel, task, userTask);
			if (isBackRejectedActivity) {
				goRejectActivity = true;
			}

			// 驳回是否回退指定的驳回节点
			boolean isRejectBackToNode = false;

			String allowRejectAndGoBack = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(),
					VariableConstants.ALLOWREJECTANDGOBACK);

			// 驳回并退回 && 退回指定的驳回节点
			if (Boolean.TRUE.toString().equalsIgnoreCase(allowRejectAndGoBack)) {
				// 获取动态规则
				String rejectBackToNode = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(),
						VariableConstants.REJECTBACKTONODE);

				// "true" returns to the rejecting node and marks back-to-node, "false" stays on
				// the current flow, and anything else uses the variable recorded at rejection
				// time.
				if (Boolean.TRUE.toString().equalsIgnoreCase(rejectBackToNode)) { // 退回指定的驳回节点
					goRejectActivity = true;
					isRejectBackToNode = true;
				} else if (Boolean.FALSE.toString().equals(rejectBackToNode)) { // 退回当前节点
					goRejectActivity = false;
				} else { // 根据驳回时记录的变量判断
					goRejectActivity = isRejectBackToNode(commandContext, task);
					isRejectBackToNode = goRejectActivity;
				}
			}

			if (goRejectActivity) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext
						.getHistoricActivityInstanceEntityManager();
				HistoricActivityInstanceEntity actInst = historicActivityInstanceEntityManager
						.findActivityByTaskId(task.getId());
				if (actInst != null) {
					String rejectNodeId = getRejectNodeId(task.getProcessInstanceId(), actInst.getId());
					if (bpmnModel == null) {
						bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
								task.getProcessInstanceId());
						userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
					}

					// 驳回节点处于分支汇聚结构时，判断能否回到驳回节点
					boolean canBackRejectedNode = true;
					// When returning is the node's own setting, a reject target that is a join
					// node is refused. Otherwise both nodes must share the same fork structure; a
					// target missing from the fork models is allowed.
					if(isBackRejectedActivity) {
						Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
						if(WfUtils.isNotEmpty(rejectNodeId) && !models.isEmpty() && models.get(rejectNodeId) != null) {
							String srcNodeId = task.getTaskDefinitionKey();
							NodeForkJoinModel targetModel = models.get(rejectNodeId);
							NodeForkJoinModel srcModel = models.get(srcNodeId);
							
							if(targetModel !=null && targetModel.isJoinNode()) {
								canBackRejectedNode = false;
							}else if(targetModel !=null && srcModel !=null) {
								canBackRejectedNode = targetModel.getForkStructure().equals(srcModel.getForkStructure());
							}
						}
						log.debug(String.format("rejectNodeId[%s],canSubmitToReject[%s]",rejectNodeId,canBackRejectedNode));
					}
					// 驳回并退回指定的驳回节点
					boolean canRejectBackToNode = true;
					FlowElement rejectFlowElement = bpmnModel.getFlowElement(rejectNodeId);
					// A reject target that is neither an audit nor a YunzhijiaTask blocks the
					// return, unless the node itself is set to return.
					if (rejectFlowElement != null
							&& !BpmnModelUtil.instanceofAuditTask(rejectFlowElement.getType()) && 
							!BpmnModelUtil.instanceofYunzhijiaTask(rejectFlowElement.getType()) && !isBackRejectedActivity) {
						isRejectBackToNode = false;
						canRejectBackToNode = false;
					} else if (isRejectBackToNode) {
						// 当前节点为分支节点且内部驳回后的通过方式为“all”时，不退回指定的驳回节点
						if (userTask !=null
								&& ForkJoinUtils.isForkNode(userTask)
								&& "all".equals(userTask.getPassTypeAfterInnerReject())) {
							canRejectBackToNode = false;
						}

						// When no rejecting node was found, the fallback uses the node of the
						// latest rejected task.
						if (WfUtils.isEmpty(rejectNodeId)) {
							rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
						}
					}

					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
							task.getTaskDefinitionKey());
					Object sensitivefieldinfo = variables.get(buildSensitiveFieldKey);
					if (canBackRejectedNode && canRejectBackToNode && WfUtils.isNotEmpty(rejectNodeId) && null == sensitivefieldinfo) {
						variables.put(VariableConstants.NEXTNODEID, rejectNodeId);
						variables.put(VariableConstants.DYNTYPENAME, name);
						variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_BACKTOREJECTNODE);
					}
				}
			}
		}
	}

	/**
	 * 提交后是否回到驳回节点
	 */
	private boolean isBackRejectedActivity(Map<String, Object> variables, BpmnModel bpmnModel, TaskEntity task,
			UserTask userTask) {
		boolean isBackRejectedActivity = false;
		String backRejectedNode = (String) variables.get("backrejectednode");
		if (Boolean.TRUE.toString().equalsIgnoreCase(backRejectedNode)) {
			isBackRejectedActivity = true;
		} else {
			bpmnModel = (bpmnModel == null)
					? ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
					: bpmnModel;
			if (bpmnModel != null) {
				userTask = (userTask == null) ? (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey())
						: userTask;
				isBackRejectedActivity = userTask != null ? userTask.isBackRejectedActivity() : false;
			}
		}
		return isBackRejectedActivity;
	}

	/**
	 * Reads the rejectBackToNode variable recorded for the task that rejected here. The current
	 * activity instance is the execution's for a top-level YunzhijiaTask, else the historic one
	 * for the task. The rejecting task comes from history (the parent task id for YunzhijiaTask),
	 * or failing that the newest historic task of the process in handle state "reject". The
	 * variable must be "true" in any case. When no task is found, the task id stays 0.
	 */
	public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
		boolean isRejectBackToNode = false;
		Long currentActInstId = Long.valueOf(0L);

		if (WfUtils.isEmpty(taskEntity.getParentTaskId())
				&& BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) {
			currentActInstId = taskEntity.getExecution().getCurrentActInstId();
		} else {
			HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
					.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
			if (hiActInst != null) {
				currentActInstId = hiActInst.getId();
			}
		}

		Long taskId = Long.valueOf(0L);
		Long processInstanceId = taskEntity.getProcessInstanceId();
		HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(processInstanceId,
				currentActInstId);
		if (rejectHiActInstEntity != null) {
			taskId = rejectHiActInstEntity.getTaskId();
			if ("YunzhijiaTask".equals(rejectHiActInstEntity.getActivityType()))
				taskId = rejectHiActInstEntity.getParentTaskId();
		} else {
			QFilter filter1 = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter filter2 = new QFilter("handleState", "=", "reject");
			QFilter[] filters = { filter1, filter2 };

			List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager()
					.findByQueryFilters(filters, "id,taskDefinitionKey,category,parentTaskId", "createdate desc");
			if (hiTasks != null && !hiTasks.isEmpty()) {
				HistoricTaskInstanceEntity hiTask = hiTasks.get(0);
				taskId = hiTask.getId();
				if ("YunzhijiaTask".equals(hiTask.getCategory())) {
					taskId = hiTask.getParentTaskId();
				}
			}
		}
		HistoricVariableInstanceEntityManager hiVariableManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		QFilter qfilter1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter qfilter2 = new QFilter("taskId", "=", taskId);
		QFilter qfilter3 = new QFilter("name", "=", "rejectBackToNode");

		QFilter[] qFilters = { qfilter1, qfilter2, qfilter3 };
		List<HistoricVariableInstanceEntity> hiVariables = hiVariableManager.findByQueryFilters(qFilters,
				String.format("%s,%s", new Object[] { "textValue", "typeName" }), null);
		if (hiVariables != null && !hiVariables.isEmpty()) {
			String textValue = hiVariables.get(0).getTextValue();
			if (Boolean.TRUE.toString().equalsIgnoreCase(textValue)) {
				isRejectBackToNode = true;
			}
		}
		return isRejectBackToNode;
	}

    /**
     * 获取退回到节点时的退回节点id
     *
     * @param commandContext 查询历史节点数据用
     * @param taskEntity 当前任务
     * @return 退回节点id，未找到时为空字符串
     */
    public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
        String rejectNodeId = "";
        HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
            .getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity hiActInst = null;
        if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
            Long parentTaskId =
                WfUtils.isNotEmpty(taskEntity.getParentTaskId()) ? taskEntity.getParentTaskId() : taskEntity.getId();
            hiActInst =
                hiActivityInstManager.findActivityByYzjAuditParentTaskId(taskEntity.getProcessInstanceId(), parentTaskId);
        } else {
            hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
        }
        if (hiActInst != null) {
            HistoricActivityInstanceEntity rejectHiActInstEntity =
                getRejectHiActInstEntity(taskEntity.getProcessInstanceId(), hiActInst.getId());
            if (rejectHiActInstEntity != null) {
                rejectNodeId = rejectHiActInstEntity.getActivityId();
            } else {
                // 取最近一次驳回任务所在的节点
                QFilter filter1 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
                List<String> handleStates = new ArrayList<>(2);
                handleStates.add("reject");
                handleStates.add("forceReject");
                QFilter filter2 = new QFilter("handleState", "in", handleStates);
                QFilter[] filters = {filter1, filter2};
                List<HistoricTaskInstanceEntity> hiTasks =
                    commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters, "id,taskDefinitionKey",
                        "createdate desc");
                if (hiTasks != null && !hiTasks.isEmpty()) {
                    rejectNodeId = hiTasks.get(0).getTaskDefinitionKey();
                }
            }
        }
        return rejectNodeId;
    }

    /***
     * 添加分类信息
     */
    public static Long addGroupInfo(TaskEntity taskEntity, ExecutionEntity execution) {
        Map<String, Object> variables = execution.getProcessInstance().getVariables();
        String groupById = (String)variables.get("groupby_id");
        TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();
        Long groupId = 0L;
        if (WfUtils.isEmpty(groupById)) {
            String bizTraceNo = taskEntity.getBizTraceNo();
            if (WfUtils.isNotEmpty(bizTraceNo)) {
                groupId = getTaskToDoGroupEntityId(groupManager, new LocaleString(bizTraceNo), bizTraceNo);
            }
            return groupId;
        }
        String multiKey = String.format("node_1.variableGroup.variables.[%s].grouprealvalue.showinfo", groupById);
        ILocaleString showInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, null);
        if (WfUtils.isEmpty(showInfo)) {
            return groupId;
        }
        ILocaleString groupName = new LocaleString();
        DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        Set<Map.Entry<String, String>> showInfos = showInfo.entrySet();
        for (Map.Entry<String, String> si : showInfos) {
            String lang = si.getKey();
            // The transient "lang" variable gives the parser the language being built, and is
            // removed after the loop.
            execution.setTransientVariable("lang", lang);
            String name = ExpressionCalculatorUtil.contentParser(si.getValue(), obj, execution, true);
            name = (name.length() <= 500) ? name : name.substring(0, 500);
            groupName.setItem(lang, name);
        }
        execution.removeTransientVariable("lang");
        String groupRule = (String)variables.get("groupby_rule");
        groupRule = ExpressionCalculatorUtil.contentParser(groupRule, obj, execution, true);
        groupRule = (groupRule.length() <= 500) ? groupRule : groupRule.substring(0, 500);
        // groupby_node must be present when grouping by a variable, because it is unboxed.
        Boolean isGroupbynode = (Boolean)variables.get("groupby_node");
        // 如果按节点分组，需要将节点标识拼接进去
        if (isGroupbynode) {
            FlowElement currentFlowElement = taskEntity.getExecution().getCurrentFlowElement();
            StringBuilder sb = new StringBuilder();
            if (currentFlowElement instanceof UserTask
                && WfUtils.isNotEmpty(((UserTask)currentFlowElement).getBizIdentifyKey())) {
                groupRule = sb.append(groupRule).append("_").append(((UserTask)currentFlowElement).getBizIdentifyKey())
                    .toString();
            } else {
                groupRule = sb.append(groupRule).append("_").append(taskEntity.getTaskDefinitionKey()).toString();
            }
        }
        groupId = getTaskToDoGroupEntityId(groupManager, groupName, groupRule);
        return groupId;
    }

    /**
     * Finds or creates the group for a rule. A stored group with the same rule and the same name
     * text (ignoring case) returns its group number. Otherwise a distributed lock on the rule is
     * tried for up to 60 seconds, and failing to get it returns 0. Under the lock the rule is
     * looked up again, so callers that raced reuse a group created meanwhile. A new group is
     * created by AddTaskGroupCmd in a new transaction.
     */
    private static Long getTaskToDoGroupEntityId(TaskToDoGroupEntityManager groupManager, ILocaleString groupName,
        String groupRule) {
        Long groupId = 0L;
        List<TaskToDoGroupEntity> groups = groupManager.getTaskToDoGroupEntityByRule(groupRule);
        for (int i = 0; i < groups.size(); i++) {
            TaskToDoGroupEntity group = groups.get(i);
            if (WfUtils.isNotEmpty(group.getName()) && WfUtils.isNotEmpty(groupName)) {
                if (WfUtils.isNotEmpty(groupName.toString())
                    && groupName.toString().equalsIgnoreCase(group.getName().toString())) {
                    groupId = group.getGroupNumber();
                    return groupId;
                }
            }
        }

        try (DLock lock = DLock.create(String.format(LockConstants.UPDATETOHANDLEGROUP, groupRule)).fastMode()) {
            if (!lock.tryLock(60000L)) {
                return groupId;
            }
            QFilter f1 = new QFilter("rule", "=", groupRule);
            DynamicObject[] dyobjs = BusinessDataServiceHelper.load("wf_tohandlegroup", "id",
                new QFilter[] {f1});
            if (dyobjs != null && dyobjs.length > 0) {
                return dyobjs[0].getLong("id");
            } else {
                ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext().getProcessEngineConfiguration();
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                groupId = processEngineConfiguration.getCommandExecutor().execute(commandConfig, new AddTaskGroupCmd(groupRule, groupName));
                return groupId;
            }
        }
    }

    /**
     * Handles repeat approval for a task with a single identity link. First, after-audit control
     * skips the task with decision "Consent" when the same user handles a later node, and logs
     * that node. Otherwise, an audit or YunzhijiaTask node with repeat handling enabled looks for
     * the user's earlier approval, among adjacent nodes or across the whole process, whose result
     * number is an approve option here. In "auto" mode it approves automatically with that option;
     * in "skip" mode it skips with the earlier number.
     */
    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long transfererId) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null && task.getIdentityLinks().size() == 1) {
            Long processInstanceId = task.getProcessInstanceId();
            Long prodefid = task.getProcessDefinitionId();
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(prodefid, processInstanceId);
            FlowElement ele = process.getFlowElement(task.getTaskDefinitionKey());
            ExecutionEntity execution = task.getExecution();

            // 审批人后审控制：与后续节点处理人相同时跳过当前任务
            if (WfAfterAuditUtil.canDoAfterAudit(task)) {
                IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
                IPreComputorRecordItem item =
                    PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), transfererId);
                task.setExecution(execution);
                if (item != null) {
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    Map<String, Object> variables = new HashMap<>();
                    variables.put(VariableConstants.AUDITNUMBER, "Consent");
                    taskHelper.skipTask(task, transfererId, variables);
                    saveOperationLog(task.getId(), item.getNodeName()); // 记录日志
                    Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                        HistoryConstants.EXECUTION_TYPE_SKIP, SkipReason.SAMEPARTICIPANT);
                    return;
                }
            }

            if (ele instanceof AuditTask || ele instanceof YunzhijiaTask) {
                AuditTask auditTask = (AuditTask)ele;
                if (!auditTask.isRepeaterbtn()) // 没开启重复审批处理
                {
                    return;
                }
                String repeaterModel = auditTask.getRepeaterModel();
                Boolean adjacentnodeonly = auditTask.isAdjacentnodeonly(); // 是否只判断相邻节点
                Map<String, DecisionOption> approvalNumbers = new HashMap<>();
                // Only decision options of type "approve" can be reused from history.
                for (DecisionOption op : auditTask.getDecisionOptions()) {
                    if ("approve".equals(op.getAuditType())) {
                        approvalNumbers.put(op.getNumber(), op); // 只处理同意类型
                    }
                }

                Map<String, String> remainSourceIdKeyMap = new HashMap<>();
                List<Long> transfererIds = new ArrayList<>();
                transfererIds.add(transfererId);

                List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>();
                if (adjacentnodeonly) { // 只处理相邻节点
                    repeaterApprovalInfo =
                        TaskUtils.getRepeaterAdjacentNodes(transfererIds, execution.getProcessInstanceId(), auditTask.getId());
                } else {
                    repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(transfererIds, processInstanceId,
                        prodefid, execution, remainSourceIdKeyMap);
                }

                String hiAuditNumber = "";
                ILocaleString auditMessage = new LocaleString();
                Long hicommentId = 0L;
                // The first history entry that has an approve number and a non-empty comment id is
                // taken.
                for (Map<String, String> appInfo : repeaterApprovalInfo) {
                    String num = appInfo.get("resultNumber");
                    if (!approvalNumbers.containsKey(num)) {
                        continue;
                    }
                    // 历史表comment中存的数据 comment id和审批结果
                    hicommentId = Long.valueOf(appInfo.get("commentId"));
                    hiAuditNumber = appInfo.get("resultNumber");
                    if (WfUtils.isNotEmpty(hicommentId)) {
                        CommentEntity comment =
                            Context.getCommandContext().getCommentEntityManager().findById(hicommentId);
                        auditMessage = comment.getCommentMessage();
                        break;
                    }
                }

                if ("auto".equals(repeaterModel)) {
                    if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
                        Map<String, Object> variables = new HashMap<>();
                        DecisionOption autoDecision = approvalNumbers.get(hiAuditNumber);
                        variables.put(VariableConstants.AUTOAUDIT, true);
                        variables.put(VariableConstants.AUDITNUMBER, autoDecision.getNumber());

                        String multiKey =
                            BpmnModelUtil.getDecisionNameMultiKey(execution.getActivityId(), autoDecision.getId());
                        ILocaleString autoDecisionName = BpmnModelUtil.getMultiLangFieldValue(
                            execution.getProcessInstanceId(), multiKey, autoDecision.getName());
                        ILocaleString auto = WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1",
                            "bos-wf-engine");
                        // The audit name is the decision name followed by the auto prompt, so name
                        // N and prompt P give "NP". It is also the message, unless the earlier
                        // comment had one.
                        ILocaleString auditName =
                            WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s"), autoDecisionName, auto);

                        variables.put(VariableConstants.AUDITNAME, auditName);
                        variables.put(VariableConstants.AUDITTYPE, autoDecision.getAuditType());
                        variables.put(VariableConstants.AUDITMESSAGE, auditName);
                        variables.put(VariableConstants.DECISIONSCENE, autoDecision.getDecisionScene());
                        if (WfUtils.isNotEmpty(auditMessage)) {
                            variables.put(VariableConstants.AUDITMESSAGE, auditMessage);
                        }
                        // 自动审批
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        taskHelper.autoAudit(execution, task, variables, transfererId);
                    }

                } else if ("skip".equals(repeaterModel)) {
                    if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        Map<String, Object> variables = new HashMap<>();
                        variables.put(VariableConstants.AUDITNUMBER, hiAuditNumber);
                        taskHelper.skipTask(task, transfererId, variables);
                        Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                            HistoryConstants.EXECUTION_TYPE_SKIP, SkipReason.SAMEPARTICIPANT);
                    }
                }
            }
        }
    }

    /**
     * Records a "comment" operation log with a background terminal. Its note comes from a
     * localized template filled with the later node's name.
     */
    private void saveOperationLog(Long taskId, ILocaleString nodeName) {
        CommandContext commandContext = Context.getCommandContext();
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("comment");
        operationLog.setNote(
            WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("审批人后审控制，与后序节点（%s）处理人相同",
                "AuditTaskActivityBehavior_3", "bos-wf-engine"), nodeName));
        operationLog.setTerminalWay("background");
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 设置任务的优先级
     */
    public static void setTaskPriority(String taskLevel, List<IdentityLinkEntity> identityLinkEntities,
        TaskEntity task) {
        if (WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
            Long taskId = task.getId();
            TaskMarkEntity entity =
                Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel);
            if (null != entity) {
                String value = entity.getValue();
                Integer priority = null;
                if (WfUtils.isNotEmpty(value)) {
                    priority = Integer.valueOf(value);
                    task.setPriority(priority);
                }
                IdentityLinkEntityManager identityLinkEntityManager =
                    Context.getCommandContext().getIdentityLinkEntityManager();
                HistoricIdentityLinkEntityManager hIdentityLinkEntityManager =
                    Context.getCommandContext().getHistoricIdentityLinkEntityManager();
                HistoricIdentityLinkEntity hIdentityLinkEntity = null;
                for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                    identityLinkEntity.setPriority(priority);
                    identityLinkEntityManager.update(identityLinkEntity);
                    hIdentityLinkEntity = hIdentityLinkEntityManager.findById(identityLinkEntity.getId());
                    hIdentityLinkEntity.setPriority(priority);
                    hIdentityLinkEntityManager.update(hIdentityLinkEntity);
                }
                RuleTaskRelationEntityManager manager = Context.getCommandContext().getRuleTaskRelationEntityManager();
                RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
                relationEntity.setTaskid(taskId);
                relationEntity.setMarkid(entity.getId());
                relationEntity.setRuletype(entity.getNumber());
                relationEntity.setUserid(Long.valueOf(RequestContext.get().getUserId()));
                relationEntity.setPriority(priority);
                manager.insert(relationEntity);
            }
        }
    }

    /**
     * Stores the node's page parameters as a JSON task-local variable. Values shaped "${...}" with
     * at least one character inside are evaluated against the task; others are stored as is. So
     * "${billno}" is evaluated, while "abc" or "${}" stays literal. Empty values are left out, and
     * nothing is stored when no parameter remains.
     */
    public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
        Map<String, Object> pageParameterMap = new HashMap<>();
        if (null != userTask) {
            BillSetting billSetting = userTask.getBillSetting();
            if (null != billSetting) {
                List<PageParameter> pageParameter = billSetting.getPageParameter();
                if (WfUtils.isNotEmptyForCollection(pageParameter)) {
                    String parameterValue = null;
                    Object expressionValue = null;
                    for (PageParameter p : pageParameter) {
                        parameterValue = p.getParameterValue();
                        if (WfUtils.isNotEmpty(parameterValue)) {
                            if (parameterValue.startsWith("${") && parameterValue.matches("\\$\\{.+\\}")) {
                                expressionValue = ExpressionCalculatorUtil.parseValue(null, task, parameterValue, null); // 解析表达式
                            } else {
                                expressionValue = parameterValue;
                            }
                            pageParameterMap.put(p.getParameterNumber(), expressionValue);
                        }
                    }
                }
            }
        }
        if (WfUtils.isNotEmptyForMap(pageParameterMap)) {
            task.setVariableLocal(VariableConstants.PAGEPARAMETER, SerializationUtils.toJsonString(pageParameterMap));
        }
    }

    /**
     * 根据任务的紧急程度标识，获取任务的优先级
     * 
     * @param taskLevel 审批标识的编码
     * @param taskId 任务的id
     * @return 任务优先级，未找到时为0
     */
    public static Integer getPriorityValueByTaskLevel(Object taskLevel, Long taskId) {
        Integer priority = 0;
        String priorityValue = getMarkValueByTaskLevel(taskLevel, taskId);
        if (WfUtils.isNotEmpty(priorityValue)) {
            priority = Integer.valueOf(priorityValue);
        }
        return priority;
    }

    /**
     * 根据审批标识获取标识对应的值
     * 
     * @param taskLevel 审批标识的编码
     * @param taskId 任务id
     * @return 标识对应的值，未找到时为空字符串
     */
    public static String getMarkValueByTaskLevel(Object taskLevel, Long taskId) {
        String priority = "";
        if (WfUtils.isNotEmptyString(taskLevel)) {
            String level = null;
            TaskMarkEntity entity =
                Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel.toString());
            if (null != entity) {
                priority = entity.getValue();
                ILocaleString levelILocal = entity.getName();
                if (null != levelILocal) {
                    level = levelILocal.getLocaleValue();
                }
            }
        }
        return priority;
    }

    /**
     * 为批量处理的任务添加操作日志
     */
    public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> ts,
        Map<String, Object> variables, Long userId) {
        if (!WfUtils.isEmptyForCollection(ts) && null != variables) {
            if (variables.get(VariableConstants.BATCHOPTYPE) == null && variables.get(VariableConstants.AUDITNUMBER) == null) {
                variables.remove(VariableConstants.SAVEDLOGMARK);
                return;
            }
            for (TaskEntity t : ts) {
                OperationLogEntity operationLog = new OperationLogEntityImpl();
                operationLog.setTaskId(t.getId());
                buildLogInfoLikeComment(operationLog, variables, userId, t);
                WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, t.getProcessInstanceId(),
                    "comment");
            }
        }
    }

   /**
    * 更新转交日志
    * @param commandContext
    * @param taskId
    * @param terminalWay
    * @param userId
    */
   public void updateTaskHandleLogForTasks(CommandContext commandContext,Long taskId,Object terminalWay,Long userId) {
      if(terminalWay != null) {
         QFilter filterTaskId = new QFilter("taskId", "=", taskId);
         QFilter filterUserId = new QFilter("assigneeid", "=", userId);
         QFilter[] filters = { filterTaskId,filterUserId };
         List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
         for(TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
            taskHandleLog.setTerminalWay(String.valueOf(terminalWay));
            commandContext.getTaskHandleLogEntityManager().update(taskHandleLog);
         }
      }
   }

   /**
    * 增加修改敏感字段的日志记录
    * @param commandContext CommandContext
    * @param variables Map<String, Object>
    * @param taskEntity TaskEntity
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public  void updateOperationLogForNote(CommandContext commandContext, Map<String,Object> variables, TaskEntity taskEntity){
       try {
           Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables,taskEntity.getBusinessKey(),taskEntity.getTaskDefinitionKey());
           if (sensitiveInfo.get(SENSITIVECHANGLOG)!=null){
               //operationLogMgm意见日志管理类
               OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
               QFilter qFilter1 = new QFilter("taskid", "=", taskEntity.getId());
               QFilter qFilter2 = new QFilter("procinstid", "=", taskEntity.getProcessInstanceId());
               QFilter qFilter3 = new QFilter("type", "=", "comment");
               QFilter[] filters = {qFilter1, qFilter2,qFilter3};
               List<OperationLogEntity> entities = manager.findByQueryFilters(filters, manager.getSelectFields(), null);
               for(OperationLogEntity entity : entities) {
                   entity.setNote((LocaleString)sensitiveInfo.get(SENSITIVECHANGLOG));
                   manager.update(entity);
               }
           }
           if (sensitiveInfo.get(SENSITIVECHANGMSG)!=null){
               //commentEntityManager意见管理类
               CommentEntityManager commentEntityManager=commandContext.getCommentEntityManager();
               List<CommentEntity> commentEntitys=commentEntityManager.findCommentsByTaskId(taskEntity.getId());
               for(CommentEntity commentEntity : commentEntitys) {
                   commentEntity.setSensitivefieldchange((LocaleString)sensitiveInfo.get(SENSITIVECHANGMSG));
                   commentEntityManager.update(commentEntity);
               }
           }
       } catch (Exception e) {
           log.debug("updateOperationLogForNote 异常："+ WfUtils.getExceptionStacktrace(e));
       }
   }
   /**
    * Fills an operation log from approval variables with the same rules as addComment: message
    * from a language map or text, result number and name, decision type, terminal and assignee
    * precedence. The note holds the sensitive-field change log. It is replaced by a fixed note
    * when a rejection sets REJECTBACKTONODE to "true".
    */
   private void buildLogInfoLikeComment(OperationLogEntity operationLog, Map<String, Object> variables, Long userId, TaskEntity taskEntity) {
      Object auditMessage = variables.get(VariableConstants.AUDITMESSAGE);
      ILocaleString message = null;
      if (auditMessage instanceof Map) {
         message = LocaleString.fromMap((Map) auditMessage);
      } else {
         message = WfUtils.getMultiLangValue(auditMessage != null ? auditMessage.toString() : "");
      }
      operationLog.setNOpinion(message);
      operationLog.setResultNumber((String) variables.get(VariableConstants.AUDITNUMBER)); 
      Object tempResult = variables.get(VariableConstants.AUDITNAME);
      ILocaleString result = null;
      // LocaleString values are kept out of the raw-map branch and read through
      // getLocaleStringVariable.
      if (tempResult instanceof Map && !(tempResult instanceof LocaleString)) {
         result = LocaleString.fromMap((Map) tempResult);
      } else {
         result = WfUtils.getLocaleStringVariable(variables, VariableConstants.AUDITNAME);
      }
      operationLog.setResultName(result);
      operationLog.setDecisionType((String) variables.get(VariableConstants.AUDITTYPE));
      operationLog.setTerminalWay((String) variables.get(VariableConstants.TERMINAL));
      //设置敏感字段记录日志记录
      Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables,taskEntity.getBusinessKey(),taskEntity.getTaskDefinitionKey());
      if (sensitiveInfo.get(SENSITIVECHANGLOG)!=null){
         operationLog.setNote((LocaleString)sensitiveInfo.get(SENSITIVECHANGLOG));
      }
      if ("reject".equals(operationLog.getDecisionType()) && "true".equals(variables.get(VariableConstants.REJECTBACKTONODE))) {
         operationLog.setNote(WfMultiLangUtils.getMultiLangValue(new ILocaleString[] {
               WfUtils.getPromptWordLocaleString("驳回后再次提交时直接回到本节点", "TaskHelper_35", "bos-wf-engine")}));
      }
      if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
         Object obj = variables.get("assignee");
         if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
            operationLog.setAssignee((ILocaleString) obj);
         } else if (obj instanceof String) {
            ILocaleString localStr = new LocaleString();
            localStr.setLocaleValue((String) obj);
            if (!WfUtils.isEmpty(localStr.toString())) {
               operationLog.setAssignee(localStr);
            }
         }
      } else if (userId != null && userId > 0) {
         ILocaleString userName = WfUtils.findUserName(userId);
         if (userName != null && !WfUtils.isEmpty(userName.toString())) {
            operationLog.setAssignee(userName);
         }
      }
   }
   /**
    * Collects the adjacent predecessor nodes used for repeat-approval checks by walking history
    * backward like preLoop. It passes through more node kinds: wait tasks, inclusive gateways,
    * subprocesses and SSC nodes. A predecessor that rejected to a target list containing its own
    * node restarts from the newest earlier instance of that activity. The walk returns when an
    * incoming entry is not a sequence flow, and the result is lastNodes itself.
    */
   public List<HistoricActivityInstanceEntity> loopAdjacentNode(List<HistoricActivityInstanceEntity> lastNodes,  
         Long processInstanceId, Long currentActInstId) {  
      HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();  
      List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId, currentActInstId);  
      if(WfUtils.isEmptyForCollection(lastSeqFlows)) {
      	  HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
      	  if(entity != null && (BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType()))) {
      		lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));//根据呼出节点来查找前面节点
      	   }
         }
      for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {  
         if(!"SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType()) 
        		 ||( "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType()))){  
            return lastNodes;  
         }  
         HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());  
         if(activity != null) {
            boolean loop = false;  
            if(HistoryConstants.EXECUTION_TYPE_BYAUTO.equals(activity.getExecutionType()) 
                  && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
               // Auto-approved audit nodes without an assignee are passed through, unless their
               // automatic decision is a reject with participant-as-auditor set. Those with an
               // assignee are not passed through.
               if(WfUtils.isEmpty(activity.getAssigneeId())) {
                  BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                  AuditTask autoAuditTask = (AuditTask)bpmnModel.getFlowElement(activity.getActivityId());
                  loop = autoAuditTask.getAutoAudit() != null
                        && "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()))
                        && autoAuditTask.getAutoAudit().getParticipantAsAutoAuditor() ?
                              loop : Boolean.TRUE;
               }
            }
            else {
               loop = HistoryConstants.EXECUTION_TYPE_SKIP.equals(activity.getExecutionType()) || 
                     BpmnModelUtil.instanceofAutoTask(activity.getActivityType()) || 
                     BpmnModelUtil.instanceofNotifyTask(activity.getActivityType()) ||
                     BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask") ||
                     "InclusiveGateway".equals(activity.getActivityType())  ||
                     BpmnModelUtil.isInstanceof(activity.getActivityType(), "SubProcess")  ||
                     //排除子流程（会签等）
                     BpmnModelUtil.instanceofSSCApprover(activity.getActivityType())||
                     BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType()) ||
                     HistoryConstants.EXECUTION_TYPE_JUMP.equals(activity.getExecutionType())
                     ; 
            }
            if(loop) {
               loopAdjacentNode(lastNodes, processInstanceId, activity.getId());
            } else if (isRejectActivity(activity)) { // 驳回
               String activityId = activity.getActivityId();
               Date createDate = activity.getCreateDate();
               List<HistoricActivityInstanceEntity> rejectNodes = getBackRejectNode(processInstanceId, activityId, createDate);
               if (!rejectNodes.isEmpty()) {
                  Long id = rejectNodes.get(0).getId();
                  loopAdjacentNode(lastNodes, processInstanceId, id);
               }
            } else {
               lastNodes.add(activity);  
            }
         }  
      }  
      return lastNodes;  
   }

   /**
    * 当前节点是否为动态驳回节点
    */
   @SuppressWarnings("rawtypes")
   private boolean isRejectActivity(HistoricActivityInstanceEntity lastNode) {
      if (lastNode != null) {
         Long taskId = null;
         String curNodeId = lastNode.getActivityId();
         if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
            taskId = lastNode.getParentTaskId();
         } else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
            taskId = lastNode.getTaskId();
         }
         if (WfUtils.isNotEmpty(taskId)) {
            // 获取当前节点意见，判断意见是否是驳回
            CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
            List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
            if (list != null && !list.isEmpty() && "reject".equals(list.get(0).getDecisionType())) {
               // 获取变量，获取驳回回退节点，判断当前节点是否是回退节点
               HistoricVariableInstanceEntity task = Context.getCommandContext().getHistoricVariableInstanceEntityManager()
                     .findHistoricVariableInstancesByTaskIdAndVarName(taskId, VariableConstants.NEXTNODEID);
               if (task != null && task.getValue() != null) {
                  String value = (String) task.getValue();
                  for (String nid : value.split("\\,")) {
                     if (curNodeId.equalsIgnoreCase(nid)) {
                        return true;
                     }
                  }
               }
            }
         }
      }
      return false;
   }
   
   /**
    * Returns earlier instances of one activity in the process, created before the given date,
    * newest first.
    */
   public List<HistoricActivityInstanceEntity> getBackRejectNode(Long processInstanceId, String activityId, Date createDate) {
      HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
      QFilter proFilter = new QFilter("processinstanceid", "=", processInstanceId);
      QFilter dateFilter = new QFilter("createdate", "<", createDate);
      QFilter actFilter =  new QFilter("activityid", "=", activityId);
      return hisActivityManager.findByQueryFilters(new QFilter[] {proFilter,dateFilter,actFilter}, "", "createdate desc");
   }
   /**
    * 删除传阅待办、业务PersonQueueIdentityLink、历史PersonQueueHiIdentityLink、
    *  业务被呼回任务的DynamicCallBackRule、业务被呼回任务的DynamicCallBackRuleHi
    * @param commandContext
    * @param tasks
    */
   public void deleteUndealCoordinateTask(CommandContext commandContext,List<TaskEntity> tasks){
      if (CollectionUtils.isEmpty(tasks)){
         return;
      }
      for (TaskEntity task : tasks) {
         if ("YunzhijiaTask".equals(task.getCategory())
               && !CollectionUtils.isEmpty(task.getIdentityLinks())) {
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            List<Long> userIds = new ArrayList<Long>(identityLinks.size());
            for (IdentityLinkEntity identityLink : identityLinks) {
               if (IdentityLinkType.COORDINATE.equals(identityLink.getType())) {
                  userIds.add(identityLink.getUserId());
               }
            }
            //删除待办
            if (!userIds.isEmpty()) {
               Long taskId = task.getId();
               //需要删除无流程的coordinate数据
               QFilter taskFilter = new QFilter("taskid", "=", taskId);
               QFilter typeFilter = new QFilter("type", "=", IdentityLinkType.COORDINATE);

               //1.删除PersonQueueIdentityLink
               commandContext.getMessageService().deleteToDo(taskId, userIds);
               QFilter userFilter = new QFilter("userid", "in", userIds);
               commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[] {taskFilter, typeFilter, userFilter});
               // 2.删除PersonQueueHiIdentityLink
               commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {taskFilter, typeFilter, userFilter});
               
               userFilter = new QFilter("userid", "in", userIds);
               QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate");
               commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[] {taskFilter, ruleTypeFilter, userFilter});
            }
         }
      }
   }

   /**
    * 获取非异步用户抄送待办需要补偿数据
    * @param taskEntity
    * @param quantitySummary 待办操作类型 对应消息数，已办数，抄送待办数
    */
   public void gatherAsyncCompensationData(TaskEntity taskEntity,QuantitySummary quantitySummary){
      if (taskEntity==null){
         return;
      }
      List<TaskEntity> taskEntities=new ArrayList<>();
      taskEntities.add(taskEntity);
      MessageQuantitySummaryServcie service= MessageServiceUtil.getMessageQuantitySummaryService();
      service.gatherDiffData(RequestContext.get().getUserId(),taskEntities,quantitySummary);
   }
   /**
    * Single-task form of the list variant below.
    */
   public void gatherAsyncCompensationData(TaskEntity taskEntity){
      if (taskEntity==null){
         return;
      }
      List<TaskEntity> taskEntities=new ArrayList<>();
      taskEntities.add(taskEntity);
      gatherAsyncCompensationData(taskEntities);
   }
   /**
    * 获取非异步用户抄送待办需要补偿数据
    * @param taskEntities
    */
   public void gatherAsyncCompensationData(List<TaskEntity> taskEntities) {
      MessageQuantitySummaryServcie service= MessageServiceUtil.getMessageQuantitySummaryService();
      service.gatherDiffData(RequestContext.get().getUserId(),taskEntities,QuantitySummary.MINUS);
   }

   

}
