/*
 * Gathers the workflow operations the no-code application builder calls: listing and deleting its
 * processes and definitions, starting processes by trigger mode, reading node macros, task lists
 * and counts, approval records and bill process states, managing process templates, and exporting
 * and importing process files. Ids come in mixed forms, as String, Long and primitive long, so
 * callers must convert to the type each method declares.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * The workflow operations of the no-code application builder: its processes, templates,
 * triggers, macros, task lists and records, and import and export of its process files.
 */
public interface INoCodeWorkflowService {

    List<ProcessModel> getAllProcesses(String procType, String appOrCloudId);

    void tryTriggerProcessByTriggerMode(String entityNumber, String billId, String triggerMode);

    List<ProcessDefinitionInfo> getProcessDefinitionsByTriggerMode(String entityNumber, String triggerMode);

    /**
     * Three overloads read node macros from a saved model by its id, from model JSON, or from one
     * node's JSON together with its process type.
     */
    List<NodeMacro> getNodeMacros(Long modelId, String macroType);

    List<NodeMacro> getNodeMacros(String modelJson, String macroType);

    List<NodeMacro> getNodeMacros(String procType, String nodeJson, String macroType);

    Map<String, Integer> getNoCodeFlowTaskCounts(String userId);

    List<ProcessTemplate> getProcessTemplatesByAppId(String appId);

    /**
     * Results pair Long ids, one entry per process created; saveProcessesAsTemplates below works
     * the other way, from models to templates.
     */
    Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds, Map<String, String> entityMap, Map<String, String> roleMap);

    Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> modelIds, Map<String, String> entityMap, Map<String, String> roleMap);

    void deleteProcessTemplates(List<Long> templateIds);

    String createBlankProcessResource(String procType, Map<String, Object> config);

    boolean inProcessByProcessInstanceId(Long processInstanceId);

    long getNoCodeFlowProcessInstanceCountByProcessCode(String processCode);

    List<IApprovalRecordGroup> getNoCodeFlowApprovalRecords(String entityNumber, String businessKey);

    Map<Long, ProcessInitiator> getProcessesInitiator(List<Long> procInstIds);

    /**
     * Takes an array of bill keys and returns a list of states for each key.
     */
    Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] businessKeys);

    DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String entityNumber);

    /**
     * Paged: start and limit pick the slice of the user's to-handle tasks to return.
     */
    DynamicObjectCollection getNoCodeFlowToHandleTasksByUserId(int start, int limit, String uid);

    Long getNoCodeFlowTaskCountByType(String uid, String type);

    DynamicObjectCollection getNoCodeFlowApplyTasksByStartId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getNoCodeFlowHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getNoCodeFlowApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

    String getBusinessKeyByProcessInstanceId(Long processInstanceId);

    List<Long> getProcDefIdsByEntityNumber(String entityNumber);

    /**
     * Paging pair with the count method below: read the count first, then fetch ids slice by slice
     * with start and limit.
     */
    List<Long> getProcInstIdsByProcDefId(int start, int limit, Long procDefId);

    Long getProcessInstanceCountByProcDefId(Long procDefId);

    /**
     * Same paging pattern, filtered by entity number or business key and counted by the method
     * below.
     */
    List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNumber, String businessKey);

    Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber, String businessKey);

    List<Long> getProcDefIdsByModelId(Long modelId);

    /**
     * Deletion works at three levels: one instance's data, a whole definition, or every process of
     * a model; only the model level reports an outcome, as a boolean.
     */
    void deleteProcessInstanceInfoByProcInstId(Long procInstId);

    void deleteProcessByProcDefId(Long procDefId);

    boolean deleteProcessByModelId(Long modelId);

    String getProcTemplatePresetSQL(Long templateId);

    String getExportedProcessFileContent(Long modelId);

    /**
     * The two-argument form adds a forceNew flag; both return the import outcome as a string-keyed
     * map.
     */
    Map<String, Object> importProcessFileContent(String content);

    Map<String, Object> importProcessFileContent(String content, boolean forceNew);
}
