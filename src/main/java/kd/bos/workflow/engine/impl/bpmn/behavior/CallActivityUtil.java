/*
 * Aborts the child processes started by call activities and bill tasks when a parent execution is
 * moved or ended, and tracks their completion in process-instance local variables.
 * tryAbandonAllCallActivity aborts each running child through abandonCallActivityBySuperExecution
 * and AbandonProcessCmd, then records a total, a completed count, a comma-joined list of pending
 * keys and the triggering execution id. updateCompletedVarAndGetCompletedResult removes one key
 * per finished child and reports when none remain, and isNeedWaitAllCompleted tells whether any
 * are still pending. skipTaskAndContinue resumes the triggering execution with the variables saved
 * on it and clears the tracking variables, so it needs them to have been set first.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 中止子流程（CallActivity）工具类
 */
public class CallActivityUtil {

    public final static String ENTERTYPE_JUMP = "jump";
    public final static String ENTERTYPE_TERMINATE = "terminate";
    private static Log logger = LogFactory.getLog(CallActivityUtil.class);

    /**
     * 获取父流程需要设置的 流程变量映射
     *
     * @param subProcessInstance 子流程实例
     * @param executionEntity 当前父流程实例对应的execution
     * @param subRet 子流程实例结束状态
     */
    public static Map<String, Object> getSuperExeVarMap(DelegateExecution subProcessInstance, ExecutionEntity executionEntity,
            Object subRet) {
        // Only a child that ended by rejecting to the parent produces entries; any other end type,
        // or an empty saved variable string, returns an empty map.
        Map<String, Object> superExecutionVarMap = new HashMap<>();
        // 子流程驳回至父流程的情况
        if (HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS.equals(subRet)) {
            // 获取子流程变量rejectToParentProcess_variablesMap
            String varMapStr = (String) subProcessInstance.getVariable(VariableConstants.REJECTTOPARENTPROCESS_VARIABLESMAP);
            if (WfUtils.isNotEmpty(varMapStr)) {
                // varMapStr为Map字符串，将其转为变量map
                Map<String, Object> subProcessInstVarMap = SerializationUtils.fromJsonString(varMapStr, Map.class);
                // 保存变量映射superExecutionVarMap
                superExecutionVarMap.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
                // The saved map is read with the REJECTTOPARENTPROCESS_ keys, and its values are
                // stored again under the parent's NEXTNODEID, NEXTNODEDEALPERSON and per-node
                // participant names.
                String nextNodeId = (String) subProcessInstVarMap.get(VariableConstants.REJECTTOPARENTPROCESS_NEXTNODEID);
                if (WfUtils.isNotEmpty(nextNodeId)) {
                    superExecutionVarMap.put(VariableConstants.NEXTNODEID, nextNodeId);
                    Object rejectParticipant = subProcessInstVarMap.get(VariableConstants.REJECTTOPARENTPROCESS_REJECTPARTICIPANT);
                    if (rejectParticipant != null) {
                        // The participant key is the lower-cased target node id followed by
                        // REJECTPARTICIPANT, so "UserTask3" gives "usertask3" plus that suffix;
                        // with no target node id the participant is not copied at all.
                        superExecutionVarMap.put(nextNodeId.toLowerCase() + VariableConstants.REJECTPARTICIPANT, rejectParticipant);
                    }

                }
                Object nextNodeDealPerson = subProcessInstVarMap.get(VariableConstants.REJECTTOPARENTPROCESS_NEXTNODEDEALPERSON);
                if (nextNodeDealPerson != null) {
                    superExecutionVarMap.put(VariableConstants.NEXTNODEDEALPERSON, nextNodeDealPerson);
                }
                // The map returned by DynamicFlowUtil for the parent execution replaces the one
                // built above and is what the caller receives.
                superExecutionVarMap = DynamicFlowUtil.extraCurNodeVariablesByDynType(executionEntity, superExecutionVarMap);
            }
        }
        return superExecutionVarMap;
    }

