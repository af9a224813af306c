/*
 * Chooses which workflow process definition a business document should start under, and attaches
 * documents to running business flows. The address entry points pick org-group or plain addressing
 * from configuration. Both paths load the latest enabled definitions for the entity and operation,
 * skip definitions that already have an open instance for the same business key, and test start
 * conditions in a BusinessModelVariableScope. The result then depends on the "only process" mode.
 * mountBizFlow either continues a document's existing bill execution or mounts through source-bill
 * executions or a shared batch number. All of the engine work it triggers is planned on the agenda
 * taken from Context, inside the current command.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.monitor.RecoverProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMountException;

public class AddressProcessUtils {

    /**
     * Shared by all static methods; the addressing trace is only written here at error level when
     * addressing throws, while mount decisions are logged at info level.
     */
    private static Log logger = LogFactory.getLog(AddressProcessUtils.class);

    /**
     * 寻址
     */
    public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel,
        String operation, Long parentProcDefId) {
        // Passes a null current definition, so every definition with an open instance for this
        // business key is excluded, and no original definition is preferred.
        return address(commandContext, businessModel, operation, parentProcDefId, null);
    }

    /**
     * 寻址
     */
    public static ProcessDefinitionStartInfo address(CommandContext commandContext, DynamicObject businessModel,
                                                     String operation, Long parentProcDefId, Long processDefinitionId) {
        // Collects a step-by-step trace of the addressing decision; it is only written to the log
        // in the catch block below, so on success it is dropped.
        StringBuilder sb = new StringBuilder();
        ProcessDefinitionStartInfo processDefinitionInfo = null;
        AddressLogger addressLogger = AddressLogger.get(commandContext);

        try {
            // First trace entry records entity name, primary key, operation, parent definition id
            // and the only-process flag; a null businessModel fails right here and is logged and
            // rethrown like any other failure.
            sb.append(String.format("AddressProcess-start:args[%s,%s,%s,%s,%s];", businessModel.getDataEntityType().getName(),
                    businessModel.getPkValue(), operation, parentProcDefId, WfConfigurationUtil.isFindTheOnlyProcess()));
            // The switch is read on every call, so a configuration change takes effect on the next
            // address request without any cached state.
            boolean processAddressByOrg = WfConfigurationUtil.isProcessAddressByOrg();
            addressLogger.logAddressByOrgStatus(processAddressByOrg);
            if (processAddressByOrg) {
                sb.append(String.format(ResManager.loadKDString("寻址类型：%s;", "AddressProcessUtils_1", "bos-wf-engine", new Object[0]),
                    "PROCESSADDRESSBYORG"));

                // Org-based addressing can itself fall back to plain addressing when the entity
                // has no main org field or the main org value is empty, so both branches may end
                // in findAppropriateProcessDefinitionInfo.
                processDefinitionInfo = findProcdefByOrg(commandContext, businessModel, operation, parentProcDefId, sb,
                    processDefinitionId);
            } else {
                sb.append(String.format(ResManager.loadKDString("寻址类型：%s;", "AddressProcessUtils_1", "bos-wf-engine", new Object[0]),
                    "normal"));

                processDefinitionInfo = findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation,
                        parentProcDefId, sb, processDefinitionId);
            }
            return processDefinitionInfo;
        } catch (Exception e) {
            // The same exception is rethrown after the trace is logged; only unchecked exceptions
            // can escape the try, which is why the method needs no throws clause.
            sb.append("\r\n").append(WfUtils.getExceptionStacktrace(e));
            logger.error(sb.toString());
            throw e;
        }
    }

    /**
     * 驳回后重新寻址判断
     */
    public static void restartAddress(CommandContext commandContext, String businessKey, String operation, String entityNumber,
            Map<String, Object> variables, Long processDefinitionId, Long procInstId, DynamicObject businessModel) {
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        // Early exit when the rejection jumps back to a named node (next node id present and
        // dynamic type is back-to-reject-node) and configuration says no restart is needed;
        // variables are then left untouched.
        if (variables.get(VariableConstants.NEXTNODEID) != null && VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(variables.get(VariableConstants.DYNTYPE))
            && WfConfigurationUtil.isNotNeedRestartByRejectBackToNode()) {
            return;
        }
        // The parent definition id is read from variables and cast to Long, so another stored type
        // throws ClassCastException; passing the current id keeps it eligible and lets it be
        // preferred during addressing.
        ProcessDefinitionStartInfo processDefinition = address(commandContext, businessModel, operation,
            (Long)variables.get("parentProcDefId"), processDefinitionId);
        addressLogger.logEnteredProcess(processDefinition);
        // A null result means no definition matched, and nothing is written, so the caller finds
        // no new address in variables.
        if (processDefinition == null) {
            return;
        }
        // 判断方案
        Map<String, Object> target = new HashMap<>();
        // Scheme filtering receives only id, number, version and process type of the chosen
        // definition, evaluated against the document via the scope built next.
        target.put("id", processDefinition.getId());
        target.put("number", processDefinition.getNumber());
        target.put("version", processDefinition.getVersion());
        target.put("processType", processDefinition.getProcessType());
        // 方案条件计算上下文
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
        // May return an empty scheme id when no scheme condition holds; the value is still written
        // out below when the process itself changed.
        Long schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target, bizScope);
        // 寻址结果仍是原流程时，判断方案是否变化
        if (processDefinition.getId().equals(processDefinitionId)) {
            // 是否需要重新评估
            if (!WfConfigurationUtil.restartAddressByTime()) {
                // Same process and time-based re-evaluation disabled: the running instance is kept
                // as is, with no new ids written.
                return;
            }
            // 流程实例
            ExecutionEntity procinst = commandContext.getExecutionEntityManager().findProcessInstanceById(procInstId);
            // 重新评估方案数据是否发生变化，如果没有变化就不需要重新寻址
            if (procinst == null || WfUtils.isEmpty(schemeId) || schemeId.equals(procinst.getSchemeId())) {
                // Reached only when addressing picked the same process again; a missing instance,
                // an empty scheme or an unchanged scheme stops here. Example: instance scheme 7,
                // new scheme 7 returns; new scheme 9 falls through and writes the unchanged
                // definition id with scheme 9.
                logger.info("驳回重新寻址没有找到方案id或者与之前的方案id相同：" + schemeId);
                return;
            }
        }

        // These two variables are the only output of this method; when the definition changed they
        // are written even if schemeId is empty.
        variables.put(VariableConstants.ADDRESS_NEWPROCDEFID, processDefinition.getId());
        variables.put(VariableConstants.ADDRESS_NEWSCHEMEID, schemeId);
    }

    private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext,
            DynamicObject businessModel, String operation, Long parentProcDefId, StringBuilder sb) {
        // Null current definition: every definition with an open instance for the key is skipped,
        // and the original-definition preference block is never entered.
        return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, null);
    }

    /**
     * 寻找适合的流程
     */
    private static ProcessDefinitionStartInfo findAppropriateProcessDefinitionInfo(CommandContext commandContext,
                                                                                   DynamicObject businessModel, String operation,
                                                                                   Long parentProcDefId, StringBuilder sb, Long processDefinitionId) {
        // Logger bound to the command context; it records each candidate and its condition result
        // alongside the plain-text trace in sb.
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        final String entityNumber = businessModel.getDataEntityType().getName();
        // String concatenation turns a null primary key into the literal text "null" rather than
        // failing.
        final String businessKey = businessModel.getPkValue() + "";

        // Finds unfinished process instances for this business key, filtered by key alone and not
        // by entity.
        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey),
            new QFilter("endTime", "is null", null)};
        List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
        // Definitions already running for this document are collected so the loop below skips
        // them; the current definition is left out of the set so that re-addressing after
        // rejection can choose it again.
        Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
        for (HistoricProcessInstanceEntity h : hiPorcInsts) {
            if (!h.getProcessDefinitionId().equals(processDefinitionId)) {
                procDefIds.add(h.getProcessDefinitionId());
            }
        }

        // 能启动该实体的流程
        List<ProcessDefinitionStartInfo> infos = commandContext.getProcessDefinitionEntityManager()
            .findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);

        sb.append(String.format(ResManager.loadKDString("工作流按照单据和操作过滤出流程[%s]个：", "AddressProcessUtils_31", "bos-wf-engine", new Object[0]),
            infos.size()));

        // 没有流程定义无法启动
        if (infos.isEmpty()) {
            // No candidate definitions: returns before any configuration flag is read or any
            // condition is evaluated.
            return null;
        }

        // In only-process mode, ambiguity yields null instead of the first match, so every
        // approval flow must be evaluated and counted.
        boolean findTheOnlyProcess = WfConfigurationUtil.isFindTheOnlyProcess();
        addressLogger.logFindTheOnlyProcessStatus(findTheOnlyProcess);

        // The single variables hold the first unconditional and first condition-matching approval
        // flow; the lists hold every such flow, and only-process mode needs them to count
        // candidates.
        ProcessDefinitionStartInfo startInfo = null;
        ProcessDefinitionStartInfo startInfoWithCondition = null;
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>(infos.size());
        List<ProcessDefinitionStartInfo> startInfoWithConditions = new ArrayList<>(infos.size());

        // 第一个无条件启动的业务流程
        ProcessDefinitionStartInfo bizStartInfo = null;
        // One scope is reused for every candidate; processDefinitionId and processName are
        // overwritten right before each evaluation, so a condition only sees the values of the
        // definition being tested.
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);

        // With time-based re-addressing off and a current definition given, that definition is
        // tried first and returned if it has no condition or its condition holds; otherwise normal
        // selection follows and may still pick it.
        if (!WfConfigurationUtil.restartAddressByTime() && WfUtils.isNotEmpty(processDefinitionId)) { // 驳回时优先原方案开关
            // 找到原有的流程定义，优先
            List<ProcessDefinitionStartInfo> processDefinitionEntities = infos.stream()
                            .filter(processDefinitionStartInfo -> processDefinitionStartInfo.getId().equals(processDefinitionId))
                            .collect(Collectors.toList());

            if (processDefinitionEntities != null && processDefinitionEntities.size() > 0) {
                ProcessDefinitionStartInfo curProcess = processDefinitionEntities.get(0);
                String startCondition = curProcess.getStartCondition();
                // An empty start condition means the original definition is taken without
                // evaluating anything.
                if (WfUtils.isEmpty(startCondition)) {
                    return curProcess;
                } else {
                    String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    bizScope.setVariable("processDefinitionId", curProcess.getId());
                    // 流程名称 = 单据编号 + '/' + 流程定义编号 + '/' + 流程定义版本
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    // Example of the process name variable: bill number BX001, definition number
                    // wf_a, version 3 gives "BX001/wf_a/3"; the char '/' is appended as text
                    // because the left operand is already a String.
                    bizScope.setVariable("processName", billNo + '/' + curProcess.getNumber() + '/' + curProcess.getVersion());
                    boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
                    if (ret) {
                        return curProcess;
                    }
                }
            }
        }

        // Candidate order decides ties: the first matching flow of each kind is the one kept.
        for (ProcessDefinitionStartInfo info : infos) {
            // Definitions that already have an open instance for this document are never
            // considered again.
            if(procDefIds.contains(info.getId())) {
                continue;
            }
            // 业务流程
            if (ModelType.BizFlow.name().equals(info.getProcessType())) {
                // Business flows are handled apart from approval flows and are evaluated even
                // after an approval flow has already matched.
                sb.append(String.format(ResManager.loadKDString("业务流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_2", "bos-wf-engine", new Object[0]),
                        info.getNumber(), info.getStartCondition()));
                // 无条件启动的业务流程
                if (WfUtils.isEmpty(info.getStartCondition())) {
                    // Only the first unconditional business flow is remembered, and it is returned
                    // only after the loop, so a later business flow whose condition holds wins
                    // over it.
                    if (bizStartInfo == null) {
                        sb.append(String.format(ResManager.loadKDString("无条件启动的业务流程为[%s] ！", "AddressProcessUtils_3", "bos-wf-engine", new Object[0]),
                                info.getNumber()));
                        bizStartInfo = info;
                    }
                    // 对于无条件情况,不需要验证;
                    addressLogger.logAlternativeProcesses(info);
                } else { // 带条件启动的业务流程
                    String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    bizScope.setVariable("processDefinitionId", info.getId());
                    // 流程名称 = 单据编号 + '/' + 流程定义编号 + '/' + 流程定义版本
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                    boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                    addressLogger.logAlternativeProcesses(info, ret, bizScope);
                    if (ret) {
                        sb.append(String.format(ResManager.loadKDString("满足启动条件的业务流程为[%s] ！", "AddressProcessUtils_4", "bos-wf-engine", new Object[0]),
                                info.getNumber()));
                        // A business flow whose condition holds ends addressing at once; remaining
                        // candidates, including approval flows, are not evaluated.
                        return info;
                    }
                }
            } else {
                // Outside only-process mode, approval flows after the first matching one are
                // skipped entirely, with no evaluation and no trace entry.
                if (startInfoWithCondition != null && !findTheOnlyProcess) {
                    continue;
                }
                sb.append(String.format(ResManager.loadKDString("审批流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_5", "bos-wf-engine", new Object[0]),
                    info.getNumber(), info.getStartCondition()));

                // 无条件启动的审批流程
                if (WfUtils.isEmpty(info.getStartCondition())) {
                    addressLogger.logAlternativeProcesses(info);
                    // The first unconditional approval flow becomes the fallback result; every
                    // unconditional one still goes into startInfos for the only-process count.
                    if (startInfo == null) {
                        startInfo = info;
                    }
                    sb.append(String.format(ResManager.loadKDString("无条件启动的审批流程加入[%s] ！", "AddressProcessUtils_6", "bos-wf-engine", new Object[0]),
                        info.getNumber()));
                    startInfos.add(info);
                } else { // 带条件启动的审批流程
                    String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    boolean ret = false;
                    // An engine exception from condition evaluation is tagged with the definition
                    // id being tested and rethrown; other exception types propagate untagged.
                    try {
                        // 流程名称 = 单据编号 + '/' + 流程定义编号 + '/' + 流程定义版本
                        bizScope.setVariable("processDefinitionId", info.getId());
                        String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                        bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                        ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                        addressLogger.logAlternativeProcesses(info, ret, bizScope);
                    } catch (WFEngineException e) {
                        // 填充流程定义id，方便后续查询
                        e.setProcessDefId(info.getId());
                        throw e;
                    }
                    if (ret) { // 满足条件
                        // Only the first matching approval flow is kept as the non-only result,
                        // while every match is added to the list below.
                        if (startInfoWithCondition == null) {
                            // 记录流程实体
                            startInfoWithCondition = info;
                        }
                        sb.append(String.format(ResManager.loadKDString("该流程满足条件,记录流程计算结果%s。", "AddressProcessUtils_7", "bos-wf-engine", new Object[0]),
                            info.getNumber()));
                        // The match list feeds only the only-process decision, where more than one
                        // match means no process is chosen.
                        startInfoWithConditions.add(info);
                    } else { // 不满足条件
                        sb.append(ResManager.loadKDString("不满足条件！", "AddressProcessUtils_9", "bos-wf-engine", new Object[0]));
                    }
                }
            }
        }

        // An unconditional business flow beats every approval flow, including approval flows whose
        // conditions held.
        if (bizStartInfo != null) {
            sb.append(ResManager.loadKDString("存在无条件的业务流程，返回流程结果", "AddressProcessUtils_10", "bos-wf-engine", new Object[0]))
                .append("[").append(bizStartInfo.getNumber()).append("]！");
            return bizStartInfo;
        }

        // Only-process mode needs an unambiguous answer: exactly one matching flow, or no matches
        // and exactly one unconditional flow. Example: two matches give null even if an
        // unconditional flow exists; no matches and two unconditional flows also give null.
        if (findTheOnlyProcess) {
            sb.append(String.format(
                ResManager.loadKDString("现在寻址模式为“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_11",
                    "bos-wf-engine", new Object[0]),
                startInfoWithConditions.size(), startInfos.size()));
            // A single matching flow is chosen even when several unconditional flows exist,
            // because matches are checked first.
            if (startInfoWithConditions.size() == 1) {
                return startInfoWithConditions.get(0);
            } else if (startInfoWithConditions.isEmpty() && startInfos.size() == 1) {
                return startInfos.get(0);
            } else {
                // 多个流程，或者没有流程， 不执行
                sb.append(ResManager.loadKDString("没有找到流程 ！", "AddressProcessUtils_13", "bos-wf-engine", new Object[0]));
                return null;
            }
        } else {
            sb.append(String.format(
                ResManager.loadKDString("现在寻址模式不是“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_12",
                    "bos-wf-engine", new Object[0]),
                startInfoWithConditions.size(), startInfos.size()));
            // Non-only mode prefers the first matching approval flow, then the first unconditional
            // one; both may be null, and the result is then null.
            return startInfoWithCondition != null ? startInfoWithCondition : startInfo;
        }

    }

    private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext, DynamicObject businessModel,
            String operation, Long parentProcDefId, StringBuilder sb) {
        // Null current definition: all definitions with an open instance for the key are excluded
        // and no original definition is preferred.
        return findProcdefByOrg(commandContext, businessModel, operation, parentProcDefId, sb, null);
    }

    /**
     * Groups candidate definitions by the organization that owns them, starting from the
     * document's main org and moving through its superior orgs, and only evaluates the first group
     * that has any definitions.
     */
    private static ProcessDefinitionStartInfo findProcdefByOrg(CommandContext commandContext, DynamicObject businessModel,
            String operation, Long parentProcDefId, StringBuilder sb, Long processDefinitionId) {
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        ProcessDefinitionStartInfo processDefinition = null;
        IDataEntityType dt = businessModel.getDataEntityType();
        // Built the same way as in plain addressing, so a null key becomes the text "null" and
        // matches the same history rows.
        final String businessKey = businessModel.getPkValue() + "";

        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey),
                new QFilter("endTime", "is null", null)};
        List<HistoricProcessInstanceEntity> hiPorcInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters);
        Set<Long> procDefIds = new HashSet<>(hiPorcInsts.size());
        for (HistoricProcessInstanceEntity h : hiPorcInsts) {
            if (!h.getProcessDefinitionId().equals(processDefinitionId)) {
                procDefIds.add(h.getProcessDefinitionId());
            }
        }

        final String entityNumber = dt.getName();
        String mainOrgFieldNumber = "";
        // mainOrgFieldNumber is assigned inside the condition and only for bill entity types; any
        // other type, or a bill without a main org field, goes to the plain-addressing branch at
        // the end.
        if (dt instanceof BillEntityType && WfUtils.isNotEmpty(mainOrgFieldNumber = ((BillEntityType)dt).getMainOrg())) {
            // 方案条件计算上下文
            BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessModel);
            // The main org property is cast to MainOrgProp, and its org function selects which
            // superior hierarchy is loaded below.
            MainOrgProp orgProp = (MainOrgProp)((BillEntityType)dt).getProperty(mainOrgFieldNumber);
            String orgFunc = orgProp.getOrgFunc();
            if (WfUtils.isEmpty(orgFunc)) {
                // An empty org function falls back to the fixed code "15".
                orgFunc = "15";
            }
            DynamicObject billMainOrg = businessModel.getDynamicObject(orgProp);
            // A document with no main org value cannot be grouped, so addressing falls back to the
            // plain method and keeps appending to the same trace.
            if (billMainOrg == null) {
                logger.info(String.format("billMainOrg is null! BusinessKey: %s, Operation: %s", businessKey, operation));
                // 按照以前方式寻址
                return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, processDefinitionId);
            }

            // The main org's primary key is cast directly to Long and becomes the first grouping
            // key.
            Long billMainOrgId = (Long)billMainOrg.getPkValue();
            sb.append(String.format(ResManager.loadKDString("主组织字段[%1$s]id[%2$s]；", "AddressProcessUtils_14", "bos-wf-engine", new Object[0]),
                mainOrgFieldNumber, orgFunc));
            addressLogger.logBillMainOrgId(billMainOrgId);
            // 主组织的所有上级组织
            List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId);

            addressLogger.logParentOrgIds(parentIds);

            sb.append(String.format(ResManager.loadKDString("获取上级组织[%s]；", "AddressProcessUtils_15", "bos-wf-engine", new Object[0]),
                    WfUtils.listToString(parentIds, ",")));

            // 能启动该实体的流程
            List<ProcessDefinitionStartInfo> startInfos = commandContext.getProcessDefinitionEntityManager()
                    .findLatestEnabledProcessDefinitions(entityNumber, operation, parentProcDefId);

            // A LinkedHashMap keeps the insertion order that drives evaluation: the document's own
            // org first, then the superior ids in reverse list order. Example: superiors [A, B, C]
            // give the order own org, C, B, A.
            LinkedHashMap<Long, List<ProcessDefinitionStartInfo>> orgGroupProcdefs =
                    new LinkedHashMap<>(startInfos.size() + 1);
            // Empty lists mark the orgs that may supply definitions; a definition owned by any
            // other org finds no list and is dropped.
            orgGroupProcdefs.put(billMainOrgId, new ArrayList<>());

            //从高级向低级计算
            for (int i = parentIds.size()-1; i >= 0; i--) {
                Long parentOrgId = parentIds.get(i);
                // Re-putting an id that is already a key keeps its original position in a
                // LinkedHashMap and only replaces the list with a new empty one, which is harmless
                // because nothing has been added yet.
                orgGroupProcdefs.put(parentOrgId, new ArrayList<>());
            }

            sb.append(String.format(ResManager.loadKDString("工作流按照单据和操作过滤出流程[%s]个：", "AddressProcessUtils_16", "bos-wf-engine", new Object[0]),
                    startInfos.size()));

            ProcessDefinitionStartInfo curProcessDefinition = null;

            // Distributes candidates into org groups, skipping definitions that already have an
            // open instance for this document.
            for (ProcessDefinitionStartInfo psi :startInfos){
                if(procDefIds.contains(psi.getId())) {
                    continue;
                }
                Long orgId = psi.getOrgId();
                sb.append(String.format(ResManager.loadKDString("{组织id[%1$s]-流程定义[%2$s]}，", "AddressProcessUtils_17", "bos-wf-engine", new Object[0]),
                        orgId, psi.getNumber()));
                // A null list means the definition's org is neither the main org nor one of its
                // superiors, so that definition is ignored.
                List<ProcessDefinitionStartInfo> procdefs  = orgGroupProcdefs.get(orgId);
                if(procdefs!= null) {
                    procdefs.add(psi);
                    // The current definition is remembered only if it belongs to one of the
                    // groups, so a current definition from an unrelated org is never preferred.
                    if(psi.getId().equals(processDefinitionId)) {
                        curProcessDefinition = psi;
                    }
                }
            }

            // With time-based re-addressing off, the current definition wins if it has no
            // condition or its condition holds; a false condition falls through to the group
            // evaluation, where it may still be picked.
            if(curProcessDefinition != null   && !WfConfigurationUtil.restartAddressByTime()) { // 驳回时优先原方案开关
                sb.append(ResManager.loadKDString("优先寻原流程开关打开", "AddressProcessUtils_18", "bos-wf-engine", new Object[0]));
                String startCondition = curProcessDefinition.getStartCondition();
                if (WfUtils.isEmpty(startCondition)) {
                    return curProcessDefinition;
                } else { // 带条件启动的审批流程
                    String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                    // 流程名称 = 单据编号 + '/' + 流程定义编号 + '/' + 流程定义版本
                    bizScope.setVariable("processDefinitionId", curProcessDefinition.getId());
                    String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                    bizScope.setVariable("processName", billNo + '/' + curProcessDefinition.getNumber() + '/' + curProcessDefinition.getVersion());
                    boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);
                    if (ret) {
                        return curProcessDefinition;
                    }
                }
            }

            // Filled only from the first non-empty group; the final choice below reads nothing
            // else.
            List<ProcessDefinitionStartInfo> meetStartConditionProcdefs = new ArrayList<>();
            List<ProcessDefinitionStartInfo> noStartConditionProcdefs = new ArrayList<>();

            // 逐级计算，只计算第一个有流程的组织分组
            for (Map.Entry<Long, List<ProcessDefinitionStartInfo>> procdefsEntry : orgGroupProcdefs.entrySet()) {
                List<ProcessDefinitionStartInfo> procdefs = procdefsEntry.getValue();

                sb.append(String.format(ResManager.loadKDString("计算[%s]组：", "AddressProcessUtils_19", "bos-wf-engine", new Object[0]),
                        procdefsEntry.getKey()));
                if (!procdefs.isEmpty()) {
                    for (ProcessDefinitionStartInfo info : procdefs) {
                        String startCondition = info.getStartCondition();
                        sb.append(String.format(
                                ResManager.loadKDString("流程[%1$s]的启动条件为[%2$s]，", "AddressProcessUtils_20", "bos-wf-engine", new Object[0]),
                                info.getNumber(), startCondition));
                        if (WfUtils.isEmpty(startCondition)) {
                            noStartConditionProcdefs.add(info);
                            sb.append(ResManager.loadKDString("添加到无启动条件流程聚合中；", "AddressProcessUtils_21", "bos-wf-engine", new Object[0]));
                            // 对于无条件情况,不需要验证;
                            addressLogger.logAlternativeProcesses(info, procdefsEntry.getKey());
                        } else { // 带条件启动的审批流程
                            String key = String.format("AuditFlow: %s: entityNumber: %s, businessKey: %s, operation: %s", "addressProcess", entityNumber, businessKey, operation);
                            // 流程名称 = 单据编号 + '/' + 流程定义编号 + '/' + 流程定义版本
                            bizScope.setVariable("processDefinitionId", info.getId());
                            String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
                            bizScope.setVariable("processName", billNo + '/' + info.getNumber() + '/' + info.getVersion());
                            boolean ret = ConditionUtil.hasTrueCondition(startCondition, bizScope, key);

                            addressLogger.logAlternativeProcesses(info, procdefsEntry.getKey(), ret, bizScope);

                            if (ret) { // 满足条件
                                sb.append(ResManager.loadKDString("条件正确，", "AddressProcessUtils_22", "bos-wf-engine", new Object[0]));
                                // A second match is added and evaluation stops, so at most two
                                // matches are ever collected, which is enough for only-process
                                // mode to see ambiguity and choose nothing.
                                if (!meetStartConditionProcdefs.isEmpty()) {
                                    meetStartConditionProcdefs.add(info);
                                    sb.append(String.format(
                                            ResManager.loadKDString("满足条件的流程成现在不为空，流程[%s]添加进来；直接跳出循环！", "AddressProcessUtils_25",
                                                    "bos-wf-engine", new Object[0]),
                                            info.getNumber()));
                                    break;
                                }
                                meetStartConditionProcdefs.add(info);
                                sb.append(String.format(
                                        ResManager.loadKDString("满足条件的流程成现在为空，流程[%s]添加进来；", "AddressProcessUtils_23",
                                                "bos-wf-engine", new Object[0]),
                                        info.getNumber()));

                                // Outside only-process mode the first match is final, so the rest
                                // of the group, unconditional definitions included, is not
                                // examined.
                                if (!WfConfigurationUtil.isFindTheOnlyProcess()) {
                                    sb.append(ResManager.loadKDString("不是“唯一流程”，直接跳出循环！", "AddressProcessUtils_24",
                                            "bos-wf-engine", new Object[0]));
                                    break;
                                }
                            } else { // 不满足条件
                                sb.append(ResManager.loadKDString("不满足条件！", "AddressProcessUtils_9", "bos-wf-engine", new Object[0]));
                            }
                        }
                    }

                    // Ends the group walk after the first group that had any definitions, whatever
                    // its outcome.
                    break;
                }
            }

            // The only-process flag is read again here rather than reused from the loop, so both
            // reads agree only if configuration is unchanged between them.
            boolean only = WfConfigurationUtil.isFindTheOnlyProcess();
            addressLogger.logFindTheOnlyProcessStatus(only);
            if (only) {
                sb.append(String.format(
                        ResManager.loadKDString("现在寻址模式为“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_11",
                                "bos-wf-engine", new Object[0]),
                        meetStartConditionProcdefs.size(), noStartConditionProcdefs.size()));
                // Only-process mode: one match, or no match and exactly one unconditional
                // definition; any other combination leaves processDefinition null.
                if (meetStartConditionProcdefs.size() == 1) {
                    processDefinition = meetStartConditionProcdefs.get(0);
                } else if (meetStartConditionProcdefs.isEmpty() && noStartConditionProcdefs.size() == 1) {
                    processDefinition = noStartConditionProcdefs.get(0);
                }
            } else {
                sb.append(String.format(
                        ResManager.loadKDString("现在寻址模式不是“唯一流程”，满足条件的流程有[%1$s]个，没有条件的流程[%2$s]个；", "AddressProcessUtils_12",
                                "bos-wf-engine", new Object[0]),
                        meetStartConditionProcdefs.size(), noStartConditionProcdefs.size()));
                // Non-only mode takes the first collected match, then the first unconditional
                // definition from the same group.
                if (!meetStartConditionProcdefs.isEmpty()) {
                    processDefinition = meetStartConditionProcdefs.get(0);
                } else if (!noStartConditionProcdefs.isEmpty()) {
                    processDefinition = noStartConditionProcdefs.get(0);
                }
            }

            sb.append(String.format(ResManager.loadKDString("最终得到流程[%s]!", "AddressProcessUtils_26", "bos-wf-engine", new Object[0]),
                    processDefinition == null ? ResManager.loadKDString("空", "AddressProcessUtils_27", "bos-wf-engine", new Object[0])
                            : processDefinition.getNumber()));

        } else {
            sb.append(String.format(ResManager.loadKDString("当前实体[%s]中没有主组织字段，按照以前方法寻址！", "AddressProcessUtils_28", "bos-wf-engine", new Object[0]),
                    dt.getName()));
            // Entities without a main org field get plain addressing, sharing the same trace
            // builder.
            return findAppropriateProcessDefinitionInfo(commandContext, businessModel, operation, parentProcDefId, sb, processDefinitionId);
        }

        return processDefinition;
    }

    /**
     * 实现由【流转任务】触发的【挂载】操作
     */
    public static Boolean mountBizFlow(CommandContext commandContext, String entityNumber, String businessKey, String operation,
        Map<String, Object> variables) {
        // Every exception, including those from nested mount calls, is wrapped in WFMountException
        // carrying entity, key, operation and stack trace, so callers see a single exception type.
        try {
            // Nothing is mounted for a document that does not exist.
            if (!WfUtils.exist(entityNumber, businessKey)) {
                return false;
            }
            // Definitions that this entity and operation may mount onto; most paths below require
            // a candidate execution's definition to be in this list.
            List<Long> procdefIds =
                    commandContext.getProcessDefinitionEntityManager().getMountOperationProcdefIds(entityNumber, operation);

            // 判断有没有曾经在一次业务流程执行
            QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey),
                new QFilter("scope", "=", false),
                    new QFilter("processtype", "=", ModelType.BizFlow.name())};

            // Non-scope business-flow executions for this document, newest first; their presence
            // decides between continuing an existing flow and a first mount.
            List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(filters, null, "createDate desc");
            if (execs == null || execs.isEmpty()) {
                // First mount with no mountable definitions ends here; otherwise source bills
                // decide the route.
                if (procdefIds.isEmpty()) {
                    return false;
                }
                List<String> pks = new ArrayList<>(1);
                pks.add(businessKey);
                // Direct source bills of this document, keyed by source entity; with none, the
                // document can only join a flow through a shared batch number.
                Map<String, Set<String>> srcBillIds = BillRelationHelper.get().getDirectSourceBill(entityNumber, pks);
                // 是否有上游单据
                if (srcBillIds == null || srcBillIds.isEmpty()) {
                    logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountByBatchNumber operation:_%s_",
                            entityNumber, businessKey, operation));
                    return mountBizFlowByBatchNumber(commandContext, entityNumber, businessKey, operation);
                } else {
                    logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountBySrcBill:_%s_procdefids:_%s",
                            entityNumber, businessKey, srcBillIds, WfUtils.listToString(procdefIds, ",")));
                    return mountBizFlowBySrcBill(commandContext, entityNumber, businessKey, operation,
                        variables, srcBillIds, procdefIds);
                }
            } else {
                // Definitions linked to this entity and operation are merged with the mountable
                // ones, so executions of either kind count when the newest bill execution is
                // chosen.
                Set<Long> processDefinitionIds =
                        commandContext.getProcessDefinitionInfoEntityManager().findProcDefIdsByEntityAndOperation(entityNumber, operation);
                // 获取流程定义id及可挂载的流程定义
                processDefinitionIds.addAll(procdefIds);
                if (processDefinitionIds.isEmpty()) {
                    return false;
                }
                ExecutionEntity last = null;
                List<ExecutionEntity> childExecs = new ArrayList<>(4);
                boolean existActive = false;
                // The loop keeps executions of relevant definitions only, collects the active ones
                // and picks the newest bill execution, relying on the descending creation-date
                // order of the query.
                for (ExecutionEntity exec : execs) {
                    // 只处理与当前实体和操作有关联的流程定义
                    if (!processDefinitionIds.contains(exec.getProcessDefinitionId())) {
                        continue;
                    }
                    if (exec.isActive() && !existActive) {
                        existActive = true;
                    }
                    if (exec.isActive()) {
                        childExecs.add(exec);
                    }
                    // 按创建时间倒序，第一个单据执行即最新的
                    if (last == null && exec.isBillExecution()) {
                        // Only the first bill execution seen is kept, which is the newest one
                        // because of the query order.
                        last = exec;
                    }
                }
                if (last != null) {
                    // If the newest bill execution belongs to a definition this operation cannot
                    // mount onto, the method returns FALSE without trying source bills or batch
                    // numbers.
                    if (!procdefIds.contains(last.getProcessDefinitionId())) {
                        logger.info(String.format("procdefIds[%s] don't contain founded definitionid[%s].",
                                WfUtils.listToString(procdefIds, ","), last.getProcessDefinitionId()));
                        return Boolean.FALSE;
                    }
                    // 如果有执行中任务，则判断是否在等待操作的节点上
                    if (existActive) {
                        // 将当前操作合并到之前的等待操作中
                        resetOperation(operation, last);
                        // Returns FALSE even if work was planned, because continuation is left to
                        // the wait action or to the triggered executions themselves.
                        triggerWaitActionsOperation(commandContext, last, childExecs, entityNumber, businessKey, operation, variables);
                        return Boolean.FALSE;// 等待wait操作触发；或者自己触发
                    } else {
                        // 将当前操作合并到之前的等待操作中
                        resetOperation(operation, last);
                        // 最后一次直接走到下一个实体节点上
                        return mountBizFlowBySelf(entityNumber, businessKey, operation, variables, last);
                    }
                } else {
                    // No bill execution among the related executions, so the method falls back to
                    // the first-mount routes below.
                    logger.info(String.format("last is null: entityNumber:_%s_ businessKey:_%s_ .", entityNumber, businessKey));
                }
                // 找不到曾经流转的单据执行
                if (procdefIds.isEmpty()) {
                    // The fallback needs mountable definitions; unlike the first-mount branch,
                    // this check comes after the execution scan.
                    return false;
                }
                // 上游单据执行情况
                List<String> pks = new ArrayList<>(1);
                pks.add(businessKey);
                Map<String, Set<String>> srcBillIds = BillRelationHelper.get().getDirectSourceBill(entityNumber, pks);
                // 是否有上游单据
                if (srcBillIds != null && !srcBillIds.isEmpty()) {
                    logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountBySrcBill:_%s_procdefids:_%s", entityNumber,
                        businessKey, srcBillIds, WfUtils.listToString(procdefIds, ",")));
                    // May return null as well as TRUE or FALSE; null means a source flow of a
                    // mountable definition exists but is waiting for this target bill.
                    return mountBizFlowBySrcBill(commandContext, entityNumber, businessKey, operation, variables, srcBillIds, procdefIds);
                } else {
                    logger.info(String.format("mountBizFlow: entityNumber:_%s_ businessKey:_%s_ mountByBatchNumber operation:_%s_", entityNumber,
                        businessKey, operation));
                    return mountBizFlowByBatchNumber(commandContext, entityNumber, businessKey, operation);
                }
            }
        } catch (Exception e) {
            throw new WFMountException(WFErrorCode.getMountException(),
                new String[]{entityNumber, businessKey, operation, WfUtils.getExceptionStacktrace(e)});
        }
    }

    /**
     * 将当前操作合并到单据执行已记录的等待操作列表中
     *
     * @param operation 当前操作
     * @param last 单据执行
     */
    private static void resetOperation(String operation, ExecutionEntity last) {
        // Does nothing when the operation is empty or there is no bill execution.
        if (WfUtils.isNotEmpty(operation) && last != null) {
            String op = (String)last.getVariableLocal(VariableConstants.OPERATION);
            String ops = (String)last.getVariableLocal(VariableConstants.OPERATIONS);

            // When the OPERATIONS list is still empty, it is seeded from the single OPERATION
            // variable before the new operation is merged in.
            if (WfUtils.isEmpty(ops)) {
                ops = op;
            }

            if (WfUtils.isNotEmpty(ops)) {
                String separator = ",";
                StringBuilder operations = new StringBuilder();
                // Example: stored "submit" and new "audit" give "submit,audit"; stored
                // "submit,audit" and new "audit" keep the stored text. String.split drops trailing
                // empty entries, so "submit," is rebuilt as "submit" before appending.
                String[] os = ops.split(separator);
                // len is not zero;
                int length = os.length;
                boolean exist = false;
                for (int i = 0; i < length; i++) {
                    String o = os[i];
                    if (o.equals(operation)) {
                        exist = true;
                    }
                    operations.append(o);
                    if (i < length - 1) {
                        operations.append(separator);
                    }
                }
                // When the operation already exists, ops stays the original stored string and the
                // rebuilt copy is discarded.
                if (!exist) {
                    operations.append(separator).append(operation);
                    ops = operations.toString();
                }
                // Writes the list back as a local variable of the bill execution, replacing the
                // previous value.
                last.setVariableLocal(VariableConstants.OPERATIONS, ops);
            } else {
                // Neither variable held anything, so the new operation starts the list alone.
                last.setVariableLocal(VariableConstants.OPERATIONS, operation);
            }

        }
    }

    private static Boolean mountBizFlowBySelf(String entityNumber, String businessKey, String operation, Map<String, Object> variables,
        ExecutionEntity lastBillExec) {
        // TRUE only means a conversion was planned on the agenda, not that it has already run.
        if (lastBillExec != null) {
            // 由单据自身的执行继续转换
            planExecutionConvertOperationBySelfExec(entityNumber, businessKey, operation, variables, lastBillExec);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private static Boolean mountBizFlowBySrcBill(CommandContext commandContext, String entityNumber, String businessKey, String operation,
        Map<String, Object> variables, Map<String, Set<String>> srcBillIds, List<Long> procdefIds) {

        // An empty map can occur when called directly; callers in this file already check for null
        // or empty before calling.
        if (srcBillIds.isEmpty()) {
            logger.info(String.format("no source bill exist %s %s", entityNumber, businessKey));
            return Boolean.FALSE;
        }

        // Source keys of all source entities are merged into one set, so executions are matched by
        // key only, not by source entity.
        Collection<Set<String>> entitys = srcBillIds.values();
        Set<String> sourcePks = new HashSet<>();
        for (Set<String> srcPks : entitys) {
            sourcePks.addAll(srcPks);
        }

        // 找到上游单据当前的执行
        ExecutionEntityManager execMgr = commandContext.getExecutionEntityManager();

        Set<String> params = new HashSet<>(sourcePks);

        // Selects the current process-level business-flow executions of the source documents,
        // excluding scope, bill and multi-instance-root executions.
        QFilter[] filters = new QFilter[]{new QFilter("businessKey", "in", params),
            new QFilter("scope", "=", false), new QFilter("billexecution", "=", false),
            new QFilter("multiInstanceRoot", "=", false),
                new QFilter("processtype", "=", ModelType.BizFlow.name())};

        List<ExecutionEntity> execs = execMgr.findByQueryFilters(filters);

        if (execs.isEmpty()) {
            logger.info(String.format("no current execution is related to srcBill[%s] for current and dest bill[ %s %s]!",
                WfUtils.listToString(sourcePks, ","), entityNumber, businessKey));
            return Boolean.FALSE;
        }

        // The caller's map is changed here, so the operation is visible to the caller and to every
        // conversion planned below.
        variables.put(VariableConstants.OPERATION, operation);
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        StringBuilder sourceEntitys = new StringBuilder();
        Map<Long, MountResult> mountExecutionIds = new HashMap<>(8);
        // Sorts each source execution into a per-instance MountResult: pending manual-push tasks
        // at a node for this entity and operation become task executions, and the rest are judged
        // by existPatch.
        for (ExecutionEntity entity : execs) {
            sourceEntitys.append(entity.getEntityNumber()).append(",");
            // 判断当前任务节点是不是要挂过来的节点
            TaskEntity task = taskEntityManager.findById(entity.getCurrentTaskId());
            // A live manual-push task is treated as mountable only when its BillTask node targets
            // this entity (ignoring case) and lists this operation in its comma-separated
            // operations; otherwise it goes through the existPatch check like an execution without
            // a task.
            if (task != null && !task.isDeleted() && "manualpush".equals(task.getExecutionType())) {
                BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModel(entity.getProcessDefinitionId(), entity.getProcessInstanceId());
                BillTask elem = (BillTask)bpmn.getFlowElement(task.getTaskDefinitionKey());
                boolean sameEntity = elem != null && entityNumber.equalsIgnoreCase(elem.getEntityNumber());
                boolean continueFlow =
                    sameEntity && elem.getOperationStr() != null && Arrays.asList(elem.getOperationStr().split(",")).contains(operation);
                if (elem != null && !continueFlow) {
                    collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey, sourcePks, operation);
                } else if (continueFlow) {
                    // The task id marks this as a task execution in the result.
                    collectToMountResult(mountExecutionIds, entity, task.getId(), entityNumber, businessKey, sourcePks, operation);
                } else { // null
                    // A task whose definition key has no element is only logged; it adds nothing
                    // to the results.
                    logger.info(String.format("it cannot reach here:%s %s", entity.getEntityNumber(), entity.getBusinessKey()));
                }
            } else {
                // 确定是否能够从当前节点上挂载（判断是否在等待操作上）
                collectToMountResult(mountExecutionIds, entity, null, entityNumber, businessKey, sourcePks, operation);
            }
        }
        // Three-valued outcome: TRUE when at least one conversion was planned, null when a source
        // flow is waiting for this target, FALSE when nothing applies.
        Boolean ret = Boolean.FALSE;
        Set<Map.Entry<Long, MountResult>> set = mountExecutionIds.entrySet();
        Set<Long> existDefs = new HashSet<>();
        for (Map.Entry<Long, MountResult> entry : set) {
            MountResult result = entry.getValue();
            existDefs.addAll(result.getProcDefs());
            // An instance with no usable executions turns FALSE into null but never replaces TRUE.
            // Example: an empty first instance gives null, then a converting second one gives
            // TRUE; in reverse order TRUE stays TRUE.
            if (WfUtils.isEmptyForCollection(result.getCurTaskExecutions()) && WfUtils.isEmptyForCollection(result.getCurExecutions())) {
                logger.info(
                    String.format("wait for target bill node: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ", entityNumber,
                        businessKey, operation));
                if (ret != null && !ret.booleanValue()) {
                    ret = null;
                }
            } else {
                // 在同一个流程，存在不同任务执行
                if (WfUtils.isNotEmptyForCollection(result.getCurTaskExecutions())) {
                    // A task execution is converted only if its document still exists, its
                    // definition is mountable, and the target-bill filter on its incoming flow
                    // accepts this document.
                    Set<ExecutionEntity> taskExecutions = result.getCurTaskExecutions().stream()
                            .filter(execution -> WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())
                            && procdefIds.contains(execution.getProcessDefinitionId())
                            && getTargetBillFilterResult(commandContext, execution, entityNumber, businessKey)).collect(Collectors.toSet());
                    if (WfUtils.isNotEmptyForCollection(taskExecutions)) {
                        ret = Boolean.TRUE;
                        for (ExecutionEntity execution : taskExecutions) {
                            // The transient flag records that this execution already passed target
                            // filtering before its conversion is planned.
                            execution.setTransientVariableLocal(VariableConstants.MOUNTBYSRCEXC_FILTEREDFLAG, Boolean.TRUE);
                            planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, execution);
                        }
                    } else {
                        logger.info(String.format("cannot get suitable execution by task execution: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ",
                                entityNumber, businessKey, operation));
                    }
                }

                if (WfUtils.isNotEmptyForCollection(result.getCurExecutions())) {
                    Set<ExecutionEntity> executions = result.getCurExecutions().stream()
                            .filter(execution -> WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())
                            && procdefIds.contains(execution.getProcessDefinitionId())
                            && getTargetBillFilterResult(commandContext, execution, entityNumber, businessKey)).collect(Collectors.toSet());
                    if (WfUtils.isNotEmptyForCollection(executions)) {
                        ret = Boolean.TRUE;
                        for (ExecutionEntity execution : executions) {
                            execution.setTransientVariableLocal(VariableConstants.MOUNTBYSRCEXC_FILTEREDFLAG, Boolean.TRUE);
                            planExecutionConvertOperationBySourceExec(entityNumber, businessKey, operation, variables, execution);
                        }
                    } else {
                        logger.info(String.format("cannot get suitable execution by current execution: entityNumber:_%s_ businessKey:_%s_ operation:_%s_ ",
                                entityNumber, businessKey, operation));
                    }
                }
            }
        }
        // Without any planned conversion, the result is null when some waiting execution's
        // definition is mountable, else FALSE. Example: waiting definitions {5} and mountable [5,
        // 6] give null; no waiting definitions give FALSE even if null was set above.
        if (ret == null || !ret.booleanValue()) {
            // 上游存在同一个流程定义的实例执行
            ret = WfUtils.isNotEmptyForCollection(existDefs) && existDefs.stream().anyMatch(definitionId -> procdefIds.contains(definitionId))
                 ? null : Boolean.FALSE;
        }
        return ret;
    }

    /**
     * 目标单过滤判断
     */
    private static boolean getTargetBillFilterResult(CommandContext commandContext, ExecutionEntity execution, String entityNumber, String
            businessKey) {
        // Finds the flow that led the execution to its node; if the calculator supports
        // target-bill filtering there, its filter decides, otherwise the document is accepted.
        BillCalculatorExecutor billConversionCalculator = commandContext.getBillConversionCalculator();
        SequenceFlow incomingFlow = billConversionCalculator.tryGetIncomingFlowByExec(commandContext, execution);

        if (billConversionCalculator.isSupportTargetBillsFilter(commandContext, execution, incomingFlow)) {
            return billConversionCalculator.doFilter(incomingFlow, entityNumber, businessKey);
        } else {
            return true;
        }
    }

    /**
     * 目标单过滤判断
     */
    private static boolean getTargetBillFilterResult(CommandContext commandContext, SequenceFlow incomingFlow, String entityNumber,
                                                     String businessKey) {
        BillCalculatorExecutor billConversionCalculator = commandContext.getBillConversionCalculator();
        // Variant for a known flow with no execution, used while searching the model for a mount
        // node.
        if (billConversionCalculator.isSupportTargetBillsFilter(commandContext, null, incomingFlow)) {
            return billConversionCalculator.doFilter(incomingFlow, entityNumber, businessKey);
        } else {
            return true;
        }
    }

    /**
     * 由单据自身的执行计划执行转换
     */
    private static void planExecutionConvertOperationBySelfExec(String entityNumber, String businessKey, String operation,
        Map<String, Object> variables, ExecutionEntity execution) {
        // Tags the execution with its own id, records the operation in variables and plans a
        // conversion of this single document on the agenda; the work runs later in the same
        // command.
        if (execution != null) {
            execution.setTransientVariable(VariableConstants.VAR_SELFEXCEUTIONS, String.valueOf(execution.getId()));
            Set<String> businessKeys = new HashSet<>(1);
            businessKeys.add(businessKey);
            variables.put(VariableConstants.OPERATION, operation); // 添加变量表示要顺着当前操作继续往前执行
            Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);
        }
    }

    /**
     * 由上游单据的执行计划执行转换
     */
    private static void planExecutionConvertOperationBySourceExec(String entityNumber, String businessKey, String operation,
        Map<String, Object> variables, ExecutionEntity execution) {
        // Tags the execution as an upstream execution and plans the conversion; OPERATION is not
        // set here because the source-bill caller already put it into variables.
        if (execution != null) {
            execution.setTransientVariable(VariableConstants.VAR_UPEXCEUTIONS, String.valueOf(execution.getId()));
            Set<String> businessKeys = new HashSet<>(1);
            businessKeys.add(businessKey);
            Context.getAgenda().planExecutionConvertOperation(execution, entityNumber, businessKeys, variables);

            // 已计划转换，删除该执行在当前节点上可能存在的死信异步任务
            QFilter procFilter = new QFilter("executionId", "=", execution.getId());
            // Together with the other filters this targets dead-letter async continuation or
            // conversion jobs of this execution at its current activity; only the first job found
            // is deleted.
            QFilter pkFilter = new QFilter("businessKey", "=", execution.getBusinessKey());
            QFilter typeFilter = new QFilter("jobHandlerType", "in",
                new String[]{"async-continuation", "async-executionConversion"});
            QFilter eleFilter = new QFilter("elementId", "=", execution.getActivityId());
            CommandContext commandContext = Context.getCommandContext();
            List<DeadLetterJobEntity> dJobs = commandContext.getDeadLetterJobEntityManager()
                .findByQueryFilters(new QFilter[]{procFilter, pkFilter, typeFilter, eleFilter});
            if (!dJobs.isEmpty()) {
                commandContext.getDeadLetterJobEntityManager().delete(dJobs.get(0));
            }
        }
    }

    /**
     * Groups executions by process instance, merging into the existing MountResult or creating
     * one, so several executions of one instance share one entry.
     */
    private static void collectToMountResult(Map<Long, MountResult> mountExecutionIds, ExecutionEntity entity, Long taskId,
        String tagEntityNumber, String tagBusinessKey, Set<String> sourcePks, String operation) {

        if (entity == null) {
            return;
        }

        MountResult ret = mountExecutionIds.get(entity.getProcessInstanceId());
        if (ret == null) {
            ret = new MountResult();
        }

        // A task id marks a manual-push task execution; without it, existPatch decides whether the
        // execution can take the target bill directly.
        if (WfUtils.isNotEmpty(taskId)) {
            ret.addTaskExecution(entity);
            logger.info(String.format("mount by task[%s],procdefid[%s]", taskId, entity.getProcessDefinitionId()));
        } else {
            if (existPatch(entity, tagEntityNumber, tagBusinessKey, operation)) {
                logger.info(String.format("mount by execution[%s],procdefid[%s]", entity.getId(), entity.getProcessDefinitionId()));
                ret.addExecution(entity);
            } else {
                // 正在等目标单据到位，或者当前节点的实体不是目标实体
                logger.info(String.format(
                    "srcBill[%s] is in bizflow,wait a moment for targetBill[%s][%s] or execution[%s] activity entitynumber is not target.",
                    WfUtils.listToString(sourcePks, ","), tagEntityNumber, tagBusinessKey, entity.getId()));
                // The definition id is kept so the caller can return null for waiting when it is
                // mountable.
                ret.addExistProcDefId(entity.getProcessDefinitionId());
            }
        }

        // Always stored back, so a MountResult created on this call is registered.
        mountExecutionIds.put(entity.getProcessInstanceId(), ret);

    }

    /**
     * 单据已有业务流程执行时，触发等待操作
     *
     * @param commandContext 结构
     * @param last 最后一个单据执行流
     * @param childExecs 活动的执行流
     * @param entityNumber 目标单据实体编号
     * @param businessKey 目标单据主键
     */
    private static void triggerWaitActionsOperation(CommandContext commandContext, ExecutionEntity last, List<ExecutionEntity> childExecs,
        String entityNumber, String businessKey, String operation, Map<String, Object> variables) {

        // Decides whether the operation releases the bill execution or one of the active
        // executions, then triggers, converts or recovers each active execution; it plans work and
        // returns nothing.
        if (last == null) {
            logger.info(String.format("triggerWaitActionsOperation: entityNumber: %s, businessKey: %s, operation: %s,last:%s", entityNumber,
                businessKey, operation, last == null ? null : last.getId()));
            return;
        }

        if (childExecs == null || childExecs.isEmpty()) {
            return;
        }

        // The target entity must equal the bill execution's entity, ignoring case; a null
        // entityNumber skips this check.
        if (entityNumber != null && !entityNumber.equalsIgnoreCase(last.getEntityNumber())) {
            logger.info(String.format("entity must be equals: entityNumber: %s, businessKey: %s ,last-entitynumber:%s", entityNumber,
                businessKey, last == null ? null : last.getEntityNumber()));
            return;
        }
        // 1. 查询流程定义中的等待操作
        QFilter[] filters =
            new QFilter[]{new QFilter("processDefinitionId", "=", last.getProcessDefinitionId()), new QFilter("operation", "=", operation)};
        // The model is loaded with the instance's scheme, so node configuration follows the scheme
        // the instance runs under.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(last.getProcessDefinitionId(), last.getSchemeId(), last.getProcessInstanceId());

        // Records of nodes in this definition that wait for this operation; with none, nothing is
        // triggered.
        List<ProcessDefinitionInfoEntity> procDefInfos =
            commandContext.getProcessDefinitionInfoEntityManager().findByQueryFilters(filters);

        // 1.1. 如果没有，【立即返回】
        if (procDefInfos == null || procDefInfos.isEmpty()) {
            return;
        }

        // 1.2. 如果有，则判断单据执行流的节点是否是等待操作节点或其前置节点；否则判断活动执行流的节点能否接受当前操作
        boolean find = false, leaveNode = false;
        // Assigned on each record, so after the loop it holds the matched node when found,
        // otherwise the last record examined; the leave methods below receive this value.
        String willActionactId = null;
        // Map from BillTask id to the operation numbers configured as its wait actions.
        Map<String, Set<String>> nodeOpersMap = getBillTaskWaitActionsOperation(bpmnModel);
        // A record counts when its node is a BillTask with a close condition, its entity matches,
        // its operation is among the node's wait actions, and the bill execution is on that node
        // or one of its previous nodes; the first such record sets both flags.
        for (ProcessDefinitionInfoEntity procDefInfo : procDefInfos) {
            willActionactId = procDefInfo.getActId();
            FlowElement element = bpmnModel.getFlowElement(willActionactId);
            // 1.2.1. 获取等待操作的实体节点信息
            if (!(element instanceof BillTask)) {
                continue;
            }
            BillTask billTask = (BillTask)element;
            // 1.2.2. 节点需配置关闭条件且实体一致
            if (billTask.getBillCloseConfig() == null || billTask.getBillCloseConfig().getBillCloseCondition() == null
                    || !entityNumber.equalsIgnoreCase(procDefInfo.getEntityNumber())) {
                continue;
            }
            // 验证操作是否在该节点的等待操作集合中
            Set<String> operations = nodeOpersMap.get(willActionactId);
            if (operations == null || !operations.contains(procDefInfo.getOperation())) {
                continue;
            }
            if (last.getActivityId().equalsIgnoreCase(willActionactId)
                || bpmnModel.getPreviousNodeIds(willActionactId).contains(last.getActivityId())) {
                find = true;
                leaveNode = true;//目标单正处于该节点
                break;
            } else { // activityId不相同
                logger.info(String.format("billexecution actid is not equals def.info wait operation, billActid:%s waitActId: %s Operation: %s",
                    last.getActivityId(), willActionactId, procDefInfo.getOperation()));
            }
        }
        if (!find) {
            for (ExecutionEntity exec : childExecs) {
                Boolean ret =
                    (Boolean)exec.getVariableLocal(VariableConstants.MOUNTOPERATIONNOTMATCH); // 不能接受操作
                // Any active execution flagged as unable to accept the operation switches to leave
                // mode; the flag is checked even on executions scanned before the one that sets
                // find.
                if (ret != null && ret && !leaveNode) {
                    leaveNode = true;//存在不能接受操作的节点
                }
                String executionActId = exec.getActivityId();
                FlowElement element = bpmnModel.getFlowElement(executionActId);
                if (element instanceof BillTask) {
                    BillTask ut = (BillTask)element;
                    boolean continueFlow =
                        ut.getOperationStr() != null && Arrays.asList(ut.getOperationStr().split(",")).contains(operation);
                    if (continueFlow) { // 存在能接受当前操作的节点
                        CallActivity callActivity = ut.getCallActivity();
                        // A call activity counts as enabled when it is called by process
                        // addressing, or by definition binding with a called process number set.
                        boolean enableCallActivity = callActivity != null && (CallActivity.CALLEDWAY_PROCESSADDRESS.equals(callActivity.getCalledWay())
                            || (CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(callActivity.getCalledWay()) && WfUtils.isNotEmpty(callActivity.getCallProcessNumber()))
                            );
                        if (!enableCallActivity) {
                            find = true;
                            break;
                        } else {
                            // With an enabled call activity, the execution accepts the operation
                            // only if no execution of another process instance exists for the same
                            // business key.
                            QFilter[] qs = new QFilter[]{new QFilter("businessKey", "=", exec.getBusinessKey()),
                                new QFilter("processInstanceId", "!=", exec.getProcessInstanceId())};
                            if (!commandContext.getExecutionEntityManager().exist(qs)) {
                                find = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Neither a wait-action node nor an accepting active node was found, so nothing is
        // triggered.
        if (!find) {
            return;
        }
        String billExecutionActId = last.getActivityId();
        // 1.3. 循环所有活动执行流
        Map<String, Boolean> tmp = new HashMap<>();
        for (ExecutionEntity exec : childExecs) {
            String executionActId = exec.getActivityId();
            FlowElement element = bpmnModel.getFlowElement(executionActId);
            // 1.3.1. 不是流程节点直接跳过
            if (!(element instanceof FlowNode)) {
                // Elements that are not flow nodes, or ids not found in the model, are skipped.
                continue;
            }
            // 指定新旧关系
            if (exec.getParentId().equals(last.getId())) {
                // Links the in-memory parent object to the bill execution instance already loaded,
                // when the stored parent id matches it.
                exec.setParent(last);
            }
            // 1.3.2. 离开节点
            if (leaveNode) {
                // The execution variable leaveFromBillExecElem selects leaving from the bill
                // execution's node rather than from the execution's own node.
                Object obj = exec.getVariable("leaveFromBillExecElem");
                if (obj != null && "true".equalsIgnoreCase(obj.toString())) {
                    // 同一个单据执行节点只触发一次
                    if (tmp.containsKey(billExecutionActId)) {
                        continue;
                    }
                    leaveBizExectionNode(entityNumber, businessKey, operation, willActionactId, billExecutionActId, bpmnModel, exec, element);
                    tmp.put(billExecutionActId, Boolean.TRUE);
                } else {
                    leaveCurrentNode(entityNumber, businessKey, operation, willActionactId, billExecutionActId, bpmnModel, exec, element);
                }
            } else {
                // 1.3.3. 当前节点存在死信异步任务则恢复，否则由单据自身执行继续转换
                List<DeadLetterJobEntity> dJobs = getCurrentNodeByCompensationError(commandContext, exec, element);
                // Without leave mode, a dead-letter job stuck on this node is recovered first; the
                // recovery command runs at once inside the current command context.
                if (!dJobs.isEmpty()) {
                    new RecoverProcessInstanceCmd(dJobs.get(0).getId(), null).execute(commandContext);
                } else {
                    // For each non-bill execution without a dead-letter job, a conversion is
                    // planned through the bill execution last, not through exec.
                    if (!exec.isBillExecution()) {
                        mountBizFlowBySelf(entityNumber, businessKey, operation, variables, last);
                    }
                }
            }
        }
    }

    @Deprecated
    public static void triggerWaitActionsOperation(CommandContext commandContext, ExecutionEntity last, List<ExecutionEntity> childExecs,
        String entityNumber, String businessKey, String operation) {}

    /**
     * 查询执行在当前节点上的死信异步任务
     *
     * @param commandContext 结构
     * @param exec 流程执行
     * @param element 节点
     * @return List<DeadLetterJobEntity> 异步任务
     */
    private static List<DeadLetterJobEntity> getCurrentNodeByCompensationError(CommandContext commandContext, ExecutionEntity exec,
        FlowElement element) {
        // Uses the same four filters as the clean-up after a source conversion, but takes the
        // element id from the given node instead of the execution's activity; the result may be
        // empty.
        QFilter procFilter = new QFilter("executionId", "=", exec.getId());
        QFilter pkFilter = new QFilter("businessKey", "=", exec.getBusinessKey());
        QFilter typeFilter = new QFilter("jobHandlerType", "in",
            new String[]{"async-continuation", "async-executionConversion"});
        QFilter eleFilter = new QFilter("elementId", "=", element.getId());
        return commandContext.getDeadLetterJobEntityManager()
            .findByQueryFilters(new QFilter[]{procFilter, pkFilter, typeFilter, eleFilter});
    }

    /**
     * 离开单据执行节点
     *
     * @param entityNumber 实体编号
     * @param businessKey 主键
     * @param operation 操作
     * @param actId 流程的等待操作节点
     * @param billExecutionActId 单据执行的节点id
     * @param bpmnModel bpmn模型
     * @param exec 执行
     * @param element 流程实体对应的节点
     */
    private static void leaveBizExectionNode(String entityNumber, String businessKey, String operation, String actId, String billExecutionActId,
        BpmnModel bpmnModel, ExecutionEntity exec, FlowElement element) {
        String executionActId = exec.getActivityId();
        FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecutionActId);
        // When the execution already sits on the bill execution's node it is triggered in place.
        if (executionActId.equals(billExecutionActId)) {
            logger.info(String.format("Activity consistency, trigger.  executionId: %s, businessKey: %s, operation: %s", exec.getId(),
                businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        } else {
            // Otherwise the execution is moved onto the bill execution's node first, so the
            // planned trigger leaves from that node.
            exec.setCurrentFlowElement(billExecutionElement);
            logger.info(String.format("Force leave from bill execution Activity, trigger.  executionId: %s, businessKey: %s, operation: %s",
                exec.getId(), businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        }
    }

    /**
     * 离开当前执行节点
     *
     * @param entityNumber 实体编号
     * @param businessKey 主键
     * @param operation 操作
     * @param actId 流程的等待操作节点
     * @param billExecutionActId 单据执行的节点id
     * @param bpmnModel bpmn模型
     * @param exec 执行
     * @param element 流程实体对应的节点
     */
    private static void leaveCurrentNode(String entityNumber, String businessKey, String operation, String actId, String billExecutionActId,
        BpmnModel bpmnModel, ExecutionEntity exec, FlowElement element) {
        String executionActId = exec.getActivityId();
        FlowElement billExecutionElement = bpmnModel.getFlowElement(billExecutionActId);

        // Target entities of the bill execution's node, compared below with those of the
        // execution's own node.
        Set<String> billExecutionEntities = BpmnModelUtil.getTargetEntityNumber(billExecutionElement);

        // Same activity as the bill execution: the execution is triggered directly.
        if (executionActId.equals(billExecutionActId)) { // Activity相同，则直接触发
            logger.info(String.format("Activity consistency, trigger.  executionId: %s, businessKey: %s, operation: %s", exec.getId(),
                businessKey, operation));
            Context.getAgenda().planTriggerExecutionOperation(exec);
        } else {
            Set<String> executionEntities = BpmnModelUtil.getTargetEntityNumber(element);
            // 当前执行节点的目标实体是否都包含在单据执行节点的目标实体中
            if (!Sets.difference(executionEntities, billExecutionEntities).isEmpty()) {
                // The execution's node targets some entity the bill execution node does not.
                // Example: execution node {A, B} and bill node {A} leave {B}, so conversions are
                // planned along the incoming flows instead of a trigger.
                logger.info(String.format("Entity not consistency, convert.  executionId: %s, businessKey: %s, operation: %s", exec.getId(),
                    businessKey, operation));
                FlowNode node = (FlowNode)element;
                for (SequenceFlow sf : node.getIncomingFlows()) {
                    if (sf.getSourceFlowElement() instanceof IEntitySupport) {
                        String entity = ((IEntitySupport)sf.getSourceFlowElement()).getEntityNumber();
                        // Only incoming flows whose source node's entity equals this document's
                        // entity, ignoring case, are used for conversion.
                        if (!entityNumber.equalsIgnoreCase(entity)) { // 入线并不是源单的实体编号
                            continue;
                        }
                        BillRelationshipModel bm = sf.getBillRelationshipModel();
                        if (bm == null) {
                            continue;
                        }
                        // A flow qualifies when its relation is automatic BOTP target-bill
                        // conversion, or when it uses the same relation as the previous node.
                        boolean isBotpAutoConvert =
                            BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equalsIgnoreCase(bm.getRelationType())
                                && BillConvertConstant.CONVERSIONMODE_AUTO.equalsIgnoreCase(bm.getConversionMode());
                        if (!isBotpAutoConvert && !BillConvertConstant.RELATIONTYPE_SAMEWITHPRENODE.equals(bm.getRelationType())) {
                            logger.info(String.format(
                                "Non automatic or entityNumber inconformity. executionId: %s, businessKey: %s, relationType: %s, conversionMode: %s",
                                exec.getId(), businessKey, bm.getRelationType(), bm.getConversionMode()));
                            continue;
                        }
                        // One conversion is planned for each qualifying incoming flow, so several
                        // flows lead to several planned conversions.
                        Context.getAgenda().planExecutionConvertOperation(exec, sf.getId());
                    }
                }
            } else {
                // Target entities are all covered: only an execution sitting on the wait-action
                // node is triggered; any other is left as it is and only logged.
                if (executionActId.equals(actId)) {
                    logger.info(String.format(
                        "trigger. procDefActId: %s, execActId: %s, billExecActId: %s, executionId: %s, businessKey: %s, operation: %s", actId,
                        executionActId, billExecutionActId, exec.getId(), businessKey, operation));
                    Context.getAgenda().planTriggerExecutionOperation(exec);
                } else {
                    logger.info(String.format("Entity consistency, discard.  executionId: %s, businessKey: %s, operation: %s", exec.getId(),
                        businessKey, operation));
                }
            }
        }
    }

    private static Map<String, Set<String>> getBillTaskWaitActionsOperation(BpmnModel bpmnModel) {
        // Only BillTasks found in the main process are scanned; an empty or null result gives an
        // empty map.
        List<BillTask> billTasks = bpmnModel.getMainProcess().findFlowElementsOfType(BillTask.class);
        if (billTasks == null || billTasks.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Set<String>> map = new HashMap<String, Set<String>>(billTasks.size());
        BillCloseConfig config = null;
        Set<String> operations = null;
        for (BillTask billTask : billTasks) {
            config = billTask.getBillCloseConfig();
            // Tasks with no close config or no wait operations are left out of the map, so a
            // lookup for them returns null.
            if (config == null || config.getWaitActions() == null || config.getWaitActions().getOperations() == null) {
                continue;
            }
            // Reuses an existing set for the same id, so operation numbers accumulate instead of
            // being replaced.
            operations = map.get(billTask.getId());
            if (operations == null) {
                operations = new HashSet<>(config.getWaitActions().getOperations().size());
            }
            map.put(billTask.getId(), operations);
            for (WaitCloseOperation operation : config.getWaitActions().getOperations()) {
                operations.add(operation.getNumber());
            }
        }
        return map;
    }

    private static boolean existPatch(ExecutionEntity entity, String entityNumber, String tagBusinessKey, String operation) {
        // The model is looked up by process instance only, with a null definition id.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, entity.getProcessInstanceId());
        if (bpmnModel != null) {
            // 当前节点的目标实体
            FlowElement elem = bpmnModel.getFlowElement(entity.getActivityId());
            Set<String> fmEntitys = BpmnModelUtil.getTargetEntityNumber(elem);
            // 修补的单据实体不正确
            if (fmEntitys != null && !fmEntitys.contains(entityNumber)) {
                // The node declares target entities and the document's entity is not among them,
                // so this execution cannot take it.
                return false;
            }
            // 可以修补，直接返回结果
            if (fmEntitys != null && !fmEntitys.contains(entity.getEntityNumber())) {
                // The node targets the document's entity but not the execution's own entity, so
                // the execution can take the document without further checks.
                return true;
            }
        }
        // 否则判断历史活动中是否存在该目标单据的记录
        QFilter[] filters = new QFilter[]{new QFilter("processInstanceId", "=", entity.getProcessInstanceId()),
            new QFilter("businessKey", "=", tagBusinessKey)};
        logger.info(String.format("why it can reach here[%s][%s][%s]", entityNumber, tagBusinessKey, entity.getId()));
        // Otherwise (no model, no declared targets, or both entities among them), the answer is
        // whether any historic activity of this instance already carries the target document's
        // key.
        return Context.getCommandContext().getHistoricActivityInstanceEntityManager().exist(filters);
    }

    private static boolean mountBizFlowByBatchNumber(CommandContext commandContext, String entityNumber, String businessKey, String operation) {
        // Both the entity and the operation are needed to query batch-number business flows.
        if (entityNumber == null || operation == null) {
            return false;
        }
        // 满足条件的业务流程在前，无条件的在后
        List<ProcessDefinitionStartInfo> infos = findAppropriateBizFlowProcDefInfos(commandContext, entityNumber, businessKey, operation);
        // Candidates are ordered with condition-matching flows before unconditional ones, so a
        // matching flow's batch instance is tried first.
        if (infos.isEmpty()) {
            return false;
        }
        ExecutionEntity processInstance = null;

        // The document is loaded so that each definition's batch-number expression can be
        // evaluated against its data.
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
        for (ProcessDefinitionStartInfo info : infos) {
            // A definition whose batch-number expression gives an empty value is skipped.
            String batchNumber = BizFlowUtil.parseBatchNumberValue(bizScope, info.getBatchNumber());
            if (!WfUtils.isNotEmpty(batchNumber)) {
                continue;
            }
            logger.info(String.format("mountBizFlow: findSameBatchNumberProcessInstance: entityNumber:_%s_ businessKey:_%s_ operation:_%s_, batchNumber:_%s_",
                    entityNumber, businessKey, operation, batchNumber));
            // The newest scope execution of this definition with the same entity and batch number;
            // the first definition in candidate order with a hit wins.
            processInstance = getSameBatchNumberProcessInstance(commandContext, batchNumber, entityNumber, info.getId());
            if (processInstance != null) {
                break;
            }
        }
        if (processInstance != null) {
            // The document joins the instance at the first node found for its entity; without one,
            // nothing is mounted.
            FlowNode target = findMountNode(entityNumber, businessKey, processInstance);
            if (target == null) {
                logger.info(String.format("%s & %s can not found!", entityNumber, operation));
                return false;
            }
            // 挂载上去并开始执行
            ExecutionEntity brachExec = BizFlowUtil.createBillExecutionAndContinue(
                commandContext, processInstance, target, entityNumber, businessKey);
            // Records the triggering operation on the new branch's parent when that parent is a
            // bill execution.
            if (brachExec != null && brachExec.getParent() != null && brachExec.getParent().isBillExecution()) {
                brachExec.getParent().setVariableLocal(VariableConstants.OPERATION, operation);
            }
            // Returns TRUE whenever a mount node was found, even if no branch execution came back.
            return true;
        }
        return false;
    }

    /**
     * 找到对应的挂载的节点
     * 
     * @param entityNumber 实体编号
     * @param businessKey 主键
     * @param processInstance 流程实例
     * @return FlowNode
     */
    private static FlowNode findMountNode(String entityNumber, String businessKey, ExecutionEntity processInstance) {
        // Breadth-first search from the first start event of the main process, returning the node
        // nearest the start whose entity equals this one, compared case-sensitively, and whose
        // target-bill filter passes.
        CommandContext commandContext = Context.getCommandContext();
        // 广度优先搜索
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(),
            processInstance.getSchemeId(), processInstance.getProcessInstanceId());
        Queue<FlowNode> queue = new LinkedList<>();
        // A main process without a start event throws here, because get(0) is called on an empty
        // list.
        StartEvent startEvent = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class).get(0);
        queue.offer(startEvent);
        Set<String> visited = new HashSet<>();
        visited.add(startEvent.getId());
        while (!queue.isEmpty()) {
            FlowNode flowNode = queue.poll();
            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
            for (SequenceFlow flow : outgoingFlows) {
                FlowElement targetElement = flow.getTargetFlowElement();
                if (targetElement instanceof FlowNode) {
                    FlowNode node = (FlowNode)targetElement;
                    String nodeEntityNumber = getEntityNumber(node);
                    // The match is tested per flow before the visited check, so a node reached by
                    // several flows is tried once per incoming flow, and the filter may accept it
                    // on one flow but not another.
                    if (entityNumber.equals(nodeEntityNumber)
                        && getTargetBillFilterResult(commandContext, flow, entityNumber, businessKey)) {
                        // 找到第一个
                        return node;
                    }
                    // The visited set keeps loops in the model from re-queuing nodes, so the
                    // search ends.
                    if (visited.add(node.getId())) {
                        queue.add(node);
                    }
                }
            }
        }
        // No reachable node targets this entity, so nothing is mounted.
        return null;
    }

    /**
     * 获取节点上的实体编号
     * 
     * @param element 流程元素
     * @return 实体编号
     */
    private static String getEntityNumber(FlowElement element) {
        // Only user tasks, call activities and auto tasks carry an entity; other elements give
        // null and are never matched.
        if (element instanceof UserTask) {
            return ((UserTask)element).getEntityNumber();
        } else if (element instanceof CallActivity) {
            return ((CallActivity)element).getEntityNumber();
        } else if (element instanceof AutoTask) {
            AutoTask autoTask = (AutoTask)element;
            // An auto task's entity is resolved from metadata by id; an unknown id yields null.
            MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(autoTask.getEntityId());
            return entity != null ? entity.getName() : null;
        }
        return null;
    }

    // 获取相同批次号的流程实例
    private static ExecutionEntity getSameBatchNumberProcessInstance(CommandContext commandContext, String batchNumber, String entityNumber,
        Long procDefId) {
        // Finds the newest process-level execution of one definition whose entity and batch number
        // match, or null.
        ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
        EntityQueryBuilder<ExecutionEntity> queryBuilder = entityManager.createQueryBuilder();
        queryBuilder.addFilter("processDefinitionId", procDefId);
        queryBuilder.addFilter("entityNumber", entityNumber);
        queryBuilder.addFilter("batchnumber", batchNumber);
        queryBuilder.addFilter("scope", Boolean.valueOf(true));
        // Newest first, so the latest matching instance is the one mounted onto.
        queryBuilder.orderBy(String.format("%s desc", "createDate"));
        List<ExecutionEntity> result = entityManager.findByQueryBuilder(queryBuilder);
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * 查找合适的业务流程定义
     * 
     * @param commandContext 结构
     * @param entityNumber 实体编号
     * @param businessKey 主键
     * @param operation 操作
     * @return List<ProcessDefinitionStartInfo> 业务流程
     */
    private static List<ProcessDefinitionStartInfo> findAppropriateBizFlowProcDefInfos(CommandContext commandContext, String entityNumber,
        String businessKey, String operation) {
        // Result order is condition-matching flows, then unconditional flows, each in query order.
        // Example: [U1, C1 true, C2 false, U2] becomes [C1, U1, U2].
        List<ProcessDefinitionStartInfo> conditionStartInfos = new ArrayList<>();
        List<ProcessDefinitionStartInfo> infos = commandContext
            .getProcessDefinitionEntityManager().findEnabledHadBatchNumberBizFlowProcDefinitions(entityNumber, operation);
        if (infos.isEmpty()) {
            return conditionStartInfos;
        }
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
        // This scope is built from the key and entity, and conditions here are evaluated without
        // the processDefinitionId and processName variables set during addressing.
        BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
        for (ProcessDefinitionStartInfo info : infos) {
            if (WfUtils.isEmpty(info.getStartCondition())) {
                startInfos.add(info);
            } else {
                String key = String.format("BizFlow: %s: entityNumber: %s, businessKey: %s, operation: %s",
                    "addressProcess", entityNumber, businessKey, operation);
                boolean ret = ConditionUtil.hasTrueCondition(info.getStartCondition(), bizScope, key);
                if (ret) {
                    conditionStartInfos.add(info);
                }
            }
        }
        conditionStartInfos.addAll(startInfos);
        return conditionStartInfos;
    }

    /**
     * Per-process-instance result of sorting source executions: executions that can take the
     * target bill, manual-push task executions, and definition ids of executions still waiting for
     * the target.
     */
    private static class MountResult {

        /**
         * Executions accepted by existPatch; hash sets collapse duplicate adds.
         */
        private Set<ExecutionEntity> curExecutions = new HashSet<>(16);

        private Set<ExecutionEntity> curTaskExecutions = new HashSet<>(16);

        /**
         * Definition ids of waiting executions; the caller returns null when any of them is
         * mountable.
         */
        private Set<Long> procDefs = new HashSet<>(16);

        public void addExecution(ExecutionEntity entity) {
            curExecutions.add(entity);
        }

        public void addTaskExecution(ExecutionEntity entity) {
            curTaskExecutions.add(entity);
        }

        public Set<ExecutionEntity> getCurExecutions() {
            return curExecutions;
        }

        public Set<ExecutionEntity> getCurTaskExecutions() {
            return curTaskExecutions;
        }

        /**
         * Empty ids are ignored, so only real definitions can turn a FALSE result into waiting.
         */
        public void addExistProcDefId(Long procDefId) {
            if (WfUtils.isNotEmpty(procDefId)) {
                procDefs.add(procDefId);
            }
        }

        public Set<Long> getProcDefs() {
            return procDefs;
        }
    }
}
