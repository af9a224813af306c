/*
 * Declares the runtime operations of the workflow engine as a single interface. They cover
 * starting process instances, reading and writing variables, and delivering signal and wait
 * events. They also cover querying executions, jobs, tasks, parse logs and bill status, and batch
 * transfers of tasks, process definitions, roles and executions. The interface has no fields and
 * no method bodies, so behaviour, shared state and call order all belong to the implementing
 * class. Process instances and executions are named by Long ids, and bills by string business
 * keys, data ids or entity numbers.
 */
package kd.bos.workflow.engine;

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
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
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

public interface RuntimeService {
    /**
     * Starts a process by definition key. The three overloads below add a business key, a
     * variables map, or both, so a caller uses the shortest form that carries what it has.
     */
    ProcessInstance startProcessInstanceByKey(String key);
    ProcessInstance startProcessInstanceByKey(String key, String businessKey);
    ProcessInstance startProcessInstanceByKey(String key, Map<String, Object> variables);
    ProcessInstance startProcessInstanceByKey(String key, String businessKey, Map<String, Object> variables);
    /**
     * Offers the same four shapes as the key-based starts, but names the definition by its numeric
     * id instead of its key.
     */
    ProcessInstance startProcessInstanceById(Long processDefinitionId);
    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey);
    ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables);
    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey, Map<String, Object> variables);
    /**
     * Unlike the other starts, this one takes an already loaded definition entity and returns
     * void, so the caller receives no ProcessInstance back.
     */
    void startProcessInstance(ProcessDefinitionEntity def, String businessKey);
    /**
     * Reads variables keyed by String for one execution id; the write method below addresses the
     * instance by an archive id instead.
     */
    Map<String, VariableInstance> getVariableInstances(Long executionId);
    void setProcessInstanceVariable(Long archiveId, String name, Object value);
    ExecutionEntity getProcessInstance(Long executionId);
    List<ExecutionEntity> findExecutionListByIds(List<Long> archiveIds);
    /**
     * Paged read: pageNum and pageSize pick the slice, and the boolean is passed alongside. The
     * count method below takes a different parameter list, a types string plus a filter flag,
     * rather than the same condition string.
     */
    DynamicObjectCollection getTaskMonitoringData(int pageNum, int pageSize, String condition, List<Object> filterParams, String fields, boolean totalCount);
    long getTaskMonitoringDataCount(String types, List<Object> filterParams, boolean filterParam);
    long getProcessInstanceCount(QFilter[] condition);
    DeadLetterJobEntity getDeadLetterJob(Long jobId);
    long getDeadLetterJobCount();
    /**
     * Both builders are typed on ExecutionEntity; the second is the one to use when only
     * process-instance rows are wanted by name.
     */
    EntityQueryBuilder<ExecutionEntity> createExecutionQuery();
    EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery();
    /**
     * Suspension and activation form a pair that both take the process instance id.
     */
    void suspendProcessInstanceById(Long procInstId);
    void activateProcessInstanceById(Long procInstId);
    /**
     * The signal overloads vary in two ways: an optional execution id narrows delivery, and an
     * optional map carries variables. The async form and its synchronous twin below take a
     * variable name in place of an execution id.
     */
    void signalEventReceived(String eventName);
    void signalEventReceived(String eventName, Map<String, Object> variables);
    void signalEventReceived(String eventName, Long executionId);
    void signalEventReceived(String eventName, Long executionId, Map<String, Object> variables);
    void signalEventReceivedAsync(String eventName, String variableName, Map<String, Object> variables);
    void signalEventReceived(String eventName, String variableName, Map<String, Object> variables);
    /**
     * Both wait-event methods address one execution by id and pass a variables map; the async form
     * also takes an event name.
     */
    void waitActionsEventReceived(Long executionId, Map<String, Object> variables);
    void waitEventReceived(Long executionId, Map<String, Object> variables);
    void waitEventReceivedAsync(String eventName, Long executionId, Map<String, Object> variables);
    /**
     * Both trigger methods return a list of JobEntity. One starts from DynamicObject bill data
     * with an entity number and action id. The other starts from an event name with string data
     * and a project id.
     */
    List<JobEntity> tryTriggerProcess(DynamicObject[] dataArray, String entityNumber, String actionId, Map<String, Object> map);
    List<JobEntity> tryTriggerProcessByEvent(String eventName, String[] dataArray, String projectId, Map<String, Object> map);
    ProcessStatusEnum getProcessStatusByBill(String action, Long projectId);
    /**
     * These lookups translate between string business keys and Long process instance ids in both
     * directions, and one of them also uses an entity number.
     */
    Long getProcInstIdByBusKey(String businessKey);
    String getBusinessKeyByProcessInstanceId(Long processInstanceId);
    Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String key, String businessKey);
    public Long getProcInstIdFromBillRelation(String billNo);
    Map<String, Object> getProcInstPropertiesByBusKey(String businessKey);
    List<Map<String, Object>> getProInstNavigationData();
    Long getModelIdByProcDefId(Long procDefId);
    List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long id);
    void deleteAllByProcessInstanceId(Long rootId);
    List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId);
    Set<String> getProcessHangUpNodeIds(Long id);
    Map<String, String> getProcessManualHangUpNodeIds(Long id);
    List<IdentityLinkEntity> getIdentityLinksByTaskId(Long id);
    void deleteIdentityLinkByProcessInstanceId(Long id);
    List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object value, boolean flag);
    List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId);
    /**
     * Membership checks: one is by a number string, the other by a process instance id.
     */
    boolean inProcess(String number);
    boolean inProcessByProcessInstanceId(Long businessId);
    /**
     * Failed jobs can be deleted by id list, optionally scoped to an entity number, or handled in
     * bulk with the outcome in a HandleFailedJobResult. The scheduled variant further down takes
     * no arguments.
     */
    void deleteFailedJobs(List<Long> jobIds);
    void deleteFailedJobs(List<Long> jobIds, String entityNumber);
    HandleFailedJobResult handleFailedJobs(List<Long> jobIds);
    /**
     * isRetrying and isRunning take the same triple of entity or object name, data id and process
     * instance id.
     */
    boolean isRetrying(String entityNumber, Long dataId, Long procInstId);
    boolean isRunning(String bizObject, Long dataId, Long procInstId);
    ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities);
    String saveOrUpdateDynResource(Long procInstId, DynamicResourceEntity dynResource, List<Long> creatorIds, String nodeId);
    List<ExecutionEntity> getSuspendedExecutions(List<Long> procInstInfoList);
    String getSuspensionState(Long taskId, String nodeId);
    int getSSCOrAutoOrNotifyTaskCount(List<Long> procInstIds);
    public void scheduleHandleFailedJobs();
    Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId);
    /**
     * Results are grouped in a map from String to a list of BizProcessStatus; the overload narrows
     * the query by one data id.
     */
    Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] ids);
    Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] ids, String dataId);
    OperationResult invokeBusinessOperation(Long objectId, String dataId, Map<String, String> options);
    List<Long> getUserIdsByCalculate(String entityNumber, VariableScope variableScope, List<ParticipantModelEntityImpl> participantModelEntityList);
    List<Long> getParticipantByInstanceFirst(String entity, String dataId, String elementId, String nodeId, Long processInstanceId, Long userIds, String totalCount);
    List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask currentNode, Map<String, Object> jsonObject, DynamicObject extendedDataId, BpmnModel bpmnModel, TaskInfo taskInfo);
    Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject jsonObject, String objId, String bizObj, String type);
    List<String> getEndRunningJobCache(String jobPk);
    public boolean hasTrueCondition(String strCondition, VariableScope variableScope);
    /**
     * validate and getBeValidatedModels share the data id and process instance id pair.
     */
    void validate(Long id, Long dataId, Long procInstId);
    List<ValidateModel> getBeValidatedModels(Long dataId, Long procInstId);
    boolean isAllProcInstAllowSuspend(List<Long> procInstList);
    List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters);
    void updateForBatchAutoImport(Date parse, Date enddatetime, int num);
    void batchSubmitBill(int num, String billIds);
    public List<BillRelation> getBillCirculateRelations(Long dataId, String entityNumber);
    Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> map);
    Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> map);
    /**
     * Each paged list here is paired with a count method. Their parameter lists differ, so a count
     * is not computed from the list call's arguments.
     */
    DynamicObjectCollection getTaskInTransitsListData(int pageNum, int pageSize, String filters, List<Object> sortField, String rightsFilter);
    int getTaskInTransitsListDataCount(String methodName, List<Object> args);
    DynamicObjectCollection getParticipativeProcDefListData(int pageNum, int pageSize, List<QFilter> filters, String fieldName);
    int getParticipativeProcDefListDataCount(List<QFilter> filters);
    /**
     * Every batch transfer returns a String-to-String map. The workflow-role transfer has a second
     * overload that adds a request id.
     */
    public Map<String, String> batchTransferTasks(String user, String entityNumber, String taskId, ILocaleString message, Boolean transferOldDef, Boolean notifyOldCreator);
    public Map<String, String> batchTransferProcessDefinitions(String source, String target, String targetUser);
    public Map<String, String> batchTransferWorkflowRoles(String source, String target, String targetUser);
    public Map<String, String> batchTransferWorkflowRoles(String source, String target, String targetUser,String requestId);
    public Map<String, String> batchTransferWorkflowExecutions(String user, String entityNumber, String taskId);
    public Map<String, String> worksBatchTransfer(Long targetHandlerId, String targetUsers);
    public String renovateWorkTransferRelatedData();
    public Boolean existProcDefByEntityNumber(String entityNumber);
    public void tryCloseBizFlow(List<String> entityNumber);
    void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> businessPossibleNodes);
    public List<String> getInBizJobPks(String entityNumber, List<String> dataIds);
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject object, String billEntityNumber);
    /**
     * The raw-types warning is suppressed because EvtJobEntity appears in the return type without
     * a type argument.
     */
    @SuppressWarnings("rawtypes")
    EvtJobEntity triggerCustomEvent(String eventName, String eventTemplateId);
    /**
     * This paged parse-log read is paired with the count method below, and both take the same
     * QFilter array.
     */
    public List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int pageNum, int pageSize, QFilter[] filters, String sortField);
    int getParseLogCountByEntityNumANdBillNo(QFilter[] filters);
    long getProcessInstanceCountByType(String processInstanceId);
    /**
     * Address parse logs can be found by entry entity number plus source bill number, by data id,
     * or by business key plus entity number.
     */
    List<RuntimeParseLogEntity> findAddressParseLog(String entryEntityNumber, String sourceBillNo);
    RuntimeParseLogEntity findParseLogById(Long id);
    List<RuntimeParseLogEntity> findAddressParseLog(Long dataId);
    List<RuntimeParseLogEntity> findAddressParseLogByBusinessKey(String businessKey, String entityNumber);
    public void abandonRootProcessInstance(String businessKey);
    Long findBillEnterProcessTimes(String businessKey);
    public Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] array);
    void completeCallActivity(Long processInstanceId, Map<String, Object> custom);
    /**
     * Properties are passed as a map from String to a nested property map, together with a node id
     * string for one process instance.
     */
    public void updateBpmnModelPropertys(Long processInstanceId, String nodeIds, Map<String, Map<String, Object>> properties);
    public Set<String> findCurrentNodesByProcInstId(Long currentProcessInstanceId);
    List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> procInstIds);
}