    /**
     * 尝试中止所有的子流程
     */
    public static boolean tryAbandonAllCallActivity(CommandContext commandContext, ExecutionEntity execution, Map<String, Object> variables, String enterType) {
        // Nothing is touched and false is returned when any input is null or variables is empty,
        // so a non-empty variables map is needed for any abort.
        if (commandContext == null || execution == null || variables == null || variables.isEmpty()) {
            return false;
        }
        Long processInstanceId = execution.getProcessInstanceId();
        // Child executions are looked up by process instance id rather than under the triggering
        // execution, so call activities running in parallel branches are handled together.
        List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
        // 父流程实例的子execution为空
        if (executionList == null || executionList.isEmpty()) {
            logger.debug(String.format("current processInstanceId[%s], has no child.", processInstanceId));
            return false;
        }
        int abandonCallActivityTotalNum = 0;
        // 寻找活动的、非scope的CallActivity或BillTask execution，中止其子流程
        List<String> notCompletedKeyList = new ArrayList<>();
        for (ExecutionEntity executionEntity : executionList) {
            // 过滤scope、多实例根及单据execution
            if (executionEntity.isScope() || executionEntity.isMultiInstanceRoot() || executionEntity.isBillExecution()) {
                continue;
            }
            // 过滤非活动状态execution
            if (!executionEntity.isActive()) {
                continue;
            }
            FlowElement currentFlowElement = executionEntity.getCurrentFlowElement();
            // 过滤非子流程节点 且 非BillTask
            if (!(currentFlowElement instanceof CallActivity) && !(currentFlowElement instanceof BillTask)) {
                continue;
            }
            Long executionEntityId = executionEntity.getId();
            logger.debug(String.format("executionId[%s], currentFlowElement is CallActivity or BillTask.", executionEntityId));
            // 根据父流程execution信息查询子流程，中止子流程
            if (abandonCallActivityBySuperExecution(commandContext, executionEntity, variables)) {
                // 非触发execution的其他callActivity离开类型改为cancel（多个callActivity并行时）
                if (!execution.getId().equals(executionEntityId)) {
                    executionEntity.setVariableLocal(VariableConstants.LEAVETYPE, "cancel");
                }
                abandonCallActivityTotalNum++;
                // Keys take the form "<node number>_<execution id>"; for example, number
                // CallActivity2 and id 1001 give "CallActivity2_1001", and
                // updateCompletedVarAndGetCompletedResult rebuilds the same key to find each
                // finished child.
                String currentKey = String.format("%s_%s", currentFlowElement.getNumber(), executionEntityId);
                notCompletedKeyList.add(currentKey);
            }
        }
        // 未找到对应子流程
        if (abandonCallActivityTotalNum <= 0 || notCompletedKeyList.isEmpty()) {
            return false;
        }
        // 在流程实例中记录中止子流程的相关变量
        ExecutionEntity processInstance = execution.getProcessInstance();
        Long triggerExecutionId = execution.getId();
        // The variables are stored local to the triggering execution because skipTaskAndContinue
        // later passes that execution's local variables when it resumes it.
        execution.setVariablesLocal(variables);
        setAbandonCallActivityVar(processInstance, abandonCallActivityTotalNum, notCompletedKeyList, triggerExecutionId, new HashMap<>());
        return true;
    }

