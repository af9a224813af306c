/*
 * Forcibly ends a workflow process instance as a command run inside a command context. execute
 * checks the instance id and, for the abort-all type, hands off to abandonFromRootProcess, which
 * walks up to the root instance and re-enters this command there. For other types it picks a
 * target execution in getDestExecution and refuses if the business object is still running. It
 * then builds the variable map from the cause and type, writes an operation log, and lets call
 * activities abandon first, skipping the current task only when they do not ask to wait. The
 * id-to-text map placed in param by abandonFromRootProcess is read back by correctDynVariables in
 * the nested command, and inside a job thread a missing id or execution is logged and ignored
 * instead of thrown.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.task.GetBillExecutionInBizFlowCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 强制终止流程
 */
public class AbandonProcessCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);
    protected Long proInstanceId;
    private ILocaleString cause;
    private String dynType;// 强制终止类型
    /**
     * Shared with the caller and with nested commands: execute removes isRestartProcess from it
     * and then uses the same map as the process variables, so the caller's map is changed in
     * place.
     */
    private Map<String, Object> param = null;
    /**
     * Set only by the execution-based constructor; when present, getDestExecution starts from it
     * instead of searching the child executions.
     */
    private ExecutionEntity executionEntity;

    /**
     * Key in param under which abandonFromRootProcess stores the map from process instance id to
     * display text.
     */
    public final static String PROCESSINSTIDDYNNAMEMAP = "processInstIdDynNameMap";

    /**
     * No cause and no param, so execute writes only the type into a new variable map.
     */
    public AbandonProcessCmd(Long proInstanceId) {
        this.proInstanceId = proInstanceId;
        this.dynType = VariableConstants.DYNTYPE_FORCEABORT;
    }

    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause,
                             String dynType) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
    }

    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType, Map<String, Object> param) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
    }

    /**
     * The instance id comes from the execution, so the execution must not be null.
     */
    public AbandonProcessCmd(ILocaleString cause, String dynType, Map<String, Object> param, ExecutionEntity execution) {
        this.proInstanceId = execution.getProcessInstanceId();
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
        this.executionEntity = execution;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // In a job thread an empty id is only warned about, so a retried job does not fail; in any
        // other caller it is an argument error.
        if (WfUtils.isEmpty(this.proInstanceId)) {
            if (JobUtil.isInJobThread()) {
                logger.warn((String.format("processInstanceId[%s] is null", this.proInstanceId)));
                return null;
            }
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例不能为空。", "AbandonProcessCmd_1", "bos-wf-engine", new Object[0]));
        }

        // Abort-all terminates through the root instance, so none of the checks below run for this
        // instance itself.
        if (VariableConstants.DYNTYPE_FORCEABORTALL.equals(dynType)) {
            //强制终止业务对象及其当前所有父业务对象所在的流程实例
            abandonFromRootProcess(commandContext);
            return null;
        }

        ExecutionEntity destExecution = getDestExecution(commandContext);

        // A retried job whose process already finished finds no execution and ends quietly; an
        // interactive call gets an error instead.
        if (destExecution == null) {
            //可能由于重复执行，已经执行成功，返回null
            if (JobUtil.isInJobThread()) {
                logger.warn((String.format("processInstanceId[%s] cannot find execution,may be it is finished!", this.proInstanceId)));
                return null;
            } else {
                logger.debug((String.format("processInstanceId[%s] cannot find execution", this.proInstanceId)));
                throw new WFEngineException(ResManager.loadKDString("找不到可终止的执行实例。", "AbandonProcessCmd_2", "bos-wf-engine", new Object[0]));
            }
        }

        boolean isRunning = false;

        // No-code flows are checked for running work by process instance; all other types are
        // checked by business key.
        if (ModelType.NoCodeFlow.name().equals(destExecution.getProcessType())) {
            isRunning = RuntimeUtil.isRunningByProcInst(commandContext, destExecution.getProcessInstanceId());
        } else {
            isRunning = RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey());
        }
        if (isRunning) {
            throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "AbandonProcessCmd_3", "bos-wf-engine", new Object[0]));
        }

        // 取出并移除isRestartProcess参数，不作为流程变量传递
        Object isRestartProcess = param == null ? null : param.remove("isRestartProcess");

        Map<String, Object> variables = param == null ? new HashMap<>() : param;

        // Example: type force-abort with a cause and no restart flag stores a null dynName; any
        // other type stores the cause as JSON. With no cause, dynName is left as the caller set
        // it.
        if (WfUtils.isNotEmpty(cause)) {
            if (VariableConstants.DYNTYPE_FORCEABORT.equals(dynType) && isRestartProcess == null) {
                //[强制终止] 且非重启流程时，将dynName置为空
                variables.put(VariableConstants.DYNTYPENAME, null);
            } else {
                variables.put(VariableConstants.DYNTYPENAME, SerializationUtils.toJsonString(cause));
            }
        }
        variables.put(VariableConstants.DYNTYPE, dynType);
        // Must run after dynType is put, because it may remove both keys or replace dynName.
        correctDynVariables(variables);
        //record log
        saveOperationLog(commandContext, destExecution);
        //abandon callActivities
        boolean isNeedWait = CallActivityUtil.tryAbandonAllCallActivity(commandContext, destExecution, variables, "terminate");
        if (!isNeedWait) {
            skipTaskAndContinue(commandContext, destExecution, variables);
        }
        return null;
    }

    private void correctDynVariables(Map<String, Object> variables) {
        // Key format is "<instance id>_<constant>". When param carries a trigger execution id for
        // this instance, both dynType and dynName are dropped and the map lookup below is skipped.
        String triggerKey = String.format("%s_%s", proInstanceId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID);
        if (variables.get(triggerKey) != null) {
            variables.remove(VariableConstants.DYNTYPE);
            variables.remove(VariableConstants.DYNTYPENAME);
            return;
        }
        //强制终止时按流程实例修正dynName
        if (VariableConstants.DYNTYPE_FORCEABORT.equals(dynType) || VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT.equals(dynType) || VariableConstants.DYNTYPE_BILLEXCEPABORT.equals(dynType)) {
            // Example: abort-all on child instance 5 whose parent is instance 3 yields {5:
            // force-abort text, 3: sub-process terminate text}. The nested command on root 3 then
            // sets dynName to the JSON of the sub-process text.
            if (variables.get(PROCESSINSTIDDYNNAMEMAP) instanceof Map) {
                Map<Long, ILocaleString> procInstIdDynNameMap = (Map<Long, ILocaleString>) variables.get(PROCESSINSTIDDYNNAMEMAP);
                ILocaleString dynName = procInstIdDynNameMap.get(proInstanceId);
                if (WfUtils.isNotEmpty(dynName)) {
                    variables.put(VariableConstants.DYNTYPENAME, SerializationUtils.toJsonString(dynName));
                }
            }
        }
    }

    /**
     * 从根流程实例开始强制终止当前流程实例及其所有父流程实例
     */
    private void abandonFromRootProcess(CommandContext commandContext) {
        //添加传递参数和暂存param对象
        param = param == null ? new HashMap<>() : param;
        //直属流程和父流程节点统计
        Map<Long, ILocaleString> procInstIdDynNameMap = new HashMap<>();
        // With a trigger execution id for this instance, the bottom instance gets no entry in the
        // map.
        String triggerKey = String.format("%s_%s", proInstanceId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID);
        if (param.get(triggerKey) == null) {
            //0、最底层业务流程
            procInstIdDynNameMap.put(proInstanceId, WFMultiLangConstants.getForceAbortText());
        }
        //1、查询直属流程实例
        ExecutionEntity curProcInstance = commandContext.getExecutionEntityManager().findProcessInstanceById(proInstanceId);
        // The instance may already have ended; job threads treat this as done and return.
        if (curProcInstance == null) {
            if (JobUtil.isInJobThread()) {
                logger.warn((String.format("processInstanceId[%s] cannot find execution,may be it is finished!", this.proInstanceId)));
                return;
            }
            throw new WFEngineException(ResManager.loadKDString("找不到可终止的执行实例。", "AbandonProcessCmd_2", "bos-wf-engine", new Object[0]));
        }
        //2、查询父流程对象
        ExecutionEntity superExecution = curProcInstance.getSuperExecution();
        // Follows superExecution links up to the top; every ancestor instance is mapped to the
        // sub-process terminate text.
        while (superExecution != null) {
            procInstIdDynNameMap.put(superExecution.getProcessInstanceId(), WFMultiLangConstants.getSubProcessTerminateText());
            superExecution = superExecution.getSuperExecution();
        }
        // Stored in param so the nested command on the root can read it in correctDynVariables.
        param.put(PROCESSINSTIDDYNNAMEMAP, procInstIdDynNameMap);

        // If there is no root instance, nothing is terminated.
        ExecutionEntity rootProcessInstance = curProcInstance.getRootProcessInstance();
        String businessKey = curProcInstance.getBusinessKey();
        String entityNumber = curProcInstance.getEntityNumber();

        if (rootProcessInstance != null) {
            Long rootProcessInstanceId = rootProcessInstance.getId();
            // For a business-flow root, only the first bill execution whose business key and
            // entity number both match is terminated. If none matches, nothing happens; any other
            // root gets a nested force-abort command that carries the same param.
            if (ModelType.BizFlow.name().equals(rootProcessInstance.getProcessType())) {
                List<ExecutionEntity> billExecutions = new GetBillExecutionInBizFlowCmd(rootProcessInstanceId).execute(commandContext);
                billExecutions.stream()
                        .filter(e -> e.getBusinessKey().equals(businessKey) && e.getEntityNumber().equals(entityNumber))
                        .findFirst().ifPresent(billExecution -> {
                            // The entity number and force-abort text are passed on with the shared
                            // param holding the id-to-text map.
                            new BillBackOrProcessTerminateCmd(billExecution, entityNumber, WFMultiLangConstants.getForceAbortText(), "terminate", param)
                                    .execute(commandContext);
                        });
            } else {
                //单据流程
                new AbandonProcessCmd(rootProcessInstanceId, cause, VariableConstants.DYNTYPE_FORCEABORT, param).execute(commandContext);
            }
        }
    }

    /**
     * Target choice order: a trigger execution id in param, then the execution from the
     * constructor or a search of child executions, then the multi-instance correction, and last
     * the business-flow fallback.
     */
    protected ExecutionEntity getDestExecution(CommandContext commandContext) {

        String triggerKey = String.format("%s_%s", this.proInstanceId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID);
        // Only a Long value is used; any other value falls through to the search.
        if (param != null && param.get(triggerKey) instanceof Long) {
            Long triggerExecutionId = (Long) param.get(triggerKey);
            return commandContext.getExecutionEntityManager().findById(triggerExecutionId);
        }

        List<DeadLetterJobEntity> deadLetterJobs =
                commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(this.proInstanceId);

        List<Long> deadLetterExeIds = new ArrayList<>(deadLetterJobs.size());
        // Only dead-letter jobs of a running type count; their execution ids mark executions that
        // are stuck.
        for (DeadLetterJobEntity dljob : deadLetterJobs) {
            //只收集运行类作业的死信执行实例
            if (RuntimeUtil.isRunningJob(dljob.getJobHandlerType())) {
                deadLetterExeIds.add(dljob.getExecutionId());
            }
        }

        List<ExecutionEntity> executionList =
                commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(this.proInstanceId);

        ExecutionEntity destExecution = this.executionEntity;
        ExecutionEntity firstExecution = null;
        boolean bizFlow = false;
        // No search when an execution was supplied, but the multi-instance correction below still
        // applies to it.
        if (executionList != null && destExecution == null) {
            if (executionList.size() > 0) {
                // Business-flow mode is decided from the first child's process type alone.
                bizFlow = ModelType.BizFlow.name().equalsIgnoreCase(executionList.get(0).getProcessType());
            }
            for (ExecutionEntity executionEntity : executionList) {
                logger.debug(String.format("deadLetterExeIds is [%s],executionEntityId is[%s],processInstanceId is[%s],is equal[%s]",
                        WfUtils.listToString(deadLetterExeIds, ","),
                        executionEntity.getId(), executionEntity.getProcessInstanceId(), executionEntity.getId().equals(executionEntity.getProcessInstanceId())));
                // Skips the process instance execution itself, whose id equals its process
                // instance id.
                if (executionEntity.getId().equals(executionEntity.getProcessInstanceId())) {
                    continue;
                }
                // Remembers the first non-bill execution as the business-flow fallback.
                if (bizFlow && !executionEntity.isBillExecution() && firstExecution == null) {
                    firstExecution = executionEntity;
                }

                //Avoid nested multi executions containing DLE
                if ((destExecution == null || !deadLetterExeIds.contains(destExecution.getId()))
                        && deadLetterExeIds.contains(executionEntity.getId())) {
                    // Replaces an earlier non-dead-letter pick, but never replaces a dead-letter
                    // pick, so the first stuck execution found wins.
                    destExecution = executionEntity;
                    //标记流程处于处死信强制终止
                    destExecution.getProcessInstance().setTransientVariable(VariableConstants.PROCESSABANDON, "processAbandon");
                }

                // An inactive execution waiting on a call activity is not taken as the fallback
                // below, although the dead-letter check above has already considered it.
                if (!executionEntity.isActive() && executionEntity.getCurrentFlowElement() instanceof CallActivity) {
                    logger.debug(String.format("executionEntity.isActive is[%s],Instanceof is[%s]", executionEntity.isActive(), executionEntity.getCurrentFlowElement() instanceof CallActivity));
                    continue;
                }
                logger.debug(String.format("destExecution is[%s],executionEntity.getParent() is[%s], executionEntity.isActive() is[%s]", destExecution, executionEntity.getParent(), executionEntity.isActive()));
                // Fallback when nothing has been picked yet: the first active execution that has a
                // parent.
                if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
                    destExecution = executionEntity;
                }
                logger.info(String.format("destExecution is[%s]...", destExecution));
            }
            logger.info(String.format("executionList.size[%s]", executionList.size()));
        }
        //对多办节点循环内的强制终止，将目标Execution由非根节点修正为根节点
        // 根节点会把所有并行任务一并“杀死”，这与强制终止的逻辑相符
        if (destExecution != null
                && destExecution.getParent() != null
                && destExecution.getParent().isMultiInstanceRoot()
                && destExecution.getCurrentFlowElement() instanceof YunzhijiaTask) {
            // The target moves to the multi-instance root only while the activity's history has no
            // end time; after the activity has ended, the child stays the target.
            HistoricActivityInstanceEntity historicActivityInstanceEntity = commandContext.getHistoricActivityInstanceEntityManager()
                    .findById(destExecution.getCurrentActInstId());
            if (historicActivityInstanceEntity.getEndTime() == null) {
                //多办节点尚未结束
                logger.debug("executionEntity.isMultiInstanceRoot()");
                destExecution = destExecution.getParent();
            }
        }
        logger.debug(String.format("destExecution is[%s],,,", destExecution));
        // In a business flow with no other target, the first non-bill execution is made active and
        // saved so the skip step can act on it.
        if (destExecution == null && bizFlow && firstExecution != null) {
            destExecution = firstExecution;
            destExecution.setActive(true);
            commandContext.getExecutionEntityManager().update(destExecution);
        }
        return destExecution;
    }

    /**
     * The time comes from the engine clock, not the system clock.
     */
    private void saveOperationLog(CommandContext commandContext, ExecutionEntity destExecution) {
        // add log record
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        //创建日期
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        operationLog.setCreateDate(date);

        Long currentTaskId = destExecution.getCurrentTaskId();

        operationLog.setTaskId(destExecution.getCurrentTaskId());
        // Activity name and id are stored only when there is no current task, taking a null or 0
        // task id as none.
        if (currentTaskId == null || currentTaskId.equals(0L)) {
            operationLog.setActivityName(destExecution.getActivityName());
            operationLog.setActivityId(destExecution.getActivityId());
        }
        // 当前流程ID
        operationLog.setProcInstId(this.proInstanceId);
        // Bill-abort is logged as a bill withdrawal; every other type is logged as a termination.
        String type =
                VariableConstants.DYNTYPE_BILLABORT.equals(dynType) ? OperationLogEntityConstants.TYPE_BILLWITHDRAW
                        : OperationLogEntityConstants.TYPE_TERMINAL_F;
        operationLog.setType(type);
        // Long.parseLong throws NumberFormatException when the request's user id is not numeric.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        /* 操作人ID */
        operationLog.setOwnerId(userId);

        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(this.cause);
        operationLog.setTerminalWay(this.calClient());

        //记录操作日志
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);

    }

    /**
     * Any exception while building or sending the log is caught and logged as a warning, so
     * callers never see it.
     */
    public void addWebLog(String entityNumber, String opName, String opDescription) {
        try {
            AppLogInfo info = new AppLogInfo();
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID("a479ec06000000ac");
            info.setBizObjID(entityNumber);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(this.calClient());
            // The batch client and calls traced with job info get a fixed masked value; all others
            // use the login IP.
            String clientIP = "batch".equals(RequestContext.get().getClient()) ? "******" :
                    (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null ? "******" : RequestContext.get().getLoginIP());
            info.setClientIP(clientIP);
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Only mobile and api map to themselves; any other client, including null, counts as web.
     */
    public String calClient() {
        String client = RequestContext.get().getClient();
        if ("mobile".equals(client)) {
            return "mobile";
        } else if ("api".equals(client))

        {
            return "api";
        } else {
            return "web";
        }
    }

    /**
     * The suspended flag passed on decides how the task service skips and continues the target
     * execution.
     */
    protected void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity destExecution,
                                       Map<String, Object> variables) {
        final TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
        Long curUserId = RequestContext.get().getCurrUserId();
        String suspensionState = destExecution.getProcessInstance().getSuspensionState();
        boolean isSuspend = ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState);
        //业务流存在运行中的死信作业时，按挂起处理
        if (!isSuspend && ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())) {
            List<DeadLetterJobEntity> deadLetterJobEntities = commandContext.getDeadLetterJobEntityManager().
                    findRunningJobsByProcessInstanceId(destExecution.getProcessInstanceId());
            if (deadLetterJobEntities != null && !deadLetterJobEntities.isEmpty()) {
                isSuspend = true;
            }
        }
        taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
    }

}
