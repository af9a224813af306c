/*
 * Decides whether a workflow condition holds for a variable scope by routing it to an
 * extension-interface plugin, a no-code expression parser or a UEL expression, and logs each
 * evaluation. The sequence-flow overloads build a mark key and call the rule overload. That
 * overload picks plugin or expression, and the string overload does the evaluation;
 * recordConditionInst then writes a condition-parse log row and runtime log text. Transient scope
 * variables are shared state: handleMacroForCalculateNextNode stores an assignee map and the union
 * rewrite stores entry settings, and the string overload's finally block clears both. The macro
 * call must therefore come just before the evaluation on the same scope. Key-format helpers build
 * the mark keys for other rule sources.
 */
package kd.bos.workflow.engine.impl.util.condition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;

import de.odysseus.el.context.WFElContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.el.ELContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.Condition;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.UelExpressionCondition;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFConditionParseException;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;

/**
 * 条件规则计算工具类<br>
 */
public class ConditionUtil {

    /**
     * Shared logger: debug for entry-union rewrites and evaluation errors, info for bill number
     * failures, warn when recording a result fails.
     */
    private static Log logger = LogFactory.getLog(ConditionUtil.class.getName());

    public static final String SYMBOL_DOLLAR = "$";

    public static final String SYMBOL_SHARP = "#";

    /**
     * 配置项规则类信息
     */
    public final static String PARTICIPANTCONDITION = "participant";

    public final static String PARTICIPANT_CONDITION_AUTO_CIRCULATE = "participantAutoCirculate";

    public final static String PARTICIPANT_CONDITION_AUTO_COORDINATOR = "participantAutoCoordinator";

    public final static String COMPLETIONCONDITION = "completion";

    public final static String MSGCONDITION = "msg";

    public final static String STARTCONDITION = "addressProcess";// 流程启动地址中规则解析

    public final static String SCHEMECONDITION = "addressScheme";// 方案集地址中规则解析

    public final static String TASKAUTORULECONDITION = "taskAutoRule";// 任务规则解析

    public final static String SKIPCONDITION = "skip";// skip规则解析

    public final static String AUTOAUDITCONDITION = "autoAudit";// 自动审批规则解析

    public final static String AUDITPOINTCONDITION = "auditPoint";// 审批要点规则

    public final static String TASKSUBJECTCONDITION = "taskSubject";// 标题规则

    public final static String BILLSUBJECTCONDITION_PC = "billSubjectPc";// 标题规则

    public final static String BILLSUBJECTCONDITION_MOBIL = "billSubjectMobil";// 标题规则

    public final static String DELEGATESETTING = "delegateSetting";//委托设置

    /**
     * Appends a bracketed suffix to a key. Flow number "SF1" with dynamic false gives
     * "SF1_[false]", and recordConditionInst applies it again with the activity instance id, e.g.
     * "SF1_[false]_[A9]".
     */
    private final static String FORMATSTRING = "%s_[%s]";

    /**
     * The mark key joins the flow number with whether the node is created at execution time, so
     * one flow gets distinct log keys in both modes.
     */
    public static boolean hasTrueCondition(SequenceFlow sequenceFlow, DelegateExecution execution) {
        String number = sequenceFlow.getNumber();
        ConditionType.logSeqName(sequenceFlow);
        ConditionType.logOpDesc(sequenceFlow.getConditionalRule());
        // 是否执行时创建节点
        boolean dynamic = sequenceFlow.isDynamic();
        String conditionInstKey = String.format(FORMATSTRING, number, dynamic);
        return hasTrueCondition(sequenceFlow.getConditionalRule(), execution, conditionInstKey);
    }

    /**
     * Same as the execution variant, but the scope is a task; recordConditionInst reaches the
     * execution through the task when logging.
     */
    public static boolean hasTrueCondition(SequenceFlow sequenceFlow, TaskEntity task) {
        String number = sequenceFlow.getNumber();
        ConditionType.logSeqName(sequenceFlow);
        ConditionType.logOpDesc(sequenceFlow.getConditionalRule());
        // 是否执行时创建节点
        boolean dynamic = sequenceFlow.isDynamic();
        String conditionInstKey = String.format(FORMATSTRING, number, dynamic);
        return hasTrueCondition(sequenceFlow.getConditionalRule(), task, conditionInstKey);
    }

