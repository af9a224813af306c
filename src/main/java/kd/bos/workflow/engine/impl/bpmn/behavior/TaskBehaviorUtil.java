/*
 * Builds workflow task entities for user and audit nodes and works out the data attached to them:
 * name, due date, priority, bill number, participants, control JSON, audit points and delegation
 * trustees. buildTaskEntity and buildTaskEntityForNextNode each create a task through the command
 * context's TaskEntityManager and fill it from the node model and the execution.
 * buildTaskEntityWithParticipant adds the next-node participant calculation on top of
 * buildTaskEntityForNextNode. Several steps read shared state from the current CommandContext,
 * which caches start names and bill numbers under fixed keys, and from RequestContext for the
 * acting user. Due dates flow from getTaskDueDate through getExpire into expireGetDueDate, while
 * delegation lookup walks trustee chains recursively through findTargetTrustee,
 * putTrusteeAndDelegate and findFinalTrustee.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetParticipantByInstanceFirstCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.util.workCalendar.WorkCalendarUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.relservice.BusinessObjectQueryHelper;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static; besides constants, the only field is the logger, so no state is kept
 * between calls.
 */
public class TaskBehaviorUtil {
    /**
     * Separator between the submit and reject operation codes in a task's validate-operation
     * string, e.g. "opA,opB"; getValidateOpByAuditTypeForTask checks for it to decide whether the
     * value must be split by audit type.
     */
    public static final String SPLITFORVALIDATEOPERATION = ",";
    // 兼容表达式、普通运营及空
    private static final String REGEX = "^((\\{.+?\\})|([a-zA-Z_\\d]+))?,((\\{.+?\\})|([a-zA-Z_\\d]+))?$";

    /**
     * Key under which getAuditPointRuleResult stores the Boolean rule outcome; calculateAuditPoint
     * reads it back for both the display flag and the automatic check result.
     */
    private static final String ISPASSED = "isPassed";
    private static final char TRUSTNAMEFORMATSTR = '|';
    /**
     * buildControl splits custom-parameter numbers on this separator and keeps only the part
     * before the first underscore as the control key.
     */
    public static final String SPLITSTR = "_";
    /**
     * 扩展属性
     **/
    public static final String EXTRAS = "extras";
    /**
     * 节点扩展插件分组控制 ： 扩展插件、节点编码，分隔符 #  ，例子为 extNum -> [ap_1#front_1,ap_1#back_1]
     **/
    public static final String NODE_EXT_AUDIT_NUMS = "extNum";
    /**
     * 是否允许签名
     */
    public static final String ALLOW_SIGN = "aS";
    /**
     * 是否强制签名
     */
    public static final String FORCE_SIGN = "fS";
    public static final String TASK_CONTROL = "taskcontrol";

    protected static Log logger = LogFactory.getLog(TaskBehaviorUtil.class);

    /**
     * Builds the task through buildTaskEntityForNextNode, then asks the engine's
     * ParticipantCalculator for the next node's users and stores them as the task's
     * current-participant variable. The audit-number, agree-person, last-assignee and
     * execution-type arguments are passed unchanged to the calculator. Calculation errors are
     * logged and swallowed, so the task comes back without participants, unless the transient
     * variable throwException held "true".
     */
    public static TaskEntity buildTaskEntityWithParticipant(DelegateExecution execution, UserTask userTask,
        Map<String, String> nodeIdMapAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
        Map<String, String> nodeIdMapExecutionType) {

        TaskEntity task = buildTaskEntityForNextNode(execution, userTask);
        // 计算参与人出错时是否抛出异常，由临时变量控制
        Object throwExceptionObj = execution.getTransientVariable("throwException");
        // The flag is removed before the calculation runs, so it applies to this one call only and
        // does not carry over to later task builds on the same execution.
        execution.removeTransientVariable("throwException");
        try {
            ((ExecutionEntity)execution).setCurrentTaskOnly(task);
            CommandContext commandContext = Context.getCommandContext();
            ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator();
            List<Long> userIds = participantCalculator.getNextTaskUsers(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getBusinessKey(), execution,
                nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            // allowNoneParticipant comes from the node's participant model and is false when the
            // node or the model is null; when it is true, an empty user list still sets the
            // variable to "0".
            updateParticipantVariable(task, userIds, userTask != null && userTask.getParticipant() != null
                ? userTask.getParticipant().isAllowNoneParticipant() : false);
        } catch (Exception e) {
            if (userTask != null) {
                logger.warn(String.format("节点[%s]计算参与人出错,错误信息[%s]", userTask.getName(), e.getMessage()));
            }
            // Only a value that Boolean.parseBoolean reads as true rethrows; a missing flag or any
            // other text keeps the partly built task.
            if (null != throwExceptionObj && Boolean.parseBoolean(throwExceptionObj.toString())) {
                throw e;
            }
        }
        return task;
    }

    /**
     * Creates and fills a task for the node the execution is on now: name, description, due date,
     * priority, form keys, entity data, start user, sender from the lastAssignee macro, bill
     * number, variables and control JSON. userTask.getBillSetting() is dereferenced without a null
     * check, so every node passed in needs a bill setting.
     */
    public static TaskEntity buildTaskEntity(DelegateExecution execution, UserTask userTask) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        TaskEntity task = taskEntityManager.create();

        // The same execution object is used both as a DelegateExecution and, through this cast,
        // for entity-only fields such as entity number, start user and bill number.
        ExecutionEntity branchExecution = (ExecutionEntity)execution;
        task.setExecution((ExecutionEntity)execution);
        task.setTaskDefinitionKey(userTask.getId());
        task.setProcessDefinitionId(execution.getProcessDefinitionId());
        task.setProcessInstanceId(execution.getProcessInstanceId());
        task.setExecutionId(execution.getId());
        task.setProcessType(((ExecutionEntity)execution).getProcessType());
        // 数据转换
        String activeTaskDescription = null;
        ExpireModel activeTaskDueDate = null;
        String activeTaskPriority = null;
        String activeTaskFormKey = null;
        String activeTaskMobileFormKey = null;
        String activeTaskProcessingPage = null;
        String activeTaskProcessingMobilePage = null;
        boolean activeTaskDisplay = true;
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
        TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();
        activeTaskDescription = userTask.getDocumentation();
        activeTaskDueDate = userTask.getExpireModel();
        activeTaskPriority = userTask.getPriority();
        activeTaskFormKey = userTask.getBillSetting().getFormKey();
        activeTaskMobileFormKey = userTask.getBillSetting().getMobilFormKey();
        activeTaskProcessingPage = userTask.getProcessingPage();
        activeTaskProcessingMobilePage = userTask.getProcessingMobilePage();
        // Nodes configured as hidden in the task center give tasks with display false, which also
        // stops dispatchTaskAssignListener from firing for them.
        activeTaskDisplay = !userTask.isHideTaskInCenter();

        task.setName(getTaskName(execution, userTask, expressionManager));
        task.setDescription(getTaskDescription(execution, activeTaskDescription, expressionManager));
        // The due date is resolved from the node's expire model against this execution; see
        // getTaskDueDate for the plugin, expression and fixed-value cases.
        task.setDueDate(getTaskDueDate(execution, userTask, expressionManager));
        task.setPriority(getTaskPriority(execution, expressionManager, userTask.getPriority()));
        task.setFormKey(getTaskFormKey(execution, expressionManager, activeTaskFormKey));

        String businessKey = execution.getBusinessKey();
        String entityNumber = branchExecution.getEntityNumber();
        task.setBusinessKey(businessKey);// businessKey
        task.setEntityNumber(entityNumber);
        // Bill type and entity name are copied only when the entity-property lookup returns them;
        // see setEntityProperties.
        setEntityProperties(task, entityNumber, businessKey);
        task.setSource("WF");
        if (WfUtils.isNotEmpty(activeTaskMobileFormKey)) {
            task.setMobileFormKey(activeTaskMobileFormKey);
        }
        String processingPage = activeTaskProcessingPage;
        task.setProcessingPage(processingPage);
        String processingMobilePage = activeTaskProcessingMobilePage;
        task.setProcessingMobilePage(processingMobilePage);
        // Tasks start as handled by hand and waiting; the state becomes dismissed when TaskHelper
        // reports this activity instance of the node as reached by a rejection.
        task.setExecutionType("byHand");
        task.setHandleState("willHandled");
        if (taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(),
            userTask.getId())) {
            task.setHandleState("dismissed");
        }

        // 表单供初始化默认值
        Long startUserId = branchExecution.getStartUserId();
        // A branch execution may carry no start user; the process-instance execution is then
        // asked, and if that is missing too the starter stays empty.
        if (WfUtils.isEmpty(startUserId)) {
            ExecutionEntity mainExecution = branchExecution.getProcessInstance();
            if (null != mainExecution) {
                startUserId = mainExecution.getStartUserId();
            }
        }
        task.setStarterId(startUserId);
        // 多语处理
        task.setStartName(WfUtils.findUserName(startUserId));
        task.setStartNameFormat(branchExecution.getStarUserNameFormat());

        try {
            // The lastAssignee macro yields the sender ids as a string; only the
            // LastAssigneeMacroParserImpl implementation also supplies localized sender names and
            // name formats, so any other parser leaves them unset.
            MacroParser macroParser = processEngineConfiguration.getMacroParser("lastAssignee");
            String senderIds = (String)macroParser.parseMacro(task.getExecution());
            task.setSenderId(senderIds);
            if (macroParser instanceof LastAssigneeMacroParserImpl) {
                Map<String, ILocaleString> senderNamesMap =
                    ((LastAssigneeMacroParserImpl)macroParser).getAssigneeNameFormat(task.getExecution());
                ILocaleString senderNames = senderNamesMap.get("senderNames");
                ILocaleString senderNameFormats = senderNamesMap.get("senderNameFormats");
                task.setSenderName(senderNames);
                task.setSenderNameFormat(senderNameFormats);
            }
        } finally {
            // The attribute is removed whether parsing succeeds or throws, so it does not stay in
            // the command context after this task is built.
            commandContext.removeAttribute("lastAssignee");
        }