    /**
     * 根据父流程execution信息查询子流程，中止子流程
     */
    public static boolean abandonCallActivityBySuperExecution(CommandContext commandContext, ExecutionEntity superExecution, Map<String, Object> variables) {
        // Returns true only when a live child instance existed and AbandonProcessCmd was run on it
        // within this command context.
        Long superExecutionId = superExecution.getId();

        ExecutionEntity childProcInstExecution = commandContext.getExecutionEntityManager()
                .findSubProcessInstanceBySuperExecutionId(superExecutionId);
        // 判断子流程是否结束
        if (childProcInstExecution == null || childProcInstExecution.isDeleted()) {
            // A missing or deleted child means there is nothing to abort; dead letter jobs that
            // would start or address a child are still removed if the parent is suspended.
            logger.debug(String.format("current superExecution %s has no subProcessInstance!", superExecutionId));
            // 辅助删除对应的地址流程/启动流程死信任务
            deleteAddressAndStartProcessDeadLetterJobs(commandContext, superExecution);
            return false;
        }
        ILocaleString reason = null;
        Object dynName = variables.get(VariableConstants.DYNTYPENAME);
        Object dynType = variables.get(VariableConstants.DYNTYPE);
        // 根据父流程离开类型获取子流程最终离开类型
        String callActivityDynType = getCallActivityFinishedDynType(dynType);
        if (StringUtils.isEmpty(callActivityDynType)) {
            // An unknown or missing parent type defaults to abort-by-parent-abort.
            callActivityDynType = VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT;
        }
        // 单据例外终止或父流程撤回时，以dynName作为终止原因
        if ((VariableConstants.DYNTYPE_BILLEXCEPABORT.equals(callActivityDynType)
                || VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW.equals(callActivityDynType)) && dynName != null) {
            try {
                // dynName must be a JSON map that LocaleString.fromMap accepts; if parsing fails,
                // the error is logged and the abort goes ahead with a null reason.
                reason = LocaleString.fromMap(SerializationUtils.fromJsonString(dynName.toString(), Map.class));
            } catch (Exception e) {
                logger.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        // 取出需要继续传递的参数信息
        Map<String, Object> params = getParamsFromVariables(variables);
        // 子流程中标记为父流程终止
        childProcInstExecution.setVariableLocal(VariableConstants.ABORTBYPARENTPROCESSABORT, Boolean.TRUE);
        // 创建AbandonProcessCmd,中止子流程
        AbandonProcessCmd abandonProcessCmd = new AbandonProcessCmd(childProcInstExecution.getProcessInstanceId(), reason,
                callActivityDynType, params);
        abandonProcessCmd.execute(commandContext);
        return true;
    }

    /**
     * 流程暂停时删除对应的地址流程事件/启动流程事件死信任务
     */
    public static void deleteAddressAndStartProcessDeadLetterJobs(CommandContext commandContext, ExecutionEntity superExecution) {
        // 父流程暂停状态删除地址引用/启动流程死信
        if (isSuspendProcess(commandContext, superExecution)) {
            // Dead letter jobs are matched by the parent's business key, the parent execution id
            // and the two process-event handler types; nothing is deleted while the parent is
            // running.
            Long superExecutionId = superExecution.getId();
            String businessKey = superExecution.getBusinessKey();
            QFilter q1 = new QFilter("businessKey", "=", businessKey);
            QFilter q2 = new QFilter("executionId", "=", superExecutionId);
            QFilter q3 = new QFilter("jobHandlerType", "in", new String[] { "address-process-event", "start-process-event" });
            QFilter[] qFilters = { q1, q2, q3 };
            logger.debug(String.format("delete address or start process deadLetter jobs by businessKey[%s], superExecutionId[%s]!", businessKey, superExecutionId));
            commandContext.getDeadLetterJobEntityManager().deleteByFilters(qFilters);
        }
    }

    /**
     * 取出需要继续传递的参数信息
     */
    private static Map<String, Object> getParamsFromVariables(Map<String, Object> variables) {
        // Only processInstIdDynNameMap and the audit-abort source data are forwarded to
        // AbandonProcessCmd; all other variables stay with the parent.
        Map<String, Object> params = new HashMap<>();
        if (variables.get("processInstIdDynNameMap") != null) {
            params.put("processInstIdDynNameMap", variables.get("processInstIdDynNameMap"));
        }
        // 工作流传入变量 auditAbort_sourceProcessInstanceId
        if (variables.get(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID) instanceof Long) {
            Long sourceProcInstId = (Long) variables.get(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID);
            // The trigger key joins the source instance id and
            // AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID with an underscore, so id 42 gives "42_"
            // followed by that constant; its value is copied even when absent, as null.
            String triggerKey = String.format("%s_%s", sourceProcInstId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID);
            params.put(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID, sourceProcInstId);
            params.put(triggerKey, variables.get(triggerKey));
        }
        return params;
    }

    /**
     * 根据父流程离开类型获取子流程最终离开类型
     */
    public static String getCallActivityFinishedDynType(Object type) {
        // Maps a parent operation to the end type of its child: force abort becomes
        // abort-by-parent-abort, bill abort and bill-withdraw jump become
        // abort-by-parent-withdraw, jump becomes abort-by-parent-jump, and bill exception abort is
        // kept as it is.
        if (type != null) {
            String dynType = type.toString();
            switch (dynType) {
            case VariableConstants.DYNTYPE_FORCEABORT:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT;
            case VariableConstants.DYNTYPE_BILLABORT:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW;
            case VariableConstants.DYNTYPE_BILLEXCEPABORT:
                return VariableConstants.DYNTYPE_BILLEXCEPABORT;
            case VariableConstants.DYNTYPE_JUMP:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP;
            case VariableConstants.DYNTYPE_BILLWITHDRAWJUMP:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW;
            // Types that a parent itself received from its own parent all map to
            // abort-by-parent-abort, so a child one level further down is reported as aborted by
            // its parent.
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT:
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT;
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP:
                return VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT;
            default:
                break;
            }
        }
        // Null tells the caller that no mapping exists, and abandonCallActivityBySuperExecution
        // then applies its default.
        return null;
    }

    /**
     * 设置中止子流程相关流程变量
     */
    private static void setAbandonCallActivityVar(ExecutionEntity processInstance, int abandonCallActivityTotalNum, List<String> notCompletedKeyList,
            Long triggerExecutionId, Map<String, Object> variables) {
        // A null process instance records nothing, which leaves isNeedWaitAllCompleted false.
        if (processInstance == null) {
            return;
        }
        processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TOTALNUM, abandonCallActivityTotalNum);
        processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_COMPLETEDNUM, 0);
        // The pending keys are kept as one comma-joined string, such as "CA1_11,CA2_12", and the
        // completed count starts at zero.
        processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST, String.join(",", notCompletedKeyList));
        processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TRIGGEREXECUTIONID, triggerExecutionId);
    }

    /**
     * 校验是否需要等待中止子流程
     */
    public static boolean isNeedWaitAllCompleted(ExecutionEntity processInstance) {
        // Waiting is needed only while all three variables exist, the total is positive, fewer
        // than the total have completed and the pending list is non-empty; the int casts require
        // the counts to be stored as Integer, as both writers in this class do.
        if (processInstance != null) {
            Object totalNumObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TOTALNUM);
            Object completedNumObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_COMPLETEDNUM);
            Object notCompletedKeyListObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST);
            if (completedNumObj == null || totalNumObj == null || notCompletedKeyListObj == null) {
                return false;
            }
            int totalNum = (int) totalNumObj;
            int completedNum = (int) completedNumObj;
            String notCompletedKeyListStr = String.valueOf(notCompletedKeyListObj);
            return totalNum > 0 && completedNum < totalNum && StringUtils.isNotEmpty(notCompletedKeyListStr);
        }
        return false;
    }

    /**
     * 更新实例局部变量（已完成子流程描述变量）
     */
    public static boolean updateCompletedVarAndGetCompletedResult(ExecutionEntity execution, ExecutionEntity processInstance) {
        // Returns true only for the call that removes the last pending key while the completed
        // count reaches the total; with no tracking variables it changes nothing and returns
        // false.
        if (processInstance == null) {
            return false;
        }
        boolean allCallActivityCompleted = false;
        Object totalNumObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TOTALNUM);
        Object completedNumObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_COMPLETEDNUM);
        Object notCompletedKeyListObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST);

        if (completedNumObj == null || totalNumObj == null || notCompletedKeyListObj == null) {
            return allCallActivityCompleted;
        }
        int totalNum = (int) totalNumObj;
        int completedNum = (int) completedNumObj;
        String notCompletedKeyListStr = String.valueOf(notCompletedKeyListObj);
        // The key is rebuilt from the finished execution exactly as tryAbandonAllCallActivity
        // built it, so it matches only if this is the same execution that was aborted.
        String currentKey = String.format("%s_%s", execution.getCurrentFlowElement().getNumber(), execution.getId());

        // Worked case: with total 2 and list "CA1_11,CA2_12", finishing CA1_11 stores completed 1
        // and list "CA2_12" and returns false; finishing CA2_12 then stores completed 2 and an
        // empty list and returns true.
        if (notCompletedKeyListStr.contains(currentKey)) {
            completedNum++;
            String[] notCompletedKeyArray = notCompletedKeyListStr.split(",");
            // 移除当前结束子流程
            List<String> filterResultList = Arrays.stream(notCompletedKeyArray).filter(key -> !currentKey.equals(key)).collect(Collectors.toList());
            notCompletedKeyListStr = String.join(",", filterResultList);
            // 全部完成/未完成列表为空
            if (totalNum == completedNum && StringUtils.isBlank(notCompletedKeyListStr)) {
                allCallActivityCompleted = true;
            }
            processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_COMPLETEDNUM, completedNum);
            processInstance.setVariableLocal(VariableConstants.ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST,
                    notCompletedKeyListStr);
        } else {
            // A key that is not in the list is only logged; the counts and the list are left as
            // they were.
            logger.info(String.format("unidentified completedKey[%s]. processInstanceId[%s]. totalNum[%s]. completedNum[%s], notCompletedKeyListStr[%s]",
                    currentKey, processInstance.getId(), totalNum, completedNum, notCompletedKeyListStr));
        }
        return allCallActivityCompleted;
    }

    /**
     * 所有子流程中止完成后，跳过触发execution的任务并继续流转
     */
    public static void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity processInstance) {
        // The triggering execution is resumed only if its id is stored as a Long and the execution
        // is found, but the tracking variables are removed for any non-null instance.
        if (processInstance == null) {
            return;
        }
        // abandonCallActivity_triggerExecutionId
        Object executionIdObj = processInstance.getVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TRIGGEREXECUTIONID);
        if (executionIdObj instanceof Long) {
            ExecutionEntity destExecution = commandContext.getExecutionEntityManager().findById((Long) executionIdObj);
            if (destExecution != null) {
                TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
                // The task is skipped as the current request user, with the variables saved on the
                // triggering execution by tryAbandonAllCallActivity and with the instance's
                // suspension state.
                Long curUserId = RequestContext.get().getCurrUserId();
                boolean isSuspend = isSuspendProcess(commandContext, destExecution);
                Map<String, Object> variables = destExecution.getVariablesLocal();
                taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
            }
        }
        // 移除对应的abandonCallActivity实例局部变量
        removeAllAbandonCallActivityVars(processInstance);
    }

    /**
     * An instance counts as suspended when its state code equals SUSPENDED or, for a BizFlow
     * process, when it has any running dead letter job.
     */
    private static boolean isSuspendProcess(CommandContext commandContext, ExecutionEntity destExecution) {
        if (destExecution != null) {
            ExecutionEntity processInstance = destExecution.getProcessInstance();
            String suspensionState = processInstance.getSuspensionState();
            // 判断流程实例是否暂停
            boolean isSuspend = ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState);
            // 业务流存在运行中的死信任务时也视为暂停
            if (!isSuspend && ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())) {
                List<DeadLetterJobEntity> deadLetterJobEntities = commandContext.getDeadLetterJobEntityManager()
                        .findRunningJobsByProcessInstanceId(destExecution.getProcessInstanceId());
                if (deadLetterJobEntities != null && !deadLetterJobEntities.isEmpty()) {
                    isSuspend = true;
                }
            }
            return isSuspend;
        }
        return false;
    }

    /**
     * 移除对应的abandonCallActivity实例局部变量
     */
    private static void removeAllAbandonCallActivityVars(ExecutionEntity processInstance) {
        // Removing all four keys ends the wait, so isNeedWaitAllCompleted returns false
        // afterwards.
        if (processInstance != null) {
            processInstance.removeVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TOTALNUM);
            processInstance.removeVariableLocal(VariableConstants.ABANDONCALLACTIVITY_COMPLETEDNUM);
            processInstance.removeVariableLocal(VariableConstants.ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST);
            processInstance.removeVariableLocal(VariableConstants.ABANDONCALLACTIVITY_TRIGGEREXECUTIONID);
        }
    }

    /**
     * 判断子流程执行到终止结束事件是否由父流程终止引起
     */
    public static boolean isSerialExecuteEndEventWhenAbortByParentProcess(FlowNode flowNode, ExecutionEntity execution) {
        // True only when a terminate end event is reached by an execution that has a super
        // execution, an ENDTYPE of abort-by-parent-abort or audit abort, and a process instance
        // that carries the flag set by abandonCallActivityBySuperExecution.
        return flowNode instanceof EndEvent && "EndTerminateEvent".equals(flowNode.getType()) && execution != null && execution.getSuperExecutionId() != null
                && (HistoryConstants.ENDTYPE_ABORTBYPARENTPROCABORT.equals(execution.getVariable(VariableConstants.ENDTYPE))
                        || HistoryConstants.ENDTYPE_AUDITABORT.equals(execution.getVariable(VariableConstants.ENDTYPE)))
                && Boolean.TRUE.equals(execution.getProcessInstance().getVariableLocal(VariableConstants.ABORTBYPARENTPROCESSABORT));
    }
}