    /**
     * 计算规则值
     * @param conditionalRule
     * @param variableScope
     * @return
     */
    public static boolean hasTrueCondition(ConditionalRuleEntity conditionalRule,
        VariableScope variableScope, String markKey) {
        // The result defaults to true, so a null rule, or one with neither expression nor plugin,
        // counts as satisfied.
        ConditionType.logOpDesc(conditionalRule);
        boolean result = true;
        boolean plugin = false;
        if (conditionalRule != null) {
            // 配置模式，优先计算表达式值
            String conditionExpression = null;
            try {
                // The plugin is used only when the expression is empty; if both are set, the
                // expression wins.
                if (!WfUtils.isNotEmpty(conditionalRule.getExpression()) && WfUtils.isNotEmpty(conditionalRule.getPlugin())) {
                    plugin = true;
                    // Starts false so a plugin that returns null or a non-Boolean value makes the
                    // condition false.
                    result = false;
                    // The plugin gets an execution resolved from the scope type; any other scope,
                    // such as a business model scope, passes null.
                    ExecutionEntity execution = null;
                    if (variableScope instanceof ExecutionEntityImpl) {
                        execution = (ExecutionEntityImpl)variableScope;
                    } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
                        execution = (PreComputatorExecutionEntityImpl)variableScope;
                    } else if (variableScope instanceof TaskEntityImpl) {
                        execution = ((TaskEntityImpl)variableScope).getExecution();
                    }
                    conditionExpression = conditionalRule.getPlugin();
                    Object ret = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE,
                        conditionExpression, execution);
                    if (ret instanceof Boolean) {
                        result = ((Boolean)ret).booleanValue();
                    }
                    // The plugin path records its own result here; the expression path leaves
                    // recording to the string overload.
                    recordConditionInst(conditionExpression, variableScope, markKey, result, plugin, null);
                } else if (WfUtils.isNotEmpty(conditionalRule.getExpression())) {
                    conditionExpression = conditionalRule.getExpression();
                    result = hasTrueCondition(conditionExpression, variableScope, markKey);
                }
            } catch (Exception e) {
                // A failure is logged with the result at that moment and the exception: still true
                // on the expression path, false on the plugin path.
                recordConditionInst(conditionExpression, variableScope, markKey, result, plugin, e);
                // Parse exceptions pass through unchanged; any other exception is wrapped by
                // ExceptionUtil together with the expression and scope.
                if (e instanceof WFConditionParseException) {
                    throw e;
                }
                throw ExceptionUtil.createWFConditionParseException(conditionExpression, variableScope, e);
            }
        }
        return result;
    }

    /**
     * 插入执行日志
     */
    private static void recordConditionInst(String conditionalRule, VariableScope variableScope, String markKey,
        boolean ret, boolean plugin, Exception e) {
        // All logging runs inside this try, and failures only produce warnings, so recording never
        // changes the evaluation result or replaces its exception.
        try {
            // An empty mark key means log only: the key becomes "only-log" and the expression
            // branches below insert no row.
            boolean insertDB = WfUtils.isNotEmpty(markKey);
            if (!insertDB) {
                markKey = String.format("%s-%s", "only", "log");
            }
            ExecutionEntity execution = null;
            String businessKey = null;
            if (variableScope instanceof ExecutionEntityImpl) {
                execution = (ExecutionEntityImpl)variableScope;
                businessKey = execution.getBusinessKey();
                // Appending the current activity instance id makes the key distinct for each node
                // instance.
                markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
            }else if (variableScope instanceof PreComputatorExecutionEntityImpl){
                execution = (PreComputatorExecutionEntityImpl)variableScope;
                businessKey = execution.getBusinessKey();
                markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
            } else if (variableScope instanceof TaskEntityImpl) {
                execution = ((TaskEntityImpl)variableScope).getExecution();
                businessKey = execution.getBusinessKey();
                markKey = String.format(FORMATSTRING, markKey, execution.getCurrentActInstId());
            } else if (variableScope instanceof BusinessModelVariableScope && (ret || e != null)) {
                // 获取条件表达式的流程ID，记录审批流的流程名称
                execution = calExecutionParam(variableScope);
                businessKey = execution.getBusinessKey();
                // Business-model keys take the business key as the suffix instead of an activity
                // id, e.g. "K_[1001]".
                markKey = String.format(FORMATSTRING, markKey, businessKey);
            }
            // 业务模型计算结果为假且未出错时不入库
            if (variableScope instanceof BusinessModelVariableScope && !ret && e == null) {
                insertDB = false;
            }
            InsertConditionParseLogParam param = InsertConditionParseLogParam.get()
                .setExecutionEntity(execution).setConditionalRule(conditionalRule).setMarkKey(markKey)
                .setBusinessKey(businessKey);
            // The type is derived from the final mark key and decides below whether the text also
            // goes to the runtime log.
            ConditionType conditionType = ConditionType.valueOf(markKey, true);
            String expressResult = "";
            // 从计算引擎获取计算结果
            if (!(variableScope instanceof VariableScopeImpl)) {
                return;
            }
            VariableScopeImpl variableScopeImpl = (VariableScopeImpl)variableScope;
            ELContext eContext = variableScopeImpl.getCachedElContext();
            // A plugin result is stored as "(rule)=[result]", e.g. "(myPlugin)=[false]". This
            // branch inserts without checking insertDB.
            if (plugin) {
                expressResult = "(" + conditionalRule + ")=[" + ret + "]";
                param.setExpressResult(expressResult);
                Context.getCommandContext().getConditionParseLogManager().insert(param);
            } else if (eContext instanceof WFElContext) {
                List<String> msgs = ((WFElContext)eContext).getLogMsg();
                expressResult = Joiner.on(';').join(msgs);
                param.setExpressResult(expressResult);
                if (e != null) {
                    String currentProp = ((WFElContext)eContext).getCurrentProp();
                    logger.debug(
                        String.format("“%1$s”计算错误，原因：%2$s，堆栈信息：%3$s。", currentProp, e.getMessage(), WfUtils.getExceptionStacktrace(e)));
                }
                if (insertDB) {
                    insertDB = false;
                    Context.getCommandContext().getConditionParseLogManager().insert(param);
                }
            } else if (insertDB) {
                expressResult = "(" + conditionalRule + ")=[" + ret + "]";
                param.setExpressResult(expressResult);
                Context.getCommandContext().getConditionParseLogManager().insert(param);
            }
            // The runtime log gets the same text, which stays empty when no branch above set it.
            if (conditionType.logRuntime()) {
                RunTimeLog.get().appendLog(expressResult);
            }
        } catch (Exception ee) {
            logger.warn(String.format("recordConditionInst error:%s", WfUtils.getExceptionStacktrace(ee)));
            if (e != null) {
                logger.warn(String.format("hasTrueCondition error: %s", WfUtils.getExceptionStacktrace(e)));
            }
        }
    }

    /**
     * Builds an in-memory execution holding the definition id, bill number, business key, entity
     * number and a display name, so a business-model evaluation can be logged like a process one.
     */
    private static ExecutionEntity calExecutionParam(VariableScope variableScope) {
        BusinessModelVariableScope businessModelVariableScope =
            (BusinessModelVariableScope)variableScope;
        Object env = businessModelVariableScope.getVariable("env");
        // 预计算的需要特殊处理
        if (env instanceof Boolean) {

            return calEvnExecution(businessModelVariableScope);
        }
        ExecutionEntity execution = new ExecutionEntityImpl();
        // The variable must be a Long or null. Any other type throws, and recordConditionInst
        // catches that.
        Long processDefinitionId = (Long)businessModelVariableScope.getVariable("processDefinitionId");
        execution.setProcessDefinitionId(processDefinitionId);

        String billNo = getBillno(businessModelVariableScope);

        // 流程对应业务
        String entityNumber = businessModelVariableScope.getEntityNumber();
        // 获取单据ID
        String businessKey = businessModelVariableScope.getBusinessKey();
        execution.setBillNo(billNo);
        execution.setBusinessKey(businessKey);
        execution.setEntityNumber(entityNumber);

        // 审批流计算，记录审批流名称
        String schemeName = (String)businessModelVariableScope.getVariable("schemeName");
        String name = "";
        // Without a scheme name or definition id, the name comes from the "processName" variable.
        if (schemeName == null || processDefinitionId == null) {
            name = (String)businessModelVariableScope.getVariable("processName");
        } else {
            ProcessDefinitionEntity byId = Context.getCommandContext().getProcessDefinitionEntityManager()
                .findById(processDefinitionId);
            if (byId == null) {
                name = "";
            } else {
                // Bill "BN01", definition key "PK", version 2 and scheme "S1" give "BN01/PK/2/S1".
                // An unknown definition id gives an empty name.
                name = billNo + '/' + byId.getKey() + '/' + byId.getVersion() + '/' + schemeName;
            }
        }
        execution.setName(new LocaleString(name));
        return execution;
    }

    /**
     * Precomputation variant of calExecutionParam. The name leaves out the scheme and uses only
     * bill number, definition key and version.
     */
    private static ExecutionEntity calEvnExecution(BusinessModelVariableScope businessModelVariableScope) {
        ExecutionEntity executionEntity = new ExecutionEntityImpl();
        String entityNumber = businessModelVariableScope.getEntityNumber();
        String businessKey = businessModelVariableScope.getBusinessKey();
        Long processDefinitionId = (Long)businessModelVariableScope.getVariable("processDefinitionId");
        DynamicObject businessObject = WfUtils.findBusinessObject(businessKey, entityNumber);
        // 预计算获取model
        businessModelVariableScope.setModel(businessObject);
        String billNo = getBillno(businessModelVariableScope);
        ProcessDefinitionEntity processDefinition =
            Context.getCommandContext().getProcessDefinitionEntityManager().findById(processDefinitionId);
        executionEntity.setProcessDefinitionId(processDefinitionId);
        executionEntity.setEntityNumber(entityNumber);
        executionEntity.setBusinessKey(businessKey);
        executionEntity.setBillNo(billNo);
        // The Optional turns a missing definition into empty segments, giving a name such as
        // "BN01//" instead of an exception.
        Optional<ProcessDefinitionEntity> optional = Optional.ofNullable(processDefinition);
        String name = billNo + '/' + optional.map(ProcessDefinitionEntity::getKey).orElse("") + '/'
            + optional.map(ProcessDefinitionEntity::getVersion).orElse("");
        executionEntity.setName(new LocaleString(name));
        return executionEntity;
    }

    /**
     * Returns "" for a null scope, a null model, a model whose type is not a main entity type, or
     * any Throwable from the lookup; a Throwable is also logged at info.
     */
    private static String getBillno(BusinessModelVariableScope variableScope) {
        try {
            if (variableScope == null) {
                return "";
            }
            DynamicObject model = variableScope.getModel();
            if (model == null) {
                return "";
            }
            IDataEntityType dataEntityType = model.getDataEntityType();
            if (!(dataEntityType instanceof MainEntityType)) {
                return "";
            }
            MainEntityType type = (MainEntityType)dataEntityType;
            return TaskBehaviorUtil.getTaskBillNo(type, model);
        } catch (Throwable error) {
            logger.info("单据编号获取失败" + error);
        }
        return "";
    }

    /**
     * 计算规则值
     * @param conditionExpression
     * @param variableScope
     * @return
     */
    public static boolean hasTrueCondition(String conditionExpression, VariableScope variableScope, String markKey) {
        // Starts false, so a plugin returning a non-Boolean value yields false, and a failure is
        // recorded as false.
        boolean ret = false;
        boolean plugin = false;
        try {
            // 插件规则
            if (ExternalInterfaceUtil.isValidValue(conditionExpression)) {
                plugin = true;
                Object result = Boolean.FALSE;
                // Task scopes pass their execution to the plugin; any other scope is passed as it
                // is.
                if (variableScope instanceof TaskEntity) {
                    result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, conditionExpression,
                        ((TaskEntity)variableScope).getExecution());
                } else {
                    result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CONDITIONALRULE, conditionExpression,
                        variableScope);
                }
                ret = (result instanceof Boolean && (Boolean)result);
            }
            // 计算无代码扩展规则值
            else if (conditionExpression != null && conditionExpression.startsWith(NoCodeConverterConstants.EXPRESSION_PREFIX)) {
                ret = NoCodeFlowUtil.parseNoCodeConditionExpression(conditionExpression, variableScope, false);
            } else {
                //条件联合运算，函数：entryUnion()、entryAnyOne()
                if (WfUtils.isNotEmpty(conditionExpression)
                    && (conditionExpression.startsWith("entryUnion(") || conditionExpression.startsWith("entryAnyOne("))
                    && conditionExpression.contains(",")) {
                    //取出参数中的entry key，并去掉外层函数，只保留内部条件
                    int index = conditionExpression.indexOf(',');
                    // Trace for "entryUnion(entryentity,${a>1})": the entry key is the text
                    // between "entryUnion(" and the first comma, "entryentity". The expression
                    // becomes "${a>1}" by dropping everything through that comma and the last
                    // character. The key therefore cannot hold a comma, and the final character is
                    // dropped whatever it is.
                    String unionRule = "entryUnion";
                    if (conditionExpression.startsWith("entryAnyOne(")) {
                        unionRule = "entryAnyOne";
                    }
                    String entryKey = conditionExpression.substring(unionRule.length() + 1, index);
                    logger.debug("执行联合运算，conditionExpression:" + conditionExpression + ",unionRule:" + unionRule + ",entryKey" + entryKey);
                    conditionExpression = conditionExpression.substring(index + 1, conditionExpression.length() - 1);
                    // Entry key and rule name reach the evaluation through the scope. The finally
                    // block removes them so they do not carry over to the next condition.
                    variableScope.setTransientVariable(VariableConstants.CONDITIONRULE_KEYENTRY, entryKey);
                    variableScope.setTransientVariable(VariableConstants.CONDITIONRULE_UNIONRULE, unionRule);
                }
                // 否则规则表达式表达值
                Expression expression =
                    Context.getProcessEngineConfiguration().getExpressionManager().createExpression(conditionExpression);
                // ret turns true only when the UEL condition evaluates to true against the scope.
                Condition condition = new UelExpressionCondition(expression);
                if (condition.evaluate(variableScope)) {
                    ret = true;
                }
            }

            // The rewritten expression is recorded, so for union rules the log shows only the
            // inner condition.
            recordConditionInst(conditionExpression, variableScope, markKey, ret, plugin, null);
        } catch (Exception e) {
            // The failure is recorded with ret as far as it got. The exception is then always
            // wrapped here; the rule overload is the one that passes parse exceptions through
            // unchanged.
            recordConditionInst(conditionExpression, variableScope, markKey, ret, plugin, e);
            throw ExceptionUtil.createWFConditionParseException(conditionExpression, variableScope, e);
        } finally {
            // Runs on success and failure alike, removing the macro map from
            // handleMacroForCalculateNextNode and the union settings so they cannot affect a later
            // evaluation on this scope.
            if (variableScope != null && variableScope.getTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE) != null) {
                variableScope.removeTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE);
            }
            if (variableScope != null) {
                variableScope.removeTransientVariable(VariableConstants.CONDITIONRULE_KEYENTRY);
                variableScope.removeTransientVariable(VariableConstants.CONDITIONRULE_UNIONRULE);
            }
        }
        return ret;
    }

    /**
     * 获取生效的值或未定义则返回原值
     * @param originalValue 原值
     * @param propertyName jsonID同时可用于获取jsonNode的key
     * @param elementProperties ObjectNode
     * @return 生效的值
     */
    protected static String getActiveValue(String originalValue, String propertyName, ObjectNode elementProperties) {
        // Keeps the original when elementProperties is null or lacks the property. A JSON null
        // overrides it to null, and any other node goes through asText, so the number 5 becomes
        // "5".
        String activeValue = originalValue;
        if (elementProperties != null) {
            JsonNode overrideValueNode = elementProperties.get(propertyName);
            if (overrideValueNode != null) {
                if (overrideValueNode.isNull()) {
                    /**
                     * {"property":null} is used to override the originalValue (in case originalValue is not null)
                     */
                    activeValue = null;
                } else {
                    activeValue = overrideValueNode.asText();
                }
            }
        }
        return activeValue;
    }

    /**
     * 替换条件规则宏
     */
    public static String handleMacro(String conditionExpression, String nodeId) {
        // Substitutes the current user id in quotes: for user 42, "proc.lastAssignee==x" becomes
        // "\"42\"==x". Only one macro kind is replaced per call, so a node assignee macro stays
        // when lastAssignee is present. The expression must not be null.
        if (conditionExpression.contains("proc.lastAssignee")) {
            conditionExpression = conditionExpression.replace("proc.lastAssignee",
                "\"" + RequestContext.get().getUserId() + "\"");
        } else if (null != nodeId && conditionExpression.contains("proc." + nodeId + "Assignee")) {
            conditionExpression = conditionExpression.replace("proc." + nodeId + "Assignee",
                "\"" + RequestContext.get().getUserId() + "\"");
        }
        return conditionExpression;
    }

    public static String handleMacroForCalculateNextNode(String conditionExpression,
        Map<String, String> nodeIdMapItAuditNumber, Map<String, String> nodeIdMapItAssigneeId, String lastAssign,
        Map<String, String> nodeIdMapExecutionType, VariableScope variableScope) {
        // lastAssignee is not substituted in the text. It goes into this map, which becomes a
        // transient variable the evaluation can read.
        Map<String, Object> transientVariable = new HashMap<>();
        // 记录上一参与人
        if (conditionExpression.contains("proc.lastAssignee") && WfUtils.isNotEmpty(lastAssign)) {
            transientVariable.put("lastAssignee", lastAssign);
        }
        // 替换任务决策项
        Iterator<Map.Entry<String, String>> nodeIdEntry = nodeIdMapItAuditNumber.entrySet().iterator();
        // The process is found by process instance id only for execution or task scopes. For other
        // scopes it stays null, and absenum audit forms stay unreplaced.
        kd.bos.workflow.bpmn.model.Process process = null;
        if (variableScope instanceof ExecutionEntity) {
            process = ProcessDefinitionUtil.getProcessByProcInstId(((ExecutionEntity)variableScope).getProcessInstanceId());
        } else if (variableScope instanceof TaskEntity) {
            process = ProcessDefinitionUtil.getProcessByProcInstId(((TaskEntity)variableScope).getProcessInstanceId());
        }
        while (nodeIdEntry.hasNext()) {
            Map.Entry<String, String> entry = nodeIdEntry.next();
            String nodeId = entry.getKey();
            String auditNumber = entry.getValue();
            String nodeAuditNumber = String.format("%s.%s", "proc", nodeId + "AuditNumber");
            // 如果AuditNumber不为空，且条件中包含该值，则替换
            if (null != auditNumber && conditionExpression.contains(nodeAuditNumber)) {
                String absEnumAN = String.format("absenum(%s)", nodeAuditNumber);
                // The absenum form becomes the name of the decision option whose number matches,
                // so the node must be a UserTask for the cast. The continue skips plain
                // replacement for this node, leaving its plain macros untouched, and absenum stays
                // as it is when the process is missing or no option matches.
                if (conditionExpression.contains(absEnumAN)) {
                    if (null != process) {
                        UserTask ut = (UserTask)process.getFlowElement(nodeId);
                        for (DecisionOption op : ut.getDecisionOptions()) {
                            if (op.getNumber().equals(auditNumber)) {
                                conditionExpression = conditionExpression.replaceAll(
                                    String.format("absenum\\(%s\\)", nodeAuditNumber), "\"" + op.getName() + "\"");
                                break;
                            }
                        }
                    }
                    continue;
                }
                conditionExpression = conditionExpression.replaceAll(nodeAuditNumber, "\"" + auditNumber + "\"");
            }
        }
        // 记录参与人id
        for (Map.Entry<String, String> entry : nodeIdMapItAssigneeId.entrySet()) {
            // Assignee ids are kept like lastAssignee: only when the id is non-null and the
            // expression uses that node's assignee macro.
            String nodeId = entry.getKey();
            if (null != nodeIdMapItAssigneeId.get(nodeId)
                && conditionExpression.contains("proc." + nodeId + "Assignee")) {
                transientVariable.put(nodeId + "Assignee", nodeIdMapItAssigneeId.get(nodeId));
            }
        }
        // 替换任务执行策略
        Map<String, String> types = new LinkedHashMap<>();
        // Localized labels for execution strategies, used only by the absenum form.
        types.put("byHand",
            ResManager.loadKDString("人工", "ExpressionPropUtils_15", "bos-wf-engine", new Object[0]));
        types.put("byAuto",
            ResManager.loadKDString("自动", "ExpressionPropUtils_16", "bos-wf-engine", new Object[0]));
        types.put("skip",
            ResManager.loadKDString("跳过", "ExpressionPropUtils_17", "bos-wf-engine", new Object[0]));
        types.put("jump",
            ResManager.loadKDString("跳转", "ExpressionPropUtils_18", "bos-wf-engine", new Object[0]));

        for (Map.Entry<String, String> entry : nodeIdMapExecutionType.entrySet()) {
            String nodeId = entry.getKey();
            String executionType = entry.getValue();
            String nodeExeType = "proc." + nodeId + "ExecutionType";
            // With "byAuto", "absenum(proc.UT1ExecutionType)" becomes the localized label, while a
            // plain "proc.UT1ExecutionType" becomes "\"byAuto\"". When the absenum form is
            // present, continue leaves that node's plain occurrences unreplaced.
            if (null != nodeIdMapExecutionType.get(nodeId) && conditionExpression.contains(nodeExeType)) {
                String absEnumNodeET = String.format("absenum(%s)", nodeExeType);
                if (conditionExpression.contains(absEnumNodeET)) {
                    conditionExpression = conditionExpression.replaceAll(String.format("absenum\\(%s\\)", nodeExeType),
                        "\"" + types.get(executionType) + "\"");
                    continue;
                }
                conditionExpression = conditionExpression.replaceAll(nodeExeType, "\"" + executionType + "\"");
            }
        }
        // 记录参与人至临时变量
        if (!transientVariable.isEmpty()) {
            variableScope.setTransientVariable(VariableConstants.GETNEXTNODE_VARIABLE, transientVariable);
        }
        return conditionExpression;
    }

    /**
     * True when either the expression or the plugin is non-empty. When both are empty the rule
     * overload evaluates to true, while this returns false.
     */
    public static boolean isConditionAvailable(ConditionalRuleEntity condition) {
        if (condition != null && (WfUtils.isNotEmpty(condition.getExpression())
            || WfUtils.isNotEmpty(condition.getPlugin()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 计算实例记录中规则的类型
     * @param identify 规则来源信息
     * @return 规则类型
     */
    public static String getConInstKey(String nodeNumber, String identify) {
        // A non-empty key from ConditionType replaces identify. Identify "participant" and node
        // "UT1" give "[participant]_[UT1]".
        String conditionKey = ConditionType.getConditionKey();
        if (StringUtils.isNotEmpty(conditionKey)) {
            identify = conditionKey;
        }
        return String.format("[%s]_[%s]", identify, nodeNumber);
    }

    /**
     * 流程启动地址参数中的规则记录信息格式化
     * @param entityNumber 业务实体号
     * @param operation 操作
     * @param number 启动方案号
     * @return 规则类型
     */
    public static String getStartConInstKey(String entityNumber, String operation, String number) {
        // Entity "ER01", operation "submit" and scheme "S1" give
        // "[addressProcess]_[ER01]_[submit]_[S1]".
        return String.format("[%s]_[%s]_[%s]_[%s]", ConditionUtil.STARTCONDITION, entityNumber, operation, number);
    }

    /**
     * 获取方案集地址参数中的规则记录信息格式化
     * @param prodefNum 对应模板编号
     * @param number 启动方案号
     * @return 规则类型
     */
    public static String getSchmeConInstKey(String prodefNum, String number) {
        // Template "P01" and scheme "S1" give "[addressScheme]_[P01]_[S1]".
        return String.format("[%s]_[%s]_[%s]", ConditionUtil.SCHEMECONDITION, prodefNum, number);
    }

}