        task.setDisplay(activeTaskDisplay);// 是否显示
        task.setEndType(getTaskEndType(userTask));
        task.setCategory(userTask.getType());
        // Node variables become task-local transient variables; an audit-number variable takes the
        // node's default option number first, as processVariables shows.
        task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
        task.setYzjGroupId("0");
        task.setBillNo(branchExecution.getBillNo());
        // The business trace number is copied, as a string, only when the execution has a
        // biztraceno variable.
        Object bizTraceNo = execution.getVariable("biztraceno");
        if (bizTraceNo != null) {
            task.setBizTraceNo(String.valueOf(bizTraceNo));
        }
        // Only audit-type nodes record validate operations; with submit operation S and reject
        // operation R the stored value is "S,R", which getValidateOpByAuditTypeForTask later
        // splits by audit type.
        if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
            BillSetting billSetting = userTask.getBillSetting();
            if (billSetting != null) {
                String operationWhenSubmit = billSetting.getOperationWhenSubmit();
                String operationWhenReject = billSetting.getOperationWhenReject();
                if (WfUtils.isNotEmpty(operationWhenSubmit) || WfUtils.isNotEmpty(operationWhenReject)) {
                    String validateOperation = operationWhenSubmit + SPLITFORVALIDATEOPERATION + operationWhenReject;
                    // 提交和驳回时需校验的易操作，以"提交,驳回"格式存到任务中
                    task.setValidateOperation(validateOperation);
                }
            }
        }
        // The control JSON is built last because getLatestForkNodeId reads the task's process
        // definition and instance ids set above.
        buildControl(userTask, task);
        return task;
    }

    /**
     * Collects per-task control flags into one map and stores it on the task as a JSON string:
     * custom-parameter extras, the circulate flag, data-signature flags, extension plugin keys,
     * signature flags, transfer permission and the latest fork node key. The map keys (extras,
     * circulate, dataSignedAdd, dataSignedVerify, extNum, aS, fS, transfer, lfn) make up the
     * layout of the stored JSON.
     */
    private static void buildControl(UserTask element, TaskEntity task) {
        Map<String, Object> map = new HashMap<>();
        List<CustomParam> nodeCustomParams = element.getCustomParams();
        if (nodeCustomParams != null && nodeCustomParams.size() > 0) {
            Map<String, Object> controlMap = new HashMap<>();
            for (CustomParam customParam : nodeCustomParams) {
                String number = customParam.getNumber();
                // Only parameter numbers that contain an underscore take part; the text before the
                // first underscore is the control key, so "approve_1" and "approve_2" both map to
                // "approve".
                if (WfUtils.isNotEmpty(number) && number.contains(SPLITSTR)) {
                    String[] strArray = number.split(TaskBehaviorUtil.SPLITSTR);
                    if (WfUtils.isNotEmptyForArrays(strArray)) {
                        number = strArray[0];
                        // Duplicate keys resolve in favour of "true": the first value for a key is
                        // kept unless a later one is exactly "true". For x_1=false then x_2=true
                        // the key x ends as "true"; for x_1=true then x_2=false it stays "true".
                        if (WfUtils.isNotEmpty(number)
                            && (controlMap.get(number) == null || "true".equals(customParam.getValue()))) {
                            controlMap.put(number, customParam.getValue());
                        }
                    }
                }
            }
            if (WfUtils.isNotEmptyForMap(controlMap)) {
                map.put(EXTRAS, controlMap);
            }
        }

        if (null != element && null != element.getCirculateModel()) {
            // The circulate flag is stored as the string form of the boolean, whereas the
            // signature and transfer flags are stored as Boolean values.
            map.put("circulate", String.valueOf(element.getCirculateModel().isCirculateWhenMatch()));
        }

        if (element instanceof AuditTask) {
            BillSetting billSetting = ((AuditTask)element).getBillSetting();
            if (null != billSetting) {
                map.put("dataSignedAdd", billSetting.isDataSignedAdd());
                map.put("dataSignedVerify", billSetting.isDataSignedVerify());
            }

            // 处理节点扩展插件分组控制 ： 扩展插件、节点编码，分隔符 #  ，例子为 extNum -> [ap1#,...]
            AuditTask auditTask = (AuditTask)element;
            handleAuditNodeExtInMap(auditTask, map);
            // 强制和允许签名
            handleForceSignature(auditTask, map);
        }

        map.put("transfer", element.isAllowTransfer());

        // lfn is added only for dynamic-reject audit nodes that have a latest fork node; see
        // getLatestForkNodeId.
        String latestForkNodeKey = getLatestForkNodeId(element, task);
        if (WfUtils.isNotEmpty(latestForkNodeKey)) {
            map.put("lfn", latestForkNodeKey);
        }


        if (!map.isEmpty()) {
            task.setControl(SerializationUtils.toJsonString(map));
        }
    }

    /**
     * For an audit node with dynamic reject on, looks up the node's fork/join model in the process
     * and builds a key from the latest fork node's number, the cycle in which this instance
     * entered that fork, and VariableConstants.FORK_REJECTKEY. For a fork numbered F entered in
     * cycle 2 the result is "F_2_" followed by that constant. Any other node, or one without a
     * latest fork, gives null.
     */
    private static String getLatestForkNodeId(UserTask element, TaskEntity task) {
        if (element instanceof AuditTask && ((AuditTask)element).isDynamicReject()) {
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
            NodeForkJoinModel model = models.get(element.getId());
            if (model != null && !WfUtils.isEmpty(model.getLatestForkNode())) {
                String forkNodeId = model.getLatestForkNode();
                int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, task.getProcessInstance());
                return String.format("%s_%s_%s", process.getFlowElement(forkNodeId).getNumber(), cycle,
                    VariableConstants.FORK_REJECTKEY);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 获得到期时间字符串
     * 
     * @param expireObject 时间类型object
     * @param timeType 到期时间类型
     * @return string
     */
    private static String getExpire(Object expireObject, String timeType) {
        String expire = "";
        // A Number is truncated to a long before the unit is appended: 2.7 with unit u gives "2u".
        if (expireObject instanceof Number) {
            long expireLong = ((Number)expireObject).longValue();
            expire = expireLong + timeType;
        } else if (expireObject instanceof String) {
            try {
                String str = expireObject.toString().trim();
                // Strings are trimmed; integers such as "-3" pass through, and decimals such as
                // "2.7" are truncated toward zero by BigDecimal.longValue to "2". Any other text,
                // or a value of another type, leaves expire empty, so no due date is set.
                if(str.matches("^-?\\d+$")) {
                    Long expireObjectLong = Long.valueOf(str);
                    expire = expireObjectLong + timeType;
                }else if(str.matches("^(-?\\d+)(\\.\\d+)?$")) {
                    BigDecimal expireObjectBigDecimal=  new BigDecimal(str);
                    expire = expireObjectBigDecimal.longValue() + timeType;
                }
            } catch (NumberFormatException e) {
                // 无法转换为数字时返回空串
            }
        }
        return expire;
    }

    /**
     * Builds a lighter task for a node before participants are computed, as
     * buildTaskEntityWithParticipant does: description and form key are copied raw, and the entity
     * number comes from the node, not the execution. The start name and the bill number are cached
     * in the command context, so building tasks for several nodes in one command resolves each
     * once. The process-instance execution must exist, since its start user is read.
     */
    public static TaskEntity buildTaskEntityForNextNode(DelegateExecution execution, UserTask userTask) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        TaskEntity task = taskEntityManager.create();
        ExecutionEntity mainExecution = ((ExecutionEntity)execution).getProcessInstance();
        task.setExecution((ExecutionEntity)execution);
        task.setTaskDefinitionKey(userTask.getId());
        task.setProcessDefinitionId(execution.getProcessDefinitionId());
        task.setProcessInstanceId(execution.getProcessInstanceId());
        task.setExecutionId(execution.getId());

        // 数据转换
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ExpressionManager expressionManager = processEngineConfiguration.getExpressionManager();
        String activeTaskDescription = userTask.getDocumentation();
        String activeTaskFormKey = userTask.getBillSetting().getFormKey();

        // Add-sign nodes take their name from the dynamic resources stored for the current
        // activity instance; all other nodes use the multi-language name lookup.
        if (userTask.isAddSign()) {
            task.setName(getTaskName(commandContext, execution, userTask));
        } else {
            task.setName(getTaskName(execution, userTask, expressionManager));
        }
        task.setDescription(activeTaskDescription);
        task.setFormKey(activeTaskFormKey);
        task.setSource("WF");
        String businessKey = execution.getBusinessKey();
        String entityNumber = userTask.getEntityNumber();
        task.setBusinessKey(businessKey);// businessKey
        task.setEntityNumber(entityNumber);
        setEntityProperties(task, entityNumber, businessKey);
        task.setExecutionType("byHand");
        task.setHandleState("willHandled");

        // Audit nodes start in the willApproval state instead of willHandled.
        if (BpmnModelUtil.instanceofAuditTask(userTask.getType())) {
            task.setHandleState("willApproval");
        }
        task.setStarterId(mainExecution.getStartUserId());
        // The starter's name is cached under buildTask_startName for the whole command context, so
        // every task built in that command gets the name resolved first.
        ILocaleString startName = (ILocaleString)commandContext.getResoledResult("buildTask_startName");
        if (startName == null && mainExecution != null) {
            startName = WfUtils.findUserName(mainExecution.getStartUserId());
            commandContext.setResolvedResult("buildTask_startName", startName);
        }
        task.setStartName(startName);
        task.setCategory(userTask.getType());
        task.setTransientVariablesLocal(processVariables(userTask.getVariables(), userTask));
        task.setYzjGroupId("0");
        // The bill-number cache key joins entity number and business key, e.g. entity E and key
        // 100 give "E.100.buildTask_billno". An empty result is stored but still counts as a miss,
        // so an empty bill number is looked up again on every call.
        String billnoKey = entityNumber + "." + businessKey + ".buildTask_billno";
        String billno = (String)commandContext.getResoledResult(billnoKey);
        if(WfUtils.isEmpty(billno)) {
            // 缓存没有时重新获取并缓存
            billno = getTaskBillNoWithJob(entityNumber, businessKey);
            commandContext.setResolvedResult(billnoKey, billno);
        }
        task.setBillNo(billno);
        
        // The group id returned by TaskHelper.addGroupInfo for this task and process instance
        // becomes the task's group number.
        Long id = TaskHelper.addGroupInfo(task, mainExecution);
        task.setGroupNumber(id);
        return task;
    }

    /**
     * Copies billType and entityName from WfUtils.getEntityProperties only when they are present
     * and non-empty; an empty map or missing values leave the task's fields as they were.
     */
    protected static void setEntityProperties(TaskEntity task, String entityNumber, String businessKey) {
        Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
        if (!entityProperties.isEmpty()) {
            String billType = (String)entityProperties.get("billType");
            if (WfUtils.isNotEmpty(billType)) {
                task.setBillType(billType);
            }
            LocaleString entityName = (LocaleString)entityProperties.get("entityName");
            if (WfUtils.isNotEmpty(entityName)) {
                task.setEntityName(entityName);
            }
        }
    }

    /**
     * 获得任务描述
     * 
     * @param execution 流转核心数据
     * @param activeTaskDescription String
     * @param expressionManager 表达式管理
     * @return string
     */
    public static String getTaskDescription(DelegateExecution execution, String activeTaskDescription,
        ExpressionManager expressionManager) {
        // Neither the execution nor the expression manager is consulted; the node's documentation
        // text is the description as is.
        return activeTaskDescription;
    }

    /**
     * 获得表单key
     * 
     * @param execution
     * @param expressionManager
     * @param activeTaskFormKey
     * @return
     */
    public static String getTaskFormKey(DelegateExecution execution,
        ExpressionManager expressionManager, String activeTaskFormKey) {
        // Returns the configured form key unchanged; no expression is evaluated.
        return activeTaskFormKey;
    }

    /**
     * 获得流程结束类型。
     * 
     * @param userTask 节点
     * @return 结束类型
     */
    public static String getTaskEndType(UserTask userTask) {
        // Bill tasks always end with "pc"; other nodes use their configured end type, which
        // defaults to "all" when empty.
        if (userTask instanceof BillTask) {
            return "pc";
        }

        if (WfUtils.isEmpty(userTask.getEndType())) {
            return "all";
        }
        return userTask.getEndType();
    }

    /**
     * 获得任务优先级
     * 
     * @param execution
     * @param expressionManager
     * @param activeTaskPriority
     * @return
     */
    public static int getTaskPriority(DelegateExecution execution, ExpressionManager expressionManager,
        String activeTaskPriority) {
        // The priority defaults to 0 when none is configured or the expression evaluates to null.
        int taskPriority = 0;
        if (StringUtils.isNotEmpty(activeTaskPriority)) {
            // The configured text is evaluated against the execution; a String result is parsed as
            // an int ("5" gives 5), a Number is truncated by intValue (3.9 gives 3), and any other
            // type, or a string that is not an integer, raises WFIllegalArgumentException.
            Object priority = expressionManager.createExpression(activeTaskPriority)
                .getValue(execution);
            if (priority != null) {
                if (priority instanceof String) {
                    try {
                        taskPriority = Integer.parseInt((String)priority);
                    } catch (NumberFormatException e) {
                        throw new WFIllegalArgumentException(
                            "Priority does not resolve to a number: " + priority, e);
                    }
                } else if (priority instanceof Number) {
                    taskPriority = ((Number)priority).intValue();
                } else {
                    throw new WFIllegalArgumentException(
                        "Priority expression does not resolve to a number: " + activeTaskPriority);
                }
            }
        }
        return taskPriority;
    }

    /**
     * 获得到期日
     * 
     * @param execution 流转核心数据
     * @param userTask 节点模型
     * @param expressionManager ExpressionManager
     * @return date
     */
    public static Date getTaskDueDate(DelegateExecution execution, UserTask userTask,
        ExpressionManager expressionManager) {
        Date taskDueDate = null;
        ExpireModel activeTaskDueDate = userTask.getExpireModel();
        // A due date is computed only when the node's expire switch is on and an expire time is
        // configured; otherwise null is returned.
        if (activeTaskDueDate != null && activeTaskDueDate.isExpirebtn()
            && WfUtils.isNotEmpty(activeTaskDueDate.getExpireTime())) {

            String expire = activeTaskDueDate.getExpireTime();
            String type = activeTaskDueDate.getExpireType();
            String timeType = activeTaskDueDate.getTimeUnit();
            String expressionType = activeTaskDueDate.getExpressionType();
            // The expire type decides how the text becomes "<amount><unit>": plugin runs the named
            // extension through ExternalInterfaceUtil and appends the unit to its result,
            // expression evaluates a ${...} expression, and fixedValue appends the unit to the
            // stored amount. Any other type, or an expression not starting with "${", keeps the
            // raw expire time.
            if ("plugin".equals(type)) {
                // expire为插件实现的类名
                expire = String.valueOf(ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, expire,
                    execution)) + timeType;
            } else if ("expression".equals(type) && expire.startsWith("${")) {
                Object expireObject = expressionManager.createExpression(expire)
                    .getValue(execution);
                // For a list result the first element whose string form is non-empty decides: a
                // date-typed expression returns it as a Date at once, otherwise getExpire converts
                // it and the loop stops.
                if (expireObject instanceof List) {
                    List<?> expireList = (List<?>)expireObject;
                    for (int i = 0; i < expireList.size(); i++) {
                        String expireSingle = String.valueOf(expireList.get(i));
                        if (WfUtils.isNotEmpty(expireSingle)) {
                            if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
                                return directGetDate(expireList.get(i));
                            } else {
                                expire = getExpire(expireList.get(i), timeType);
                            }
                            break;
                        }
                    }
                } else {
                    // 如果是日期则直接取时间
                    if (ExpressionPropUtils.isExpressionDateType(expressionType)) {
                        return directGetDate(expireObject);
                    } else {
                        // 非日期则拼为x天或其他的类型
                        expire = getExpire(expireObject, timeType);
                    }
                }
            } else if ("fixedValue".equals(type)) {
                expire = expire + timeType;
            }
            // getExpire gives an empty string for values it cannot read, and then no due date is
            // set.
            if (WfUtils.isNotEmpty(expire)) {
                // The org decides whether the work calendar applies; getOrgUnitId takes it from
                // the execution first and the process definition second.
                Long orgId = getOrgUnitId(execution);
                taskDueDate = expireGetDueDate(expire, orgId);
                logger.debug(String.format("get calculate expire date is-[%s]", taskDueDate));
            }
        }
        return taskDueDate;
    }

    // 根据审批节点模板的扩展插件，在Map中设置 节点模板编码#插件编码 的集合
    private static void handleAuditNodeExtInMap(AuditTask element, Map<String, Object> map) {
        // Every audit-listener extension plugin on the node contributes
        // "templateNumber#pluginNumber"; the set drops duplicates, and extNum is written only when
        // at least one key exists.
        List<JSONObject> extPluginList = NodeTemplateUtil.getExtPluginsByType(element, element.getType(),
            NodeTemplateUtil.AUDIT_LISTENERS);
        Set<String> collect = extPluginList.stream()
            .map(t -> buildNodeExdNumControlKey(t.getString(NodeTemplateUtil.NODE_TEMPLATE_NUM), t.getString(NodeTemplateUtil.PLUGIN_NUMBER)))
            .collect(Collectors.toSet());
        if (WfUtils.isEmptyForCollection(collect)) {
            return;
        }
        map.put(NODE_EXT_AUDIT_NUMS, collect);
    }

    private static void handleForceSignature(AuditTask auditTask, Map<String, Object> map) {
        // The pair's key tells whether signing is allowed and its value whether signing is forced;
        // each flag is written only when true, so an absent key means false.
        Pair<Boolean, Boolean> signatureValue = SignatureUtils.getSignatureValue(auditTask);
        if (signatureValue.getKey()) {
            map.put(ALLOW_SIGN, Boolean.TRUE);
        }
        if (signatureValue.getValue()) {
            map.put(FORCE_SIGN, Boolean.TRUE);
        }
    }

    // 固定拼接为 节点模板编码 + # + 插件编码
    public static String buildNodeExdNumControlKey(String nodeTemplateNum, String pluginNumber) {
        // E.g. template "ap_1" and plugin "front_1" give "ap_1#front_1"; a null part is
        // concatenated as the text "null".
        return nodeTemplateNum + "#" + pluginNumber;
    }

    /**
     * 直接取表达式时间
     * 
     * @param expireObject 表达式时间对象
     * @return Date
     */
    private static Date directGetDate(Object expireObject) {
        // Accepts a Date as is or parses a trimmed String with the year-month-day pattern; a parse
        // failure is logged and gives null, as does a value of any other type.
        Date expireDate = null;
        try {
            // A new SimpleDateFormat is created per call, which matters because instances of that
            // class are not thread-safe.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (expireObject instanceof Date) {
                expireDate = (Date)expireObject;
            } else if (expireObject instanceof String) {
                expireDate = dateFormat.parse(expireObject.toString()
                    .trim());
            }
        } catch (ParseException ex) {
            logger.warn(WfUtils.getExceptionStacktrace(ex));
        }
        return expireDate;
    }

    /**
     * 获得任务名称。
     * 
     * @param commandContext 命令语境
     * @param execution 流转核心数据
     * @param userTask 节点模型
     * @return 任务名称
     */
    private static ILocaleString getTaskName(CommandContext commandContext, DelegateExecution execution,
        UserTask userTask) {
        // Builds the localized name of an add-sign node from the dynamic resources stored for the
        // current activity instance: each resource holds a BPMN model per language, and the node's
        // name in that model becomes the name for that language. Languages whose model lacks the
        // node are left out, and a later resource overwrites an earlier one for the same language.
        LocaleString taskName = new LocaleString();
        DynamicResourceEntityManager dynamicResourceEntityManager =
            commandContext.getProcessEngineConfiguration().getDynamicResourceEntityManager();
        dynamicResourceEntityManager.findByActivityId(execution.getProcessInstanceId(), execution.getCurrentActivityId());
        // Resources are selected by both the process instance and the current activity instance,
        // so each visit to the node reads its own stored models.
        QFilter q1 = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        QFilter q2 = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        List<DynamicResourceEntity> dynamicResourceEntities =
            dynamicResourceEntityManager.findByQueryFilters(new QFilter[]{q1, q2});
        if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
            for (DynamicResourceEntity dynamicResourceEntity : dynamicResourceEntities) {
                ILocaleString contentString = dynamicResourceEntity.getContent();
                for (Lang lang : WfUtils.getSupportLangs()) {
                    String key = lang.name();
                    String content = contentString.get(key);
                    BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
                    FlowElement flowElement = dynBpmnModel.getFlowElement(userTask.getId());
                    if (flowElement != null) {
                        taskName.put(key, flowElement.getName());
                    }
                }
            }
        }
        return taskName;
    }

    public static ILocaleString getTaskSubject(UserTask userTask, TaskEntity task, String businessKey,
        String entityNumber) {
        // businessKey must not be null, since it is trimmed; a blank key returns a null subject
        // without calling the BillSubjectCalculator.
        ILocaleString subject = null;
        if (StringUtils.isNotEmpty(businessKey.trim())) {
            BillSubjectCalculator billSubjectCalculator = Context.getCommandContext()
                .getProcessEngineConfiguration()
                .getBillSubjectCalculator();
            List<BillSubjectModel> billSubjectModels = userTask.getSubject();
            subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModels, businessKey, entityNumber,
                task);
        }
        return subject;
    }
    
    /**
     * 获取jobinfo中的billno变量
     * @param entityNumber
     * @param businessKey
     * @return
     */
    public static String getTaskBillNoWithJob(String entityNumber, String businessKey) {
        // A bill number carried by the current trace's job info wins; only when it is missing or
        // empty is the business object queried through getTaskBillNo.
        String billNo = "";
        if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
            billNo = WfTraceType.get().getJobInfo().getBillNo();
        }
        if(WfUtils.isNotEmpty(billNo)) {
            return billNo;
        }else {
            return getTaskBillNo(entityNumber, businessKey);
        }
    }
    

    /**
     * 获得待办的billno
     * 
     * @param entityNumber
     * @param businessKey
     * @return
     */
    public static String getTaskBillNo(String entityNumber, String businessKey) {
        // Only the fields needed for the bill number are loaded: number and name properties for
        // base data, the bill-number property for bills. For other entity types the field list
        // stays null and the type-based overload returns an empty string.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String fields = null;
        if (entityType instanceof BasedataEntityType) {
            String number = ((BasedataEntityType)entityType).getNumberProperty();
            String name = ((BasedataEntityType)entityType).getNameProperty();
            fields = number + ", " + name;
        } else if (entityType instanceof BillEntityType) {
            fields = ((BillEntityType)entityType).getBillNo();
        }
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber, fields);
        return getTaskBillNo(entityType, dynObj);
    }

    public static String getTaskBillNo(String entityNumber, DynamicObject dynObj) {
        // Resolves the entity type through BusinessObjectQueryHelper instead of
        // EntityMetadataCache, then defers to the type-based overload.
        MainEntityType entityType = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
        return getTaskBillNo(entityType, dynObj);
    }

    public static String getTaskBillNo(MainEntityType entityType, DynamicObject dynObj) {
        // A null object or null type gives an empty string.
        if (dynObj != null && entityType != null) {
            if (entityType instanceof BasedataEntityType) {
                String baseDataNumber = getBaseDataNumber(entityType, dynObj);
                String baseDataName = getBaseDataName(entityType, dynObj);
                // For base data the number comes first and the name is used alone when the number
                // is null or empty; with both present the name follows a slash only when
                // WfConfigurationUtil.isBillNoWithName() is on, so number N and name M give "N/M"
                // or just "N".
                StringBuilder taskBillNo = new StringBuilder();

                if (baseDataNumber != null) {
                    taskBillNo = taskBillNo.append(baseDataNumber);
                }

                if (baseDataName != null) {
                    if (taskBillNo.length() == 0) {
                        taskBillNo = taskBillNo.append(baseDataName);
                    } else if (WfConfigurationUtil.isBillNoWithName()) {
                        taskBillNo = taskBillNo.append("/").append(baseDataName);
                    }
                }
                return taskBillNo == null ? StringUtils.EMPTY : taskBillNo.toString();
            } else if (entityType instanceof BillEntityType) {
                // Bills read the property named by the type's bill-number setting; a blank setting
                // falls through to the empty result.
                String billNoNumber = ((BillEntityType)entityType).getBillNo();
                if (StringUtils.isNotBlank(billNoNumber)) {
                    String billNo = dynObj.getString(billNoNumber);
                    return billNo == null ? StringUtils.EMPTY : billNo;
                }
            } else {
                // Entity types that are neither base data nor bills have no bill number; this only
                // logs at debug level.
                logger.debug(String.format("cannot get billno from business object,[%s],exception is has no billno",
                    dynObj.getPkValue()));
            }
        }
        return StringUtils.EMPTY;
    }

    private static String getBaseDataName(MainEntityType baseDataEntityType, DynamicObject dynObj) {
        // A multi-language name is resolved for the request's current language, a plain string is
        // read as is, and any other value or a blank name property gives null.
        String name = ((BasedataEntityType)baseDataEntityType).getNameProperty();
        ILocaleString dynNameLocaleString = null;
        String dynName = null;
        if (StringUtils.isNotBlank(name)) {
            Object noTypeName = dynObj.get(name);
            if (noTypeName instanceof ILocaleString) {
                // 多语字段
                dynNameLocaleString = dynObj.getLocaleString(name);
                String lang = RequestContext.get().getLang().toString();
                dynName = WfMultiLangUtils.getCurrentLang(dynNameLocaleString, lang);
            } else if (noTypeName instanceof String) {
                dynName = dynObj.getString(name);
            }
        }
        return dynName;

    }

    private static String getBaseDataNumber(MainEntityType baseDataEntityType, DynamicObject dynObj) {
        // Null when the base-data type declares no number property.
        String number = ((BasedataEntityType)baseDataEntityType).getNumberProperty();
        String dynNumber = null;
        if (StringUtils.isNotBlank(number)) {
            dynNumber = dynObj.getString(number);
        }
        return dynNumber;

    }

    /**
     * 根据单据数据获取组织
     * 
     * @param entityNumber 单据数据所属实体编码
     * @param dynObj 单据
     * @return 单据对应组织ID
     */
    public static Long getMainOrgId(String entityNumber, DynamicObject dynObj) {
        // Three outcomes: null when the object is null or the entity type has no main-org
        // property, 0 when the property exists but the object holds no org, and otherwise the
        // org's primary key, which the cast requires to be a Long.
        if (dynObj != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String orgProp = entityType.getMainOrg();
            if (StringUtils.isNotBlank(orgProp)) {
                DynamicObject org = dynObj.getDynamicObject(orgProp);
                return org != null ? (Long)org.getPkValue() : 0;
            }
        }
        return null;
    }

    /**
     * 根据单据数据获取主组织的组织职能
     * 
     * @param entityNumber 单据数据所属实体编码
     * @param dynObj 单据
     * @return 主组织属性的组织职能
     */
    public static String getMainOrgViewId(String entityNumber, DynamicObject dynObj) {
        // The entity type is cast to BillEntityType, so the entity must be a bill type; the result
        // is the main-org property's org function, or an empty string when the object is null or
        // the property is not a MainOrgProp.
        if (dynObj != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String orgProp = entityType.getMainOrg();
            Object company = ((BillEntityType)entityType).getProperty(orgProp);
            if (company instanceof MainOrgProp) {
                MainOrgProp mainOrgProp = (MainOrgProp)company;
                return mainOrgProp.getOrgFunc();
            }
        }
        return StringUtils.EMPTY;
    }

    @Deprecated
    public static void calcTaskSubject(UserTask userTask, TaskEntity task, String businessKey) {
        // Sets both subject and bill number on the task; unlike getTaskBillNo it always reads a
        // field literally named billno, and a failure while reading it is only logged.
        if (StringUtils.isNotEmpty(businessKey.trim())) {
            BillSubjectCalculator billSubjectCalculator = Context.getCommandContext()
                .getProcessEngineConfiguration()
                .getBillSubjectCalculator();
            List<BillSubjectModel> billSubjectModel = userTask.getSubject();
            ILocaleString subject = billSubjectCalculator.getSubjectByBillSubjectModel(billSubjectModel,
                businessKey, task.getEntityNumber(), task);
            task.setSubject(subject);
            DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, task.getEntityNumber(), "billno");
            if (dynObj != null) {
                try {
                    task.setBillNo(dynObj.getString("billno"));
                } catch (Exception e) {
                    logger.debug(String.format("cannot get billno from business object,[%s],exception is [%s]",
                        businessKey, e.getMessage()));
                }
            }
        }
    }

    public static void updateParticipantVariable(TaskEntity task, List<Long> userIds, boolean allowNoneParticipant) {
        // Joins the ids with commas and drops the trailing one, e.g. [3, 7] gives "3,7", storing
        // the result as the task's CURRENTPARTICIPANT transient variable. A null or empty list
        // stores "0" when no participant is allowed and sets nothing otherwise.
        StringBuilder sb = new StringBuilder();
        if (userIds != null && userIds.size() > 0) {
            for (Long id : userIds) {
                sb.append(id)
                    .append(',');
            }
            Map<String, Object> map = new HashMap<>();
            map.put(VariableConstants.CURRENTPARTICIPANT,
                sb.toString()
                    .substring(0, sb.toString()
                        .length() - 1));
            task.setTransientVariablesLocal(map);
        } else if (allowNoneParticipant) {
            Map<String, Object> map = new HashMap<>();
            map.put(VariableConstants.CURRENTPARTICIPANT, "0");
            task.setTransientVariablesLocal(map);
        }
    }

    public static ILocaleString getUserName(long userId) {
        // Null when no user exists for the id.
        User user = WfUtils.findUserById(userId);
        return user != null ? user.getName() : null;
    }

    public static Map<String, Object> processVariables(List<Variable> variables, FlowElement elem) {
        // Maps each variable name to its default value. The audit-number variable, matched
        // case-insensitively, takes the element's default option number instead, falling back to
        // its own default when that is empty. A later variable with the same name overwrites an
        // earlier one, and a null list gives an empty map.
        Map<String, Object> variablesMap = new HashMap<>();
        if (variables != null) {
            for (Variable variable : variables) {
                if (VariableConstants.AUDITNUMBER.equalsIgnoreCase(variable.getName())) {
                    String val = BpmnModelUtil.getDefaultOptionNumber(elem);
                    if (WfUtils.isEmpty(val)) {
                        val = (String)variable.getDefaultValue();
                    }
                    variablesMap.put(variable.getName(), val);
                } else {
                    variablesMap.put(variable.getName(), variable.getDefaultValue());
                }
            }
        }
        return variablesMap;
    }

    /**
     * Turns "<amount><unit char>" into a due date from now. The last character picks the Calendar
     * field: 'd' uses 6, which is Calendar.DAY_OF_YEAR, 'm' uses Calendar.MINUTE (12), and any
     * other character keeps Calendar.HOUR (10). With the org's work calendar and the global switch
     * both on, WorkCalendarUtil computes the date; otherwise plain calendar arithmetic applies,
     * e.g. "3d" adds three days and "90m" ninety minutes. Any exception, such as a non-numeric
     * amount, gives null.
     */
    private static Date expireGetDueDate(String expire, Long orgId) {
        // 有的expire为0，或者为正整数小时或分钟
        if (expire.startsWith("0")) {
            return null;
        }

        try {
            char t = expire.charAt(expire.length() - 1);
            int type = 10;
            switch (t) {
                case 'd':
                    type = 6;
                    break;
                case 'm':
                    type = 12;
                    break;
                default:
                    break;
            }

            boolean isOpenWorkCalendarForOrg = WfConfigurationUtil.getIsOpenWorkCalendarForOrg(orgId);
            logger.debug(String.format("IsOpenWorkCalendarForOrg-[%s],orgId-[%s]", isOpenWorkCalendarForOrg, orgId));
            if (isOpenWorkCalendarForOrg && WfConfigurationUtil.enableWorkCalendar()) {
                // The amount is passed on as text without its unit character, together with a unit
                // word derived from the chosen Calendar field.
                String expireTimeStr = expire.substring(0, expire.length() - 1);
                String timeUnit = null;
                if (type == Calendar.HOUR) {
                    timeUnit = "hour";
                } else if (type == Calendar.MINUTE) {
                    timeUnit = "min";
                } else {
                    timeUnit = "day";
                }
                return WorkCalendarUtil.getCalculationWorkCalendar(timeUnit, expireTimeStr);
            } else {

                // Integer.parseInt throws for amounts that are not whole numbers or exceed the int
                // range; the catch below turns that into a null due date.
                int time = Integer.parseInt(expire.substring(0, expire.length() - 1));
                Date now = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(now);
                c.add(type, time);
                return c.getTime();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static ILocaleString getTaskName(DelegateExecution execution, UserTask userTask, ExpressionManager expressionManager) {
        // When the current element is an add-sign node, BPMNUtil supplies its name. Otherwise the
        // multi-language value stored under the activity's name key for this process instance is
        // used, and the plain node name is the fallback when none exists.
        FlowElement currentFlowElement = execution.getCurrentFlowElement();
        if(currentFlowElement != null && currentFlowElement.isAddSign()){
            return BPMNUtil.getAddSignNodeName((ExecutionEntity)execution, currentFlowElement);
        }

        String multiKey = BpmnModelUtil.getActivityNameMultiKey(userTask.getId());
        ILocaleString localeName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,
            userTask.getName());
        if(localeName != null){
            return localeName;
        }
        return new LocaleString(userTask.getName());
    }

    /**
     * 获取易操作的名称
     *
     * @param operation 易操作编码
     * @return 多语易操作名称
     */
    public static ILocaleString getOperationName(String entityNumber, String operation, ILocaleString defaultValue) {
        // Looks up the operation's metadata for the entity; when its name is a map, a new locale
        // string gets one entry per supported language, with missing or "null" values replaced by
        // a single space. An empty name map gives an empty locale string, not the default, which
        // is returned only when the operation code is empty or no name map exists.
        if (WfUtils.isNotEmpty(operation)) {
            Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
            if (op != null && op.get("name") instanceof Map) {
                Map<String, Object> name = (Map<String, Object>)op.get("name");
                ILocaleString ret = new LocaleString();
                if (WfUtils.isNotEmptyForMap(name)) {
                    for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                        String v = String.valueOf(name.get(lang.name()));
                        if (WfUtils.isEmpty(v) || "null".equalsIgnoreCase(v)) {
                            v = " ";
                        }
                        ret.put(lang.name(), v);
                    }
                }
                return ret;
            }
        }
        return defaultValue;
    }

    /**
     * 根据节点类型返回返回易操作验证的操作类型
     *
     * @param validateOp 易操作编码
     * @param auditType 操作编码
     * @param category 节点分类
     * @return 需要验证的易操作编码
     */
    public static String getValidateOpByAuditTypeForTask(String validateOp, String auditType, String category) {
        // With a comma the stored "submit,reject" value is split by audit type, so "opA,opB" gives
        // opA for approve and opB for anything else. Without a comma the whole code applies,
        // except on SSCApprove nodes, where it applies to approve only and other audit types get
        // null. Empty input gives null.
        String validate = null;
        if (WfUtils.isNotEmpty(validateOp)) {
            if (validateOp.contains(SPLITFORVALIDATEOPERATION)) {
                validate = getValidationValue(validateOp, auditType);
            } else if ("SSCApprove".equalsIgnoreCase(category)) {
                // 共享审批节点仅在提交时验证
                if ("approve".equalsIgnoreCase(auditType)) {
                    validate = validateOp;
                }

            } else {
                // 不含分隔符时直接使用
                validate = validateOp;
            }
        }
        return validate;
    }

    private static String getValidationValue(String value, String auditType) {
        // REGEX matches two optional parts around one comma, each a {...} expression or a run of
        // letters, digits and underscores; group 1 is the submit part and group 4 the reject part.
        // "{a},b" gives "{a}" for approve and "b" otherwise, ",b" gives an empty string for
        // approve, and a value the pattern does not match comes back unchanged from replaceFirst.
        if ("approve".equalsIgnoreCase(auditType)) {
            return value.replaceFirst(REGEX, "$1");
        }
        return value.replaceFirst(REGEX, "$4");
    }

    public static String getValidateByAuditTypeForBillSetting(BillSetting billSetting, String auditType) {
        // Reads the operation straight from the bill setting: the submit operation for approve,
        // the reject operation for reject or forceReject, and null for any other audit type or a
        // null setting.
        String validate = null;
        if (null != billSetting) {
            if ("approve".equalsIgnoreCase(auditType)) {
                validate = billSetting.getOperationWhenSubmit();
            } else if ("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType)) {
                validate = billSetting.getOperationWhenReject();
            }
        }
        return validate;
    }

    /**
     * 根据需要协调人的配置项，计算协调人的用户ID
     *
     * @param commandContext 命令语境
     * @param execution 流转核心数据
     * @param taskEntity 任务实体
     * @param userTask 节点模型
     * @return 协调人的用户ID
     */
    public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution,
        TaskEntity taskEntity, UserTask userTask) {
        // Computes coordinators only when the node's auto-coordinate model has a participant list;
        // otherwise null is returned. The ids come from the ParticipantCalculator while the
        // participantAutoCoordinator condition key is logged, the key is removed after the call,
        // and then every user returned by getExcludeUserIds is taken out.
        List<Long> autoCoordinatorIds = null;
        AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
        if (autoCoordinateModel != null && autoCoordinateModel.getAutoCoordinate() != null
            && autoCoordinateModel.getAutoCoordinate()
                .getParticipant() != null) {
            AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
            List<ParticipantModelEntityImpl> autoCoordinateParticipants = autoCoordinate.getParticipant();
            ProcessEngineConfigurationImpl processEngineConfigurationImpl =
                commandContext.getProcessEngineConfiguration();
            ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();
            ConditionType.logConditionKey("participantAutoCoordinator");
            autoCoordinatorIds = participantCalculator.getUserIds(execution.getBusinessKey(), execution,
                autoCoordinateParticipants);
            ConditionType.removeConditionKey();
            List<Long> excludeUserIds = getExcludeUserIds(commandContext, execution, taskEntity, participantCalculator, userTask);
            if(excludeUserIds!= null && !excludeUserIds.isEmpty() && autoCoordinatorIds != null && !autoCoordinatorIds.isEmpty()){
                for(Long excludeUserId : excludeUserIds){
                    if(autoCoordinatorIds.contains(excludeUserId)){
                        // excludeUserId is a Long, so List.remove(Object) removes by value, the
                        // first matching occurrence, not by index.
                        autoCoordinatorIds.remove(excludeUserId);
                    }
                }
            }
        }
        return autoCoordinatorIds;
    }

    /**
     * Builds the list of users who must not become coordinators. When the global
     * allow-next-participant switch and the process's allow-next-person setting are both on, these
     * are the task's own participants: computed by GetParticipantByInstanceFirstCmd for
     * YunzhijiaTask nodes, or read from the execution's current task otherwise. Otherwise the
     * node's configured participants are recalculated with plugins. Transfer targets from the
     * current user's enabled auto-handling rules are added in both cases.
     */
    private static List<Long> getExcludeUserIds(CommandContext commandContext, ExecutionEntity execution,
        TaskEntity task, ParticipantCalculator participantCalculator, UserTask userTask) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        List<Long> excludeUserIds = new ArrayList<>();
        AllowNextPersonSettingModel allowNextPersonSettingModel = bpmnModel.getMainProcess().getAllowNextPersonSettingModel();
        boolean allowNextParticipant = WfConfigurationUtil.isAllowNextParticipant();
        if (allowNextParticipant && allowNextPersonSettingModel != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
            if (userTask instanceof YunzhijiaTask) {
                List<Long> participants = new GetParticipantByInstanceFirstCmd(String.valueOf(task.getId()),
                    execution.getActivityId(), execution.getBusinessKey(), userTask.getEntityNumber(),
                    execution.getProcessDefinitionId(), execution.getProcessInstanceId(), null)
                    .execute(commandContext);
                excludeUserIds.addAll(participants);
            } else {
                // Relies on the execution's current task being set; an empty participant set adds
                // nothing.
                Set<Long> participants = execution.getCurrentTask().getParticipants();
                if (CollectionUtil.isNotEmpty(participants)) {
                    for (Long participant : participants) {
                        excludeUserIds.add(participant);
                    }
                }
            }
        } else {
            List<ParticipantModelEntityImpl> participants = userTask.getParticipant().getParticipant();
            excludeUserIds = participantCalculator.getUserIdsWithPlugin(execution.getBusinessKey(), execution, userTask, bpmnModel, participants);
        }


        // 当前用户启用的任务自动处理规则中配置了转交且条件满足时，转交人也排除
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Rules belong to the user of the request context, not to the task's participants.
        List<TaskCenterRuleEntity> centerRules = commandContext.getTaskCenterRuleEntityManager().getTaskCenterRulesByUserId(userId);
        // Only rules in the enable state with a Transfer operation whose condition holds for the
        // task count; a condition that throws is logged and treated as not met.
        for(TaskCenterRuleEntity taskCenterRuleEntity : centerRules){
            String activitState = taskCenterRuleEntity.getActivitstate();
            if("enable".equals(activitState)){
                List<TaskCenterOperationMetaEntity> operationList = taskCenterRuleEntity.getOperationMetas();
                for(TaskCenterOperationMetaEntity taskCenterOperationMetaEntity : operationList){
                    if("Transfer".equals(taskCenterOperationMetaEntity.getOperationkey())){
                        String key = ConditionUtil.getConInstKey(task.getId() + "_" + userId, "taskAutoRule");
                        boolean passVerifyConditions = false;
                        try{
                            passVerifyConditions = ConditionUtil.hasTrueCondition(taskCenterRuleEntity.getExpression(), task, key);
                        }catch(Exception e){
                            // 异常不抛出，异常时认为规则不满足
                            logger.warn(String.format("error occur for rule1[%s],exception is [%s]", taskCenterRuleEntity.getExpression(), e.getMessage()));
                        }
                        if(passVerifyConditions){
                            // The operation parameters are JSON; the first entry of the Transfer
                            // list supplies the user id as a string under value, and that id is
                            // added once even when several rules name it.
                            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskCenterOperationMetaEntity.getOperateparams(), Map.class);
                            Object transferUsers = paramMap.get("Transfer");
                            if(transferUsers instanceof List && ((List)transferUsers).size() > 0){
                                Map<String, Object> valMap = (Map<String, Object>) ((List) transferUsers).get(0);
                                String value = (String) valMap.get("value");
                                if(!excludeUserIds.contains(Long.valueOf(value))){
                                    excludeUserIds.add(Long.valueOf(value));
                                }
                                // The break leaves this rule's operation loop after the first
                                // usable Transfer entry; the remaining rules are still checked.
                                break;
                            }
                        }
                    }
                }
            }
        }


        return excludeUserIds;
    }

    /**
     * Creates and inserts one audit-point instance per configured audit point of the node,
     * numbered from 1 in model order, each tied to the current execution, activity instance, task
     * and request user. Nothing happens when the model is missing, switched off or empty. Display
     * names, instructions and failure reasons are localized expressions resolved against the
     * business object. Automatic checks are evaluated at once and record pass or fail; manual
     * checks start unconfirmed.
     */
    public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask){
        AuditPointModel auditPointModel = auditTask.getAuditPointModel();
        if(auditPointModel == null){
            return;
        }
        if(!auditPointModel.isAuditPointWhenMatch()){
            return;
        }

        List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
        if(auditPoints == null || auditPoints.isEmpty()){
            return;
        }

        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        AuditPointInstanceEntityManager auditPointEntityManager = Context.getCommandContext().getAuditPointInstanceEntityManager();
        int i = 1;

        for(AuditPoint auditPoint : auditPoints){
            AuditPointInstanceEntity auditPointEntity = auditPointEntityManager.create();
            String auditPointId = auditPoint.getId() ;
            auditPointEntity.setAuditPointSeq(i);

            Long processInstanceId = executionEntity.getProcessInstanceId();
            auditPointEntity.setProcessInstanceId(processInstanceId);

            auditPointEntity.setExecutionId(executionEntity.getId());
            auditPointEntity.setActivityInstanceId(executionEntity.getCurrentActInstId());
            auditPointEntity.setTaskId(executionEntity.getCurrentTaskId());
            String activityId = executionEntity.getActivityId();
            auditPointEntity.setActId(activityId);

            // The assignee is the user of the current request, so each instance records whoever is
            // acting when the points are calculated.
            Long assigneeId = Long.valueOf(RequestContext.get().getUserId());
            auditPointEntity.setAssigneeId(assigneeId);
            auditPointEntity.setAssigneeName(WfUtils.findUserName(assigneeId));
            String entityNumber = executionEntity.getEntityNumber();
            auditPointEntity.setEntityNumber(entityNumber);
            String businessKey = executionEntity.getBusinessKey();
            auditPointEntity.setBusinessKey(businessKey);
            
            String auditPointType = auditPoint.getType();
            auditPointEntity.setType(auditPointType);
			ConditionalRuleEntity auditPointRule = auditPoint.getRule();
			String condition = getAuditPointCondRule(auditPointRule);
			auditPointEntity.setCondition(condition);

            // An empty condition always displays; otherwise the rule outcome decides, and a rule
            // that fails with a business exception counts as not passed.
            Map<String, Object> result = getAuditPointRuleResult((ExecutionEntity)execution, auditPointRule, auditTask);
			Boolean isDisplay = Boolean.FALSE;
			if (WfUtils.isEmpty(condition)) {
				isDisplay = Boolean.TRUE;
			} else {
				isDisplay = (Boolean)result.get(ISPASSED);
			}
            auditPointEntity.setDisplay(isDisplay);
            // The business object is loaded once per audit point and used to resolve the
            // expressions in the texts below.
            DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);

            //displayname
            ILocaleString displayName = new LocaleString();
            // Localized values are looked up under
            // "<activityId>.auditPointModel.auditPoints.[<pointId>].displayname"; instruction and
            // errormessage use the same pattern with their own suffix.
            String displayNameMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].displayname", activityId, auditPointId);
            ILocaleString displayNameExpr = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, displayNameMultiKey, auditPoint.getDisplayname());
            // The display name is set only when a localized value exists, whereas the instruction
            // below falls back to the raw configured text.
            if(WfUtils.isNotEmpty(displayNameExpr)){
                for(Map.Entry<String, String> entry : displayNameExpr.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String displayNameParsered = ExpressionCalculatorUtil.contentParser(value, dynamicObject, executionEntity, true);
                    // Parsed texts longer than 510 characters are cut to their first 509.
                    if(displayNameParsered.length() > 510){
                        displayNameParsered = displayNameParsered.substring(0, 509);
                    }
                    displayName.put(key, displayNameParsered);
                }

                auditPointEntity.setDisplayname(displayName);
            }
            

            //instruction
            String instructionMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].instruction", activityId, auditPointId);
            ILocaleString instructionDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, instructionMultiKey, auditPoint.getInstruction());
            if(WfUtils.isEmpty(instructionDef)){
                instructionDef = new LocaleString(auditPoint.getInstruction());
            }
            auditPointEntity.setDescriptionExpression(instructionDef);

            ILocaleString instruction = new LocaleString();
			for (Map.Entry<String, String> entry : instructionDef.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				String instructionParsered =
						ExpressionCalculatorUtil.contentParser(value, dynamicObject, executionEntity, true);
				if (instructionParsered.length() > 510) {
					instructionParsered = instructionParsered.substring(0, 509);
				}
                instruction.put(key, instructionParsered);
			}
            auditPointEntity.setDescription(instruction);

            // Only automatic checks evaluate the business rule; its outcome sets APPROVE or
            // FAILED, and a failure also records a reason.
            if(AuditPointType.AUTOMATICCHECKS.getNumber().equals(auditPointType)) {
				ConditionalRuleEntity bizRuleEntity = auditPoint.getBizrule();
				auditPointEntity.setBusinessRule(getAuditPointCondRule(bizRuleEntity));
				Map<String, Object> checkResult = getAuditPointRuleResult(execution, bizRuleEntity, auditTask);
				Boolean isPassed = (Boolean)checkResult.get(ISPASSED);
                // failedReason
                String failedReasonMultiKey = String.format("%s.auditPointModel.auditPoints.[%s].errormessage", activityId, auditPointId);
                ILocaleString failedReasonDef = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, failedReasonMultiKey, auditPoint.getErrormessage());
                if(WfUtils.isEmpty(failedReasonDef)){
                    failedReasonDef  = new LocaleString(auditPoint.getErrormessage());
                }
                auditPointEntity.setFailedReasonExpression(failedReasonDef);
				String exceptionMessage = (String)checkResult.get("failedReason");
				if (isPassed) {
					auditPointEntity.setCheckResult(AuditPointCheckResult.APPROVE.getNumber());
				} else {
					auditPointEntity.setCheckResult(AuditPointCheckResult.FAILED.getNumber());
                    ILocaleString failedReason = new LocaleString();
					// A reason from the rule's exception takes priority over the configured error
					// message; either is cut to its first 1999 characters when longer than 2000.
					if (!WfUtils.isEmpty(exceptionMessage)) {
                        if (exceptionMessage.length() > 2000) {
                            exceptionMessage = exceptionMessage.substring(0, 1999);
                        }
                        failedReason = WfUtils.getMultiLangValue(exceptionMessage);
					} else if (WfUtils.isNotEmpty(failedReasonDef)) {
						for (Map.Entry<String, String> entry : failedReasonDef.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							String failedReasonParsered =
									ExpressionCalculatorUtil.contentParser(value, dynamicObject, executionEntity, true);
							if (failedReasonParsered.length() > 2000) {
								failedReasonParsered = failedReasonParsered.substring(0, 1999);
							}
                            failedReason.put(key, failedReasonParsered);
						}
					}
                    auditPointEntity.setFailedReason(failedReason);
				}
                auditPointEntity.setImmediately(auditPoint.isImmediately());
			} else if(AuditPointType.MANUALCHECKS.getNumber().equals(auditPointType)){
                // Manual checks record no rule result; they start UNCONFIRMED and copy the node's
                // mark and reason requirements.
                auditPointEntity.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
                auditPointEntity.setNeedMark(auditPoint.isNeedmark());
                auditPointEntity.setNeedReason(auditPoint.isNeedreason());
            }

            auditPointEntityManager.insert(auditPointEntity);

            i++;

        }
    }

    /**
     * The expression wins over the plugin; a null rule gives an empty string, and a rule without
     * an expression gives its plugin value as stored.
     */
    private static String getAuditPointCondRule(ConditionalRuleEntity ruleEntity) {
        if (ruleEntity == null) {
            return StringUtils.EMPTY;
        }
        if (!WfUtils.isEmpty(ruleEntity.getExpression())) {
            return ruleEntity.getExpression();
        } else {
			return ruleEntity.getPlugin();
        }
    }


    /**
     * Evaluates a rule against the execution under a condition key built from the element number
     * and "auditPoint". The map always holds isPassed: false for a null rule or a KDBizException,
     * whose message is put under failedReason. Other exceptions propagate to the caller.
     */
    private static Map<String, Object> getAuditPointRuleResult(DelegateExecution execution, ConditionalRuleEntity conditionRule, FlowElement flowElement) {
        Map<String, Object> result = new HashMap<>();
		Boolean isPassed = Boolean.FALSE;
        try {
            if (conditionRule != null) {
				ConditionType.logOpDesc(conditionRule);
				String key = ConditionUtil.getConInstKey(flowElement.getNumber(), "auditPoint");
				isPassed = ConditionUtil.hasTrueCondition(conditionRule, execution, key);
            }
        } catch (KDBizException e) {
            result.put("failedReason", e.getMessage());
        }
		result.put(ISPASSED, isPassed);
        return result;
    }

    /**
     * 已废弃，空实现
     */
    @Deprecated
    public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
    }

    /**
     * Fires a TASK_ASSIGN entity event for a displayed task when its category matches the given
     * one, or when it is a business task. For the YunzhijiaTask category only child tasks with a
     * parent id qualify. Hidden tasks never produce an event, and none is sent while the event
     * dispatcher is disabled.
     */
    public static void dispatchTaskAssignListener(TaskEntity taskEntity, String taskCategory) {
        if (!taskEntity.isDisplay()) {
            return;
        }
        boolean canDispatchListener = Boolean.FALSE;
        if (WfUtils.isNotEmpty(taskCategory) && taskCategory.equals(taskEntity.getCategory())) {
            if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
                // 云之家子任务
                if (taskEntity.getParentTaskId() != null) {
                    canDispatchListener = Boolean.TRUE;
                }
            } else {
                canDispatchListener = Boolean.TRUE;
            }
        } else if (taskEntity.isBizTask()) {
            // 业务待办
            canDispatchListener = Boolean.TRUE;
        }

        if (canDispatchListener
            && Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_ASSIGN, taskEntity));
        }
    }

    /**
     * 查找指定参与人的受托人
     *
     * @param delegateEntityManager DelegateSettingEntityManager
     * @param participantId 参与人ID
     * @return 受托人ID
     */
    public static Set<Long> findTrustParticipants(DelegateSettingEntityManager delegateEntityManager, Long participantId,
        TaskEntity task, Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate) {
        // Returns the final trustees for one participant. Each enabled delegation of the
        // participant whose condition holds starts a fresh search through findTargetTrustee; the
        // trustees found are merged into the result and, when a map is given, into
        // taskTrusteeAndDelegate keyed by trustee with the originating delegation as value. No
        // enabled delegation gives an empty set.
        List<DelegateSettingEntity> enableDelegates =
            delegateEntityManager.getEnableDelegateByAssignorId(participantId);
        if (enableDelegates == null || enableDelegates.isEmpty()) {
            return new HashSet<>();
        } else {
            logger.debug(String.format("the size of delegateSetting of [%s] is [%s]", participantId,
                enableDelegates.size()));
            Set<Long> trusteeIds = new HashSet<>(enableDelegates.size());
            for (DelegateSettingEntity enableDelegate : enableDelegates) {
                if(!hasTrueDelegateCondition(enableDelegate, task)){
                    continue;
                }
                // A new map per origin delegation keeps trustees reached through different
                // delegations from stopping each other's broader-scope lookups.
                Map<Long, DelegateSettingEntity> trusteeAndDelegate = new HashMap<>();
                findTargetTrustee(delegateEntityManager, enableDelegate, task, participantId, taskTrusteeAndDelegate,
                    trusteeAndDelegate, new HashSet<>());
                if (taskTrusteeAndDelegate != null) {
                    taskTrusteeAndDelegate.putAll(trusteeAndDelegate);
                }
                trusteeIds.addAll(trusteeAndDelegate.keySet());
            }
            return trusteeIds;
        }
    }

    private static boolean hasTrueDelegateCondition(DelegateSettingEntity delegateSetting, TaskEntity task) {
        // A delegation without an expression always applies; otherwise its condition is evaluated
        // against the task under a key from the node id and "delegateSetting", and any exception
        // counts as not met.
        String delegateExpression = delegateSetting.getDelegateExpression();
        if ( WfUtils.isEmpty(delegateExpression)) {
            return true;
        }
        try {
            String key = ConditionUtil.getConInstKey(task.getTaskDefinitionKey(), "delegateSetting");
            boolean ret = ConditionUtil.hasTrueCondition(delegateExpression, task, key);
            logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result[%s]", delegateSetting.getAssignorId(), delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression(), ret));
            return ret;
        } catch (Exception e) {
            // 如果规则验证出错，则返回false
            logger.warn(String.format("Id为[%s]的待办任务在进行委托条件的解析时出现错误，原因：%s", task.getId(), WfUtils.getExceptionStacktrace(e)));
            logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result is not match", delegateSetting.getAssignorId(), delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression()));
            return false;
        }
    }

    /**
     * Follows one step of a delegation chain for assignorId, querying its enabled delegations from
     * the narrowest scope to the widest: this node of this process definition, the whole process
     * definition, the bill entity, then delegations with no process or bill. A wider scope is
     * queried only while nothing is recorded yet. chain holds the assignors on the current path;
     * this one is added on entry and removed on exit, so sibling branches may revisit it. The same
     * trusteeAndDelegate map is filled and returned.
     */
    private static Map<Long, DelegateSettingEntity> findTargetTrustee(DelegateSettingEntityManager delegateEntityManager,
        DelegateSettingEntity originDelegate, TaskEntity task, Long assignorId,
        Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate, Map<Long, DelegateSettingEntity> trusteeAndDelegate,
        Set<Long> chain) {
        logger.debug(String.format("findTargetTrustee[%s]", assignorId));
        chain.add(assignorId);
        Long procDefId = task.getProcessDefinitionId();
        List<DelegateSettingEntity> actDelegations =
            delegateEntityManager.getEnableDelegateByAssignorIdAndActivityId(assignorId, procDefId,
                task.getTaskDefinitionKey());
        logger.debug(String.format("getEnableDelegateByAssignorIdAndActivityId[%s-%s-%s],size is:[%s]", assignorId,
            procDefId, task.getTaskDefinitionKey(), actDelegations == null ? 0 : actDelegations.size()));

        putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, actDelegations, taskTrusteeAndDelegate,
            trusteeAndDelegate, chain);
        // Because trusteeAndDelegate is shared with the callers, an entry recorded by an earlier
        // branch also skips the wider lookups here.
        if (trusteeAndDelegate.isEmpty()) {
            List<DelegateSettingEntity> procDefDelegations =
                delegateEntityManager.getEnableDelegateByAssignorIdAndProcDefId(assignorId, procDefId);
            logger.debug(String.format("getEnableDelegateByAssignorIdAndProcDefId[%s-%s],size is:[%s]", assignorId,
                procDefId, procDefDelegations == null ? 0 : procDefDelegations.size()));
            putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, procDefDelegations, taskTrusteeAndDelegate,
                trusteeAndDelegate, chain);
        }
        if (trusteeAndDelegate.isEmpty()) {
            String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
            List<DelegateSettingEntity> entraBillDelegations =
                delegateEntityManager.getEnableDelegateByAssignorIdAndEntraBillId(assignorId,
                    entraBillId);
            logger.debug(String.format("getEnableDelegateByAssignorIdAndEntraBillId[%s-%s],size is:[%s]", assignorId,
                entraBillId, entraBillDelegations == null ? 0 : entraBillDelegations.size()));
            putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, entraBillDelegations,
                taskTrusteeAndDelegate, trusteeAndDelegate, chain);
        }
        if (trusteeAndDelegate.isEmpty()) {
            List<DelegateSettingEntity> assignorDelegations =
                delegateEntityManager.getEnableDelegateEmptyPorcAndBillByAssignorId(assignorId);
            logger.debug(String.format("getEnableDelegateEmptyPorcAndBillByAssignorId[%s],size is:[%s]", assignorId,
                assignorDelegations == null ? 0 : assignorDelegations.size()));
            putTrusteeAndDelegate(delegateEntityManager, originDelegate, task, assignorDelegations,
                taskTrusteeAndDelegate, trusteeAndDelegate, chain);
        }
        chain.remove(assignorId);
        return trusteeAndDelegate;
    }

    /**
     * For each delegation whose condition holds, either ends the chain or follows it. When the
     * trustee is the original assignor or already on the chain, the delegation's own assignor is
     * recorded with the origin delegation: for A delegating to B and B back to A, B becomes the
     * final trustee. Otherwise the search recurses into the trustee, and when nothing was
     * recorded, findFinalTrustee decides whether the trustee itself is final.
     */
    private static void putTrusteeAndDelegate(DelegateSettingEntityManager delegateEntityManager,
        DelegateSettingEntity originDelegate, TaskEntity task, List<DelegateSettingEntity> delegates,
        Map<Long, DelegateSettingEntity> taskTrusteeAndDelegate, Map<Long, DelegateSettingEntity> trusteeAndDelegate,
        Set<Long> chain) {
        if (delegates == null || delegates.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (DelegateSettingEntity delegate : delegates) {
            if (!hasTrueDelegateCondition(delegate, task)) {
                continue;
            }
            Long trusteeId = delegate.getTrusteeId();
            // A chain that comes back to the original assignor, or to anyone already on it, stops here
            // and records the original delegation, which prevents endless recursion.
            if (originDelegate.getAssignorId()
                .equals(trusteeId) || chain.contains(trusteeId)) {
                trusteeAndDelegate.put(delegate.getAssignorId(), originDelegate);
            } else {
                Map<Long, DelegateSettingEntity> newTrusteeAndDelegates =
                    findTargetTrustee(delegateEntityManager, originDelegate, task, trusteeId,
                        taskTrusteeAndDelegate, trusteeAndDelegate, chain);
                sb.append(String.format("findTargetTrustee[%s],size is [%s]", trusteeId,
                    newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));
                // A trustee already present in the task-wide map is not examined again as a final
                // trustee.
                if (taskTrusteeAndDelegate == null || !taskTrusteeAndDelegate.containsKey(trusteeId)) {
                    findFinalTrustee(delegateEntityManager, originDelegate, task, trusteeAndDelegate, trusteeId,
                        newTrusteeAndDelegates, sb);
                }
            }
        }
        // Trace lines collected over the whole loop are logged together at debug level.
        logger.debug(sb.toString());
    }

    /**
     * Records trusteeId as a final trustee only when the recursion recorded nothing and the
     * trustee has no enabled delegation at any scope, checked by counts in the same order as
     * findTargetTrustee. The counts do not evaluate delegation conditions. E.g. A delegates to B
     * and B has no delegations: all four counts are 0, so B is recorded with the origin
     * delegation.
     */
    private static void findFinalTrustee(DelegateSettingEntityManager delegateEntityManager,
        DelegateSettingEntity originDelegate, TaskEntity task, Map<Long, DelegateSettingEntity> trusteeAndDelegate,
        Long trusteeId, Map<Long, DelegateSettingEntity> newTrusteeAndDelegates, StringBuilder sb) {
        sb.append(String.format("[%s] newTrusteeAndDelegates size:[%s]", trusteeId,
            newTrusteeAndDelegates == null ? 0 : newTrusteeAndDelegates.size()));
        if (newTrusteeAndDelegates == null || newTrusteeAndDelegates.isEmpty()) {
            EntityQueryBuilder<DelegateSettingEntity> actQueryBuilder =
                getCommonQueryBuilder(delegateEntityManager, trusteeId);
            actQueryBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
            actQueryBuilder.addFilter("delegatenodeid", "=", task.getTaskDefinitionKey());
            long cunnt = delegateEntityManager.countByFilter("id", actQueryBuilder.getFilters(), false);
            sb.append(String.format("delegate node[%s-%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(),
                task.getTaskDefinitionKey(), cunnt));
            if (cunnt == 0) {
                EntityQueryBuilder<DelegateSettingEntity> procDefBuilder =
                    getCommonQueryBuilder(delegateEntityManager, trusteeId);
                procDefBuilder.addFilter("processdefinitionid", "=", task.getProcessDefinitionId());
                // At process-definition scope both delegations for this node and those with a
                // blank node id are counted.
                String[] parameter = {task.getTaskDefinitionKey(), " "};
                procDefBuilder.addFilter("delegatenodeid", "in", parameter);
                cunnt = delegateEntityManager.countByFilter("id", procDefBuilder.getFilters(), false);
                sb.append(String.format("delegate procdef[%s-%s],count[%s]", trusteeId, task.getProcessDefinitionId(),
                    cunnt));
            }
            if (cunnt == 0) {
                String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);

                EntityQueryBuilder<DelegateSettingEntity> entraBillIdBuilder =
                    getCommonQueryBuilder(delegateEntityManager, trusteeId);
                entraBillIdBuilder.addFilter("entrabillid", "=", entraBillId);
                cunnt = delegateEntityManager.countByFilter("id", entraBillIdBuilder.getFilters(), false);
                sb.append(String.format("delegate entraBillId[%s-%s],count[%s]", trusteeId, entraBillId, cunnt));
            }
            if (cunnt == 0) {
                EntityQueryBuilder<DelegateSettingEntity> assignorBuilder =
                    getCommonQueryBuilder(delegateEntityManager, trusteeId);
                // Assignor-wide delegations are the ones with a blank node id, a zero process
                // definition and a blank bill id.
                assignorBuilder.addFilter("delegatenodeid", "=", ' ');
                assignorBuilder.addFilter("processdefinitionid", "=", 0L);
                assignorBuilder.addFilter("entrabillid", "=", ' ');
                cunnt = delegateEntityManager.countByFilter("id", assignorBuilder.getFilters(), false);
                sb.append(String.format("delegate person[%s],count[%s]", trusteeId, cunnt));
            }
            if (cunnt == 0) {
                trusteeAndDelegate.put(trusteeId, originDelegate);
                sb.append(String.format("last trusteeAndDelegate is %s", trusteeId));
            }
        }
    }

    private static EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(
        DelegateSettingEntityManager delegateEntityManager, Long assignorId) {
        return delegateEntityManager.getCommonQueryBuilder(assignorId);
    }

    @SuppressWarnings("unused")
    private static void removeInvalidTrusteeForIdentity(
        Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, List<Long> nodeParticipantIds,
        List<Long> autoCoordinatorIds, Set<Long> yunzhijiaTrusteeIds) {
        if (assignorIdAndDelegateSettingEntitys == null || assignorIdAndDelegateSettingEntitys.isEmpty()) {
            return;
        }
        List<Long> trusteeIds = new ArrayList<>(assignorIdAndDelegateSettingEntitys.size());
        Set<Map.Entry<Long, List<DelegateSettingEntity>>> trusteeAndDelegateEntrySet =
            assignorIdAndDelegateSettingEntitys.entrySet();
        Iterator<Map.Entry<Long, List<DelegateSettingEntity>>> trusteeAndDelegateIterator =
            trusteeAndDelegateEntrySet.iterator();
        // 收集所有受托人ID
        while (trusteeAndDelegateIterator.hasNext()) {
            Map.Entry<Long, List<DelegateSettingEntity>> entry = trusteeAndDelegateIterator.next();
            if (entry.getValue() == null || entry.getValue()
                .isEmpty()) {
                continue;
            }
            Iterator<DelegateSettingEntity> delegateSettingIterator = entry.getValue()
                .iterator();
            while (delegateSettingIterator.hasNext()) {
                DelegateSettingEntity delegateSettingEntity = delegateSettingIterator.next();
                trusteeIds.add(delegateSettingEntity.getTrusteeId());
            }
        }

        logger.debug(String.format("nodeParticipantIds:%s", WfUtils.listToString(nodeParticipantIds, ",")));
        logger.debug(String.format("autoCoordinatorIds:%s", WfUtils.listToString(autoCoordinatorIds, ",")));
        logger.debug(String.format("yunzhijiaTrusteeIds:%s", WfUtils.listToString(yunzhijiaTrusteeIds, ",")));
        Map<Long, Boolean> userEnableInfo = UserServiceHelper.isUserEnable(trusteeIds);
        if (userEnableInfo == null || userEnableInfo.isEmpty()) {
            return;
        }
        trusteeAndDelegateIterator = trusteeAndDelegateEntrySet.iterator();
        while (trusteeAndDelegateIterator.hasNext()) {
            Map.Entry<Long, List<DelegateSettingEntity>> entry = trusteeAndDelegateIterator.next();
            if (entry.getValue() == null || entry.getValue()
                .isEmpty()) {
                continue;
            }
            Iterator<DelegateSettingEntity> delegateSettingIterator = entry.getValue()
                .iterator();
            while (delegateSettingIterator.hasNext()) {
                DelegateSettingEntity delegateSettingEntity = delegateSettingIterator.next();
                Long trusteeId = delegateSettingEntity.getTrusteeId();
                if (nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)) {
                    // 受托人已是参与人则移除
                    delegateSettingIterator.remove();
                } else if (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId)) {
                    // 协调人逻辑是特殊的参与人
                    delegateSettingIterator.remove();
                } else if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
                    delegateSettingIterator.remove();
                } else if (userEnableInfo.get(trusteeId) != null && !userEnableInfo.get(trusteeId)) {
                    // 受托人已禁用则移除
                    delegateSettingIterator.remove();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static void removeInvalidTrusteeForOpLog(List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds,
        Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, Set<Long> yunzhijiaTrusteeIds) {
        Set<Map.Entry<Long, List<DelegateSettingEntity>>> assignorAndTrusteeEntrySet =
            assignorIdAndDelegateSettingEntitys.entrySet();
        Iterator<Map.Entry<Long, List<DelegateSettingEntity>>> assignorAndTrusteeIterator =
            assignorAndTrusteeEntrySet.iterator();
        // 过滤出有效的受托人
        while (assignorAndTrusteeIterator.hasNext()) {
            Map.Entry<Long, List<DelegateSettingEntity>> entry = assignorAndTrusteeIterator.next();
            Iterator<DelegateSettingEntity> trusteeIdsIterator = entry.getValue()
                .iterator();

            while (trusteeIdsIterator.hasNext()) {
                Long trusteeId = trusteeIdsIterator.next()
                    .getTrusteeId();

                // 过滤禁用用户、参与人和协调人
                if (!UserServiceHelper.isUserEnable(trusteeId)
                    || nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)
                    || autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId)) {
                    trusteeIdsIterator.remove();
                } else if (yunzhijiaTrusteeIds != null && yunzhijiaTrusteeIds.contains(trusteeId)) {
                    // 过滤云之家受托人
                    trusteeIdsIterator.remove();
                }
            }
        }
    }

    /**
     * Turns comma-separated user ids into one localized string per language with the names joined
     * by commas, e.g. ids "1,2" with names N1 and N2 give "N1,N2". Users without a name, and empty
     * names in a language, are skipped; every id must parse as a long, or Long.valueOf throws.
     */
    public static ILocaleString getMultiNameById(String userIds) {
        ILocaleString result = new LocaleString();
        ILocaleString name = new LocaleString();

        for (String userId : userIds.split(",")) {
            ILocaleString userNameStr = WfUtils.findUserName(Long.valueOf(userId));
            if (WfUtils.isEmpty(userNameStr)) {
                continue;
            }
            for (String key : userNameStr.keySet()) {
                String userName = userNameStr.get(key);
                if (WfUtils.isEmpty(userName)) {
                    continue;
                }
                String value = name.get(key);
                if (WfUtils.isNotEmpty(value)) {
                    name.put(key, value + userName + ",");
                } else {
                    name.put(key, userName + ",");
                }
            }
        }
        for (String key : name.keySet()) {
            String value = name.get(key);
            if (value.length() >= 1) {
                // Each language value ends with a comma at this point; it is passed to
                // WfUtils.substring with its length minus one.
                result.put(key, WfUtils.substring(value, value.length() - 1, null));
            }
        }
        return result;
    }

    /**
     * The execution's main org is used when set; otherwise the process definition's org unit is
     * read. Any exception is logged and the value reached so far is returned, which may be 0 or
     * null.
     */
    private static Long getOrgUnitId(DelegateExecution execution) {
        Long orgUnitId = 0L;
        try {
            // 优先取值
            orgUnitId = ((ExecutionEntity)execution).getMainOrgId();
            if (WfUtils.isNotEmpty(orgUnitId)) {
                return orgUnitId;
            }

            Long proDefId = execution.getProcessDefinitionId();
            ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
            ProcessDefinitionEntity processDefinition = processEngineConfiguration.getProcessDefinitionEntityManager()
                .findById(proDefId);
            if (processDefinition != null) {
                orgUnitId = processDefinition.getOrgUnitId();
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return orgUnitId;
    }
}
