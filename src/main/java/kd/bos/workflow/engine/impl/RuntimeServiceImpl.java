/*
 * Exposes the workflow engine's runtime operations by building one command object per call and
 * handing it to the inherited commandExecutor. These operations include starting and signalling
 * process instances, reading executions, variables, jobs and parse logs, and bulk work transfer.
 * Most methods are one-line delegations, so their behaviour lives in the command classes, and the
 * executor supplies the CommandContext those commands run in. A few methods first build an
 * EntityQueryBuilder from the inherited processEngineConfiguration, add filters, and pass that
 * builder to a generic find or count command. Three methods run inline anonymous or lambda
 * commands against the CommandContext's execution entity manager. The class declares no fields of
 * its own.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.CheckIsInProcessCmd;
import kd.bos.workflow.engine.impl.cmd.CheckProcessInstanceIsInProcessCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.FindBillEnterProcessTimesCmd;
import kd.bos.workflow.engine.impl.cmd.GetBizApplierInfoByProInsIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetBusinessKeyByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetCurrentNodesByProcInstIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetExecutionVariableInstancesCmd;
import kd.bos.workflow.engine.impl.cmd.GetInProcessDataEntityCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantByInstanceFirstCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyAndEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdFromBillRelationCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcInstPropertiesByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessInstanceIdsWithSubProcTagCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessManualHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetSSCOrAutoOrNotifyTaskCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetSuspendedExecutionsCmd;
import kd.bos.workflow.engine.impl.cmd.GetUserIdsByCalculateCmd;
import kd.bos.workflow.engine.impl.cmd.GetVariablesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.HasTrueConditionCmd;
import kd.bos.workflow.engine.impl.cmd.IsRetryingCmd;
import kd.bos.workflow.engine.impl.cmd.IsRunningCmd;
import kd.bos.workflow.engine.impl.cmd.SaveOrUpdateDynResourceCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.UpdateBpmnModelPropertysCmd;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AbandonRootProcessInstance;
import kd.bos.workflow.engine.impl.cmd.execution.BatchSubmitBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.CompleteCallActivityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBillCirculateRelationsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusByNameCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetExecutionsByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetInProcessPkCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceSuspensionStateCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsAllProcInstAllowSuspendCmd;
import kd.bos.workflow.engine.impl.cmd.execution.QueryBizJobsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveOnlyInBizFlowPkCmd;
import kd.bos.workflow.engine.impl.cmd.execution.TryCloseBizFlowCmd;
import kd.bos.workflow.engine.impl.cmd.execution.TryMountTargetBySrcBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.UpdateForBatchAutoImportCmd;
import kd.bos.workflow.engine.impl.cmd.job.GetEndRunningJobCacheCmd;
import kd.bos.workflow.engine.impl.cmd.job.GetEventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.cmd.job.ScheduleHandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetEnabledProcessesCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.ExistProcDefByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetModelIdByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetProInstNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetParticipativeProcDefListDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetParticipativeProcDefListDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetTaskInTransitsListDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.GetTaskInTransitsListDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.RenovateWorkTransferRelatedDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferProcessModelAndDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferWorkflowExecutionsCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.TransferWorkflowRolesCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.worktransfer.WorksBatchTransferCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.SetProcessInstanceVariableCmd;
import kd.bos.workflow.engine.impl.cmd.startup.FindFinalLatestProcessDefinitionByEntityTypeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.startup.SignalEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessByEventCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessByProcNumberCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinksByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeForProcessStartCmd;
import kd.bos.workflow.engine.impl.cmd.task.InvokeBusinessOperationCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.testing.GetBeValidatedModelsCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ValidateBpmnNodeCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.TimerStartEventJobHandler;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogByBusinessKey;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogEntitiesByProcessCmd;
import kd.bos.workflow.engine.impl.log.cmd.FindAddressParseLogEntitiesCmd;
import kd.bos.workflow.engine.impl.log.cmd.FindParseLogById;
import kd.bos.workflow.engine.impl.log.cmd.GetParseLogListCmd;
import kd.bos.workflow.engine.impl.log.cmd.GetParsrLogCountCmd;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * The configuration given to the constructor goes to ServiceImpl, which supplies the
 * commandExecutor and processEngineConfiguration used throughout. Each call builds its own
 * command, so two calls to this service run as two separate executions, not as one.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    /**
     * Only forwards the configuration to ServiceImpl; there is nothing else here to initialise.
     */
    public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
        super(processEngineConfigurationImpl);
    }

    /**
     * StartProcessInstanceCmd takes positional arguments in the order definition key, definition
     * id, business key, variables. Every start overload fills the slots it does not use with null.
     * Here only the key is set, so the command gets no business key and no variables.
     */
    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, null, null));
    }

    /**
     * Same command as the key-only start, with the business key in the third slot and the
     * variables slot left null.
     */
    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, businessKey, null));
    }

    /**
     * Key plus variables, with the business key left null. Example: startProcessInstanceByKey("k",
     * vars) builds StartProcessInstanceCmd("k", null, null, vars).
     */
    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, null, variables));
    }

    /**
     * Fills the key, business key and variables slots; only the definition id slot stays null.
     */
    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey,
            Map<String, Object> variables) {
        return commandExecutor
                .execute(new StartProcessInstanceCmd(processDefinitionKey, null, businessKey, variables));
    }

    /**
     * Carries no override annotation and takes only the key. It builds exactly the same command as
     * the one-argument startProcessInstanceByKey.
     */
    public ProcessInstance startProcessInstanceByKeyAndTenantId(String processDefinitionKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionKey, null, null, null));
    }

    /**
     * The id-based starts put the definition id in the second slot and leave the key slot null,
     * mirroring the key-based overloads above. Example: startProcessInstanceById(7L) builds
     * StartProcessInstanceCmd(null, 7L, null, null).
     */
    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, null, null));
    }

    /**
     * Definition id plus business key; the variables slot stays null.
     */
    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, null));
    }

    /**
     * Definition id plus variables; the business key slot stays null.
     */
    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, null, variables));
    }

    /**
     * Definition id, business key and variables all set; only the key slot is null.
     */
    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey,
            Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionId, businessKey, variables));
    }

    /**
     * Wraps TimerStartEventJobHandler.startProcess in an anonymous command so that it receives the
     * executor's CommandContext. It cannot be called directly here, because that context exists
     * only while a command runs.
     */
    @Override
    public void startProcessInstance(final ProcessDefinitionEntity processDefinitionEntity, final String activityId) {
        commandExecutor.execute(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {
                // The definition entity and activityId are passed through unchanged. The Void
                // command returns null because the caller gets nothing back.
                new TimerStartEventJobHandler().startProcess(commandContext, processDefinitionEntity, activityId);
                return null;
            }
        });
    }

    /**
     * Returns a builder bound to the engine configuration without running it. No command or
     * CommandContext is involved until the caller executes it. createProcessInstanceQuery returns
     * a builder made the same way.
     */
    @Override
    public EntityQueryBuilder<ExecutionEntity> createExecutionQuery() {
        return processEngineConfiguration.getExecutionEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    /**
     * Instance id, variable name and value go straight to SetProcessInstanceVariableCmd; each call
     * writes one variable in its own command.
     */
    @Override
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
        commandExecutor.execute(new SetProcessInstanceVariableCmd(procInstId, variableName, value));
    }

    /**
     * Passes null and false as the command's second and third arguments, fixed for this lookup;
     * the returned map is whatever GetExecutionVariableInstancesCmd builds for this execution id.
     */
    @Override
    public Map<String, VariableInstance> getVariableInstances(Long executionId) {
        return commandExecutor.execute(new GetExecutionVariableInstancesCmd(executionId, null, false));
    }

    /**
     * Loads one row by id from the wf_execution entity through the generic GetSingleEntityCmd. No
     * scope filter is added, so any wf_execution row with this id is returned.
     */
    @Override
    public ExecutionEntity getProcessInstance(Long id) {
        return commandExecutor.execute(new GetSingleEntityCmd<>(id, "wf_execution"));
    }

    @Override
    public List<ExecutionEntity> findExecutionListByIds(List<Long> ids) {
        // Runs as a lambda command so the query goes through the CommandContext's execution entity
        // manager rather than a detached builder.
        return commandExecutor.execute((commandContext) -> {
            // A single "id in ids" QFilter is turned into the array form that findByQueryFilters
            // takes.
            QFilter[] qFilters = new QFilter("id", "in", ids).toArray();
            return commandContext.getExecutionEntityManager().findByQueryFilters(qFilters);
        });

    }

    /**
     * Built exactly like createExecutionQuery. Unlike getProcessInstanceCount, no scope filter is
     * added here, so any restriction is left to the caller.
     */
    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        return processEngineConfiguration.getExecutionEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    /**
     * Suspension and activation are separate commands keyed only by the process instance id.
     */
    @Override
    public void suspendProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));

    }

    /**
     * Counterpart of suspendProcessInstanceById, taking the same single id.
     */
    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));
    }

    /**
     * SignalEventReceivedCmd is used in two shapes: (name, executionId, variables) and (name,
     * async flag, variables, version). This overload uses the three-argument shape with neither an
     * execution id nor variables.
     */
    @Override
    public void signalEventReceived(String signalName) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, null, null));
    }

    /**
     * Uses the four-argument shape with the async flag set to true. The versioned synchronous
     * overload below passes false with the same other arguments.
     */
    @Override
    public void signalEventReceivedAsync(String signalName, String version,
            Map<String, Object> processVariables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, true, processVariables, version));
    }

    /**
     * Three-argument shape with variables but no execution id.
     */
    @Override
    public void signalEventReceived(String signalName, Map<String, Object> processVariables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, null, processVariables));
    }

    /**
     * Same as signalEventReceivedAsync except that the flag is false.
     */
    @Override
    public void signalEventReceived(String signalName, String version, Map<String, Object> processVariables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, false, processVariables, version));
    }

    /**
     * Supplies the execution id that the other three-argument overloads leave null, without
     * variables.
     */
    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, executionId, null));
    }

    /**
     * Three-argument shape with both the execution id and variables filled in.
     */
    @Override
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> processVariables) {
        commandExecutor.execute(new SignalEventReceivedCmd(signalName, executionId, processVariables));
    }

    /**
     * Both subscription-id forms pass false as the last argument; only waitEventReceivedAsync
     * passes true.
     */
    @Override
    public void waitActionsEventReceived(Long subscriptionId, Map<String, Object> payload) {
        commandExecutor.execute(new WaitActionsEventReceivedCmd(subscriptionId, payload, false));
    }

    /**
     * Same subscription id and payload shape as waitActionsEventReceived, but runs
     * WaitEventReceivedCmd.
     */
    @Override
    public void waitEventReceived(Long subscriptionId, Map<String, Object> payload) {
        commandExecutor.execute(new WaitEventReceivedCmd(subscriptionId, payload, false));
    }

    /**
     * Identifies the wait by event number and execution id instead of a subscription id. It uses a
     * different WaitEventReceivedCmd constructor and sets the final flag to true.
     */
    @Override
    public void waitEventReceivedAsync(String eventNumber, Long executionId, Map<String, Object> payload) {
        commandExecutor.execute(new WaitEventReceivedCmd(eventNumber, executionId, payload, true));
    }

    /**
     * Counts wf_execution rows using a builder from the no-argument createQueryBuilder. The
     * caller's filters are added first, then scope = "1" is appended, so only rows meeting both
     * are counted. Example: a single filter processtype = X gives the count of rows where
     * processtype is X and scope is "1".
     */
    @Override
    public long getProcessInstanceCount(QFilter[] filters) {
        EntityQueryBuilder<ExecutionEntity> builder =
                processEngineConfiguration.getExecutionEntityManager().createQueryBuilder();
        builder.addFilters(filters);
        // This fixed condition is always applied, whatever the caller passes, so the count can
        // never include rows whose scope differs from "1".
        builder.addFilter("scope", "=", "1");
        return commandExecutor.execute(new CountEntityCmd("wf_execution", builder, false));
    }

    /**
     * Chooses a path from procNumber. When WfUtils.isNotEmpty accepts it, the process is triggered
     * by number and operation is not used. Otherwise TryTriggerProcessCmd works from objs and
     * operation, and its job list is returned. Example: procNumber "P1" runs the by-number command
     * and returns an empty list.
     */
    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operation, String procNumber,
            Map<String, Object> variables) {
        if (WfUtils.isNotEmpty(procNumber)) {
            commandExecutor.execute(new TryTriggerProcessByProcNumberCmd(procNumber, objs, variables));
            // A new empty list is returned whatever the by-number command did, so callers get no
            // job entities back on this path.
            return new ArrayList<>();
        }
        return commandExecutor.execute(new TryTriggerProcessCmd(objs, operation, variables));
    }

    /**
     * The argument order differs between the method and the command: entityNumber comes first
     * here, but TryTriggerProcessByEventCmd takes billIds first.
     */
    @Override
    public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber,
            Map<String, Object> variables) {
        return commandExecutor.execute(new TryTriggerProcessByEventCmd(billIds, entityNumber, eventNumber, variables));
    }

    /**
     * The business key and curJobId are forwarded together; the status comes back as a
     * ProcessStatusEnum from GetProcessStatusCmd.
     */
    @Override
    public ProcessStatusEnum getProcessStatusByBill(String businessKey, Long curJobId) {
        return commandExecutor.execute(new GetProcessStatusCmd(businessKey, curJobId));
    }

    /**
     * Resolves an instance id from the business key alone. The next lookups narrow it by entity
     * number or go through a bill-relation command instead.
     */
    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        return commandExecutor.execute(new GetProcInstIdByBusinessKeyCMD(businessKey));
    }

    /**
     * Reverse of getProcInstIdByBusKey: goes from an instance id back to its business key.
     */
    @Override
    public String getBusinessKeyByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new GetBusinessKeyByProcessInstanceIdCmd(processInstanceId));
    }

    /**
     * Same kind of lookup as getProcInstIdByBusKey, with the entity number also passed to the
     * command.
     */
    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return commandExecutor
                .execute(new GetProcInstIdByBusinessKeyAndEntityNumberCmd(businessKey, entityNumber));
    }

    /**
     * Uses GetProcInstIdFromBillRelationCmd rather than the direct business-key command, even
     * though the input is the same business key.
     */
    @Override
    public Long getProcInstIdFromBillRelation(String businessKey) {
        return commandExecutor.execute(new GetProcInstIdFromBillRelationCmd(businessKey));
    }

    /**
     * Takes no arguments; the navigation list comes entirely from GetProInstNavigationDataCmd.
     */
    @Override
    public List<Map<String, Object>> getProInstNavigationData() {
        return commandExecutor.execute(new GetProInstNavigationDataCmd());
    }

    /**
     * Maps a process definition id to a model id through a monitoring command.
     */
    @Override
    public Long getModelIdByProcDefId(Long procDefId) {
        return commandExecutor.execute(new GetModelIdByProcDefIdCmd(procDefId));
    }

    /**
     * Returns the list GetExecutionsByProcessInstanceCmd collects for this instance id.
     */
    @Override
    public List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long id) {
        return commandExecutor.execute(new GetExecutionsByProcessInstanceCmd(id));
    }

    /**
     * All runtime-data deletion for the instance runs inside one command keyed by the process
     * instance id.
     */
    @Override
    public void deleteAllByProcessInstanceId(Long processInstanceId) {
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId));
    }

    /**
     * Builds the query before the command runs: a dynamic-resource builder filtered by
     * processInstanceId equality. FindEntityCmd then runs it against the runtime
     * wf_dynamicresource entity.
     */
    @Override
    public List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<DynamicResourceEntity> eb =
                processEngineConfiguration.getDynamicResourceEntityManager().createQueryBuilder();
        eb.addFilter("processInstanceId", processInstanceId);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_dynamicresource"));
    }

    /**
     * Returns node ids as a Set; getProcessManualHangUpNodeIds returns a String-to-String map for
     * the same instance id from a separate command.
     */
    @Override
    public Set<String> getProcessHangUpNodeIds(Long procInstId) {
        return commandExecutor.execute(new GetProcessHangUpNodeIdsCmd(procInstId));
    }

    /**
     * Separate command from getProcessHangUpNodeIds, with a map result instead of a set.
     */
    @Override
    public Map<String, String> getProcessManualHangUpNodeIds(Long procInstId) {
        return commandExecutor.execute(new GetProcessManualHangUpNodeIdsCmd(procInstId));
    }

    /**
     * Reads identity links for one task id through its own command.
     */
    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        return commandExecutor.execute(new GetIdentityLinksByTaskIdCmd(taskId));
    }

    @Override
    public void deleteIdentityLinkByProcessInstanceId(Long processInstanceId) {

    }

    /**
     * filters, parameter and checkCache go unchanged to GetVariablesByFiltersCmd, so whether a
     * cache is consulted is decided per call by the caller.
     */
    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object parameter,
            boolean checkCache) {
        return commandExecutor.execute(new GetVariablesByFiltersCmd(filters, parameter, checkCache));
    }

    /**
     * Historic counterpart of getDynamicResourceByProcessInstanceId. It uses the same equality
     * filter, but with the historic entity manager's builder and the wf_hidynamicresource entity.
     */
    @Override
    public List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<HistoricDynamicResourceEntity> eb =
                processEngineConfiguration.getHistoricDynamicResourceEntityManager().createQueryBuilder();
        eb.addFilter("processInstanceId", processInstanceId);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_hidynamicresource"));
    }

    /**
     * Passes an empty filter array, so no condition is placed on the wf_deadletterjob rows being
     * counted.
     */
    @Override
    public long getDeadLetterJobCount() {
        return commandExecutor
                .execute(new CountEntityCmd("wf_deadletterjob", new QFilter[] {}));
    }

    /**
     * Single-row load by id from wf_deadletterjob, using the same generic command as
     * getProcessInstance.
     */
    @Override
    public DeadLetterJobEntity getDeadLetterJob(Long id) {
        return commandExecutor.execute(new GetSingleEntityCmd<>(id, "wf_deadletterjob"));
    }

    /**
     * Checks by business key; inProcessByProcessInstanceId answers the same kind of question from
     * an instance id with its own command.
     */
    @Override
    public boolean inProcess(String businessKey) {
        return commandExecutor.execute(new CheckIsInProcessCmd(businessKey));
    }

    /**
     * Instance-id variant of inProcess.
     */
    @Override
    public boolean inProcessByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new CheckProcessInstanceIsInProcessCmd(processInstanceId));
    }

    /**
     * The input array is handed to GetInProcessDataEntityCmd, and the array the command returns is
     * passed back.
     */
    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        return commandExecutor.execute(new GetInProcessDataEntityCmd(dataEntities));
    }

    /**
     * This one-argument overload fixes appId to a constant string. Apart from that it runs the
     * same DeleteFailedJobsCmd as the two-argument form.
     */
    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds, "a479ec06000000ac"));
    }

    /**
     * The caller supplies the appId that the one-argument overload fixes.
     */
    @Override
    public void deleteFailedJobs(List<Long> jobIds, String appId) {
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds, appId));
    }

    /**
     * Reports through a HandleFailedJobResult for the given job ids; scheduleHandleFailedJobs runs
     * a separate command that takes no ids.
     */
    @Override
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        return commandExecutor.execute(new HandleFailedJobsCmd(jobIds));
    }

    /**
     * All six arguments are forwarded in order. getTaskMonitoringDataCount takes the same
     * filterSql, params and isAuditFlow, without the start, limit and orderBy arguments.
     */
    @Override
    public DynamicObjectCollection getTaskMonitoringData(int start, int limit, String filterSql, List<Object> params,
            String orderBy, boolean isAuditFlow) {
        return commandExecutor
                .execute(new GetTaskMonitoringDataCmd(start, limit, filterSql, params, orderBy, isAuditFlow));
    }

    /**
     * Count companion of getTaskMonitoringData, sharing its filter arguments.
     */
    @Override
    public long getTaskMonitoringDataCount(String filterSql, List<Object> params, boolean isAuditFlow) {
        return commandExecutor.execute(new GetTaskMonitoringDataCountCmd(filterSql, params, isAuditFlow));
    }

    /**
     * isRetrying and isRunning take the same three identifiers and pass them in the same order,
     * each to its own command.
     */
    @Override
    public boolean isRetrying(String businessykey, Long taskId, Long executionId) {
        return commandExecutor.execute(new IsRetryingCmd(businessykey, taskId, executionId));
    }

    /**
     * Same argument shape as isRetrying, but runs IsRunningCmd.
     */
    @Override
    public boolean isRunning(String businessykey, Long taskId, Long executionId) {
        return commandExecutor.execute(new IsRunningCmd(businessykey, taskId, executionId));
    }

    /**
     * Chooses a form by proinstIds. Any non-null list, even an empty one, takes the batch form
     * with userId and ignores proinstId and resource. Only a null list takes the single-instance
     * form. Example: (5L, res, null, "u") saves res for instance 5, while (5L, res, [1, 2], "u")
     * ignores 5 and res.
     */
    @Override
    public String saveOrUpdateDynResource(Long proinstId, DynamicResourceEntity resource, List<Long> proinstIds,
            String userId) {
        // The check is for null only, not for emptiness, so an empty list still goes to the batch
        // command.
        if (null != proinstIds) {
            return commandExecutor.execute(new SaveOrUpdateDynResourceCmd(proinstIds, userId));
        }
        return commandExecutor.execute(new SaveOrUpdateDynResourceCmd(proinstId, resource));
    }

    /**
     * Passes the execution ids to GetSuspendedExecutionsCmd and returns the executions it selects.
     */
    @Override
    public List<ExecutionEntity> getSuspendedExecutions(List<Long> executionIds) {
        return commandExecutor.execute(new GetSuspendedExecutionsCmd(executionIds));
    }

    /**
     * The state is read for the pair of instance id and activityId, and returned as the command's
     * String.
     */
    @Override
    public String getSuspensionState(Long procInstId, String activityId) {
        return commandExecutor.execute(new GetProcessInstanceSuspensionStateCmd(procInstId, activityId));
    }

    /**
     * Returns an int count for the given execution ids.
     */
    @Override
    public int getSSCOrAutoOrNotifyTaskCount(List<Long> executionIds) {
        return commandExecutor.execute(new GetSSCOrAutoOrNotifyTaskCountCmd(executionIds));
    }

    /**
     * Takes no arguments; the job selection happens inside ScheduleHandleFailedJobsCmd.
     */
    @Override
    public void scheduleHandleFailedJobs() {
        commandExecutor.execute(new ScheduleHandleFailedJobsCmd());
    }

    /**
     * Returns the applier information map that the command builds for the instance.
     */
    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(new GetBizApplierInfoByProInsIdCmd(processInstanceId));
    }

    /**
     * Without a name this runs GetBizProcessStatusCmd; the overload with a name runs
     * GetBizProcessStatusByNameCmd. Both return statuses grouped under String keys.
     */
    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        return commandExecutor.execute(new GetBizProcessStatusCmd(businessKeys));
    }

    /**
     * Same result shape as the one-argument form, with name forwarded to a different command.
     */
    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys, String name) {
        return commandExecutor.execute(new GetBizProcessStatusByNameCmd(businessKeys, name));
    }

    /**
     * variable here is a String-to-String map, unlike the Object-valued variable maps used
     * elsewhere in this class.
     */
    @Override
    public OperationResult invokeBusinessOperation(Long taskId, String operation, Map<String, String> variable) {
        return commandExecutor.execute(new InvokeBusinessOperationCmd(taskId, operation, variable));
    }

    /**
     * All seven arguments are forwarded in declaration order. taskId and businessKey are Strings,
     * while the definition and instance ids are Longs.
     */
    @Override
    public List<Long> getParticipantByInstanceFirst(String taskId, String selectTaskNum,
            String businessKey, String formNum, Long processDefinitionId, Long processInstanceId,
            String dataEntity) {
        return commandExecutor.execute(new GetParticipantByInstanceFirstCmd(taskId, selectTaskNum,
                businessKey, formNum, processDefinitionId, processInstanceId, dataEntity));
    }

    /**
     * Participant models are forwarded with the business key and VariableScope to
     * GetUserIdsByCalculateCmd.
     */
    @Override
    public List<Long> getUserIdsByCalculate(String businessKey, VariableScope variableScope,
            List<ParticipantModelEntityImpl> participants) {
        return commandExecutor.execute(new GetUserIdsByCalculateCmd(businessKey, variableScope, participants));
    }

    /**
     * userTask, variables, model, bpmnModel and taskInfo pass unchanged to the command, in the
     * same order.
     */
    @Override
    public List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask userTask,
            Map<String, Object> variables, DynamicObject model, BpmnModel bpmnModel,
            TaskInfo taskInfo) {
        return commandExecutor.execute(new GetNextUseableUserTaskNodeForProcessStartCmd(userTask, variables, model,
                bpmnModel, taskInfo));
    }

    /**
     * Forwards model, businessKey, operation and entityNumber in that order to the startup
     * command.
     */
    @Override
    public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject model, String businessKey,
            String operation, String entityNumber) {
        return commandExecutor.execute(
                new FindFinalLatestProcessDefinitionByEntityTypeCmd(model, businessKey, operation, entityNumber));
    }

    /**
     * Property map lookup by business key.
     */
    @Override
    public Map<String, Object> getProcInstPropertiesByBusKey(String businessKey) {
        return commandExecutor.execute(new GetProcInstPropertiesByBusinessKeyCmd(businessKey));
    }

    /**
     * Returns the String list the command reads for the entity number.
     */
    @Override
    public List<String> getEndRunningJobCache(String entityNumber) {
        return commandExecutor.execute(new GetEndRunningJobCacheCmd(entityNumber));
    }

    /**
     * Runs the condition check inside a command so that it has the executor's CommandContext while
     * evaluating against the given VariableScope.
     */
    @Override
    public boolean hasTrueCondition(String expression, VariableScope variableScope) {
        return commandExecutor.execute(new HasTrueConditionCmd(expression, variableScope));
    }

    /**
     * validate takes a taskId on top of the instance and execution ids that getBeValidatedModels
     * uses.
     */
    @Override
    public void validate(Long procInstId, Long executionId, Long taskId) {
        commandExecutor.execute(new ValidateBpmnNodeCmd(procInstId, executionId, taskId));
    }

    /**
     * Uses the same instance and execution id pair as validate, without the task id.
     */
    @Override
    public List<ValidateModel> getBeValidatedModels(Long procInstId, Long executionId) {
        return commandExecutor.execute(new GetBeValidatedModelsCmd(procInstId, executionId));
    }

    /**
     * Returns one boolean for the whole list of execution ids.
     */
    @Override
    public boolean isAllProcInstAllowSuspend(List<Long> executionIds) {
        return commandExecutor.execute(new IsAllProcInstAllowSuspendCmd(executionIds));
    }

    /**
     * Like the dynamic-resource lookups, the builder is filled before the command runs. Here the
     * caller's filters are added as given against wf_durationdetail.
     */
    @Override
    public List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters) {
        EntityQueryBuilder<DurationDetailEntity> eb =
                processEngineConfiguration.getDurationDetailEntityManager().createQueryBuilder();
        eb.addFilters(filters);
        return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_durationdetail"));
    }

    /**
     * start, end and userAmount are forwarded unchanged to UpdateForBatchAutoImportCmd.
     */
    @Override
    public void updateForBatchAutoImport(Date start, Date end, int userAmount) {
        commandExecutor.execute(new UpdateForBatchAutoImportCmd(start, end, userAmount));
    }

    /**
     * amount and procdefid go to BatchSubmitBillCmd; procdefid is a String here, not a Long.
     */
    @Override
    public void batchSubmitBill(int amount, String procdefid) {
        commandExecutor.execute(new BatchSubmitBillCmd(amount, procdefid));
    }

    /**
     * Takes both the instance id and the business key, and returns the command's BillRelation
     * list.
     */
    @Override
    public List<BillRelation> getBillCirculateRelations(Long procInstId, String businessKey) {
        return commandExecutor.execute(new GetBillCirculateRelationsCmd(procInstId, businessKey));
    }

    /**
     * getInProcessEntitys and removeOnlyBizFlowEntitys have the same signature shape but run
     * different commands, GetInProcessPkCmd and RemoveOnlyInBizFlowPkCmd.
     */
    @Override
    public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> notInCacheEntitys) {
        return commandExecutor.execute(new GetInProcessPkCmd(notInCacheEntitys));
    }

    /**
     * Returns the collection RemoveOnlyInBizFlowPkCmd produces from the given map.
     */
    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> inCacheEntitys) {
        return commandExecutor.execute(new RemoveOnlyInBizFlowPkCmd(inCacheEntitys));
    }

    /**
     * The list and count variants share qFilters; the count omits start, limit and orderBy.
     */
    @Override
    public DynamicObjectCollection getParticipativeProcDefListData(int start, int limit,
            List<QFilter> qFilters, String orderBy) {
        return commandExecutor
                .execute(new GetParticipativeProcDefListDataCmd(start, limit, qFilters, orderBy));
    }

    /**
     * Count companion of getParticipativeProcDefListData.
     */
    @Override
    public int getParticipativeProcDefListDataCount(List<QFilter> qFilters) {
        return commandExecutor.execute(new GetParticipativeProcDefListDataCountCmd(qFilters));
    }

    /**
     * Same list-and-count pairing as the task monitoring methods, with filterSql and params shared
     * with getTaskInTransitsListDataCount.
     */
    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql,
            List<Object> params, String orderBy) {
        return commandExecutor
                .execute(new GetTaskInTransitsListDataCmd(start, limit, filterSql, params, orderBy));
    }

    /**
     * Count companion of getTaskInTransitsListData.
     */
    @Override
    public int getTaskInTransitsListDataCount(String filterSql, List<Object> params) {
        return commandExecutor.execute(new GetTaskInTransitsListDataCountCmd(filterSql, params));
    }

    /**
     * Runs AdminTransferTaskCmd. taskIds and receiverIds arrive as single Strings, and subscribe
     * and worksBatchTransfer are forwarded as boxed Booleans.
     */
    @Override
    public Map<String, String> batchTransferTasks(String taskIds, String transferId, String receiverIds,
            ILocaleString suggestion, Boolean subscribe, Boolean worksBatchTransfer) {
        return commandExecutor.execute(new AdminTransferTaskCmd(taskIds, transferId, receiverIds, suggestion,
                subscribe, worksBatchTransfer));
    }

    /**
     * The String-keyed batch transfers share one shape: ids in a String, a transferId and
     * receiverIds, returning a String-to-String map from their command.
     */
    @Override
    public Map<String, String> batchTransferProcessDefinitions(String participantModelIds, String transferId,
            String receiverIds) {
        return commandExecutor
                .execute(new TransferProcessModelAndDefinitionCmd(participantModelIds, transferId,
                        receiverIds));
    }

    /**
     * Three-argument TransferWorkflowRolesCmd constructor, without role entry ids.
     */
    @Override
    public Map<String, String> batchTransferWorkflowRoles(String roleIds, String transferId,
            String receiverIds) {
        return commandExecutor
                .execute(new TransferWorkflowRolesCmd(roleIds, transferId, receiverIds));
    }

    /**
     * Uses the four-argument TransferWorkflowRolesCmd constructor, with roleEntryIds between
     * roleIds and transferId.
     */
    @Override
    public Map<String, String> batchTransferWorkflowRoles(String roleIds, String roleEntryIds, String transferId,
            String receiverIds) {
        return commandExecutor
                .execute(new TransferWorkflowRolesCmd(roleIds, roleEntryIds, transferId, receiverIds));
    }

    /**
     * Same shape as the other batch transfers, applied to execution ids.
     */
    @Override
    public Map<String, String> batchTransferWorkflowExecutions(String executionIds, String transferId,
            String receiverIds) {
        return commandExecutor
                .execute(new TransferWorkflowExecutionsCmd(executionIds, transferId, receiverIds));
    }

    /**
     * Unlike the other batch transfers, this takes a Long transferId and no id list.
     */
    @Override
    public Map<String, String> worksBatchTransfer(Long transferId, String receiverIds) {
        return commandExecutor.execute(new WorksBatchTransferCmd(transferId, receiverIds));
    }

    /**
     * Takes no arguments and returns the command's String result.
     */
    @Override
    public String renovateWorkTransferRelatedData() {
        return commandExecutor.execute(new RenovateWorkTransferRelatedDataCmd());
    }

    /**
     * Returns a boxed Boolean straight from the command.
     */
    @Override
    public Boolean existProcDefByEntityNumber(String entityNumber) {
        return commandExecutor.execute(new ExistProcDefByEntityNumberCmd(entityNumber));
    }

    /**
     * The String list is handed to TryCloseBizFlowCmd, and nothing is returned.
     */
    @Override
    public void tryCloseBizFlow(List<String> bos) {
        commandExecutor.execute(new TryCloseBizFlowCmd(bos));
    }

    /**
     * The map of business-object lists is passed as is to TryMountTargetBySrcBillCmd.
     */
    @Override
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
        commandExecutor.execute(new TryMountTargetBySrcBillCmd(targets));
    }

    /**
     * getInBizJobPks runs QueryBizJobsCmd with the routeKey and the candidate pks, and returns its
     * String list.
     */
    @Override
    public List<String> getInBizJobPks(String routeKey, List<String> pks) {
        return commandExecutor.execute(new QueryBizJobsCmd(routeKey, pks));
    }

    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
        return commandExecutor.execute(new GetEnabledProcessesCmd(dataEntity, operation));
    }

    /**
     * Triggers through GetEventTriggerCmd with the event number and JSON payload, and returns the
     * EvtJobEntity the command produces.
     */
    @Override
    public EvtJobEntity triggerCustomEvent(String evtNumber, String json) {
        return commandExecutor.execute(new GetEventTriggerCmd(evtNumber, json));
    }

    /**
     * Counts through an anonymous command that calls the execution entity manager's own
     * getProcessInstanceCount with processtype = processType. Unlike
     * getProcessInstanceCount(QFilter[]), no builder or scope filter is added here.
     */
    @Override
    public long getProcessInstanceCountByType(String processType) {
        return commandExecutor.execute(new Command<Long>() {

            @Override
            public Long execute(CommandContext commandContext) {
                return commandContext.getExecutionEntityManager()
                        .getProcessInstanceCount(new QFilter("processtype", "=", processType));
            }
        });
    }

    /**
     * The argument order flips: entityNumber comes first in the method but second in
     * FindAddressParseLogEntitiesCmd. findAddressParseLogByBusinessKey flips the same way.
     */
    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber, String billnoOrBusinessKey) {
        return commandExecutor.execute(new FindAddressParseLogEntitiesCmd(billnoOrBusinessKey, entityNumber));
    }

    /**
     * Single parse log by id through FindParseLogById.
     */
    @Override
    public RuntimeParseLogEntity findParseLogById(Long id) {
        return commandExecutor.execute(new FindParseLogById(id));
    }

    /**
     * This overload, by process instance id, uses its own command rather than the entity-number
     * form.
     */
    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(Long processInstanceId) {
        return commandExecutor.execute(new FindAddressParseLogEntitiesByProcessCmd(processInstanceId));
    }

    /**
     * businessKey is passed before entityNumber to FindAddressParseLogByBusinessKey, the reverse
     * of the method's order.
     */
    @Override
    public List<RuntimeParseLogEntity> findAddressParseLogByBusinessKey(String entityNumber, String businessKey) {
        return commandExecutor.execute(new FindAddressParseLogByBusinessKey(businessKey, entityNumber));
    }

    /**
     * Takes a business key, not an instance id, and passes it to AbandonRootProcessInstance.
     */
    @Override
    public void abandonRootProcessInstance(String businessKey) {
        commandExecutor.execute(new AbandonRootProcessInstance(businessKey));
    }

    /**
     * Returns the command's Long result for the business key.
     */
    @Override
    public Long findBillEnterProcessTimes(String businessKey) {
        return commandExecutor.execute(new FindBillEnterProcessTimesCmd(businessKey));
    }

    /**
     * The list and count of parse logs share filters; the count runs through GetParsrLogCountCmd.
     */
    @Override
    public List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int start, int limit,
            QFilter[] filters, String orderBy) {
        return commandExecutor.execute(new GetParseLogListCmd(start, limit, filters, orderBy));
    }

    /**
     * Count companion of getParseLogListDataByEntityNumANdBillNo, taking only the filters.
     */
    @Override
    public int getParseLogCountByEntityNumANdBillNo(QFilter[] filters) {
        return commandExecutor.execute(new GetParsrLogCountCmd(filters));
    }

    /**
     * Same result shape as getBizProcessStatus, but runs NoCodeFlowGetBizProcessStatusCmd.
     */
    @Override
    public Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] businessKeys) {
        return commandExecutor.execute(new NoCodeFlowGetBizProcessStatusCmd(businessKeys));
    }

    /**
     * variablesForParent is handed to CompleteCallActivityCmd together with the execution id.
     */
    @Override
    public void completeCallActivity(Long executionId, Map<String, Object> variablesForParent) {
        commandExecutor.execute(new CompleteCallActivityCmd(executionId, variablesForParent));
    }

    /**
     * params is a map of maps, passed unchanged together with the instance and activity ids.
     */
    @Override
    public void updateBpmnModelPropertys(Long procInstId, String actId, Map<String, Map<String, Object>> params) {
        commandExecutor.execute(new UpdateBpmnModelPropertysCmd(procInstId, actId, params));
    }

    /**
     * Returns the Set of node identifiers the command reads for the instance.
     */
    @Override
    public Set<String> findCurrentNodesByProcInstId(Long procInstId) {
        return commandExecutor.execute(new GetCurrentNodesByProcInstIdCmd(procInstId));
    }

    /**
     * Returns the ids that GetProcessInstanceIdsWithSubProcTagCmd selects from the given list.
     */
    @Override
    public List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> processInstanceIds) {
        return commandExecutor.execute(new GetProcessInstanceIdsWithSubProcTagCmd(processInstanceIds));
    }
}
