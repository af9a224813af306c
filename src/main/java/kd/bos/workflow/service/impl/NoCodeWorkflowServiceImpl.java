/*
 * Implements the no-code workflow service by fetching the default process engine's repository,
 * runtime, task and history services on first use and passing most calls to them. The four cached
 * service fields are filled together by init when a getter finds its own field null. Each getter
 * then throws if its service is still missing. Triggering goes from a trigger mode to a filtered
 * list of enabled process definitions, then fires each one inside a new transaction. The task and
 * approval-record queries set a thread-local NoCodeFlow marker around the delegated call and clear
 * it in a finally block. Several queries first log their arguments and check that workflow can
 * run, and two of them return an empty result instead of failing when workflow is not configured.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.session.impl.CodelessShareSessionServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.INoCodeWorkflowService;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;

/**
 * Holds no request state; its only fields are the logger, the trigger-mode constants and the four
 * engine service references that init fills in.
 */
public class NoCodeWorkflowServiceImpl implements INoCodeWorkflowService {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * These are the three trigger-mode values recognised by getFilterTypeByTriggerMode and
	 * getOperationByTriggerMode. Any other mode passes through both methods unchanged, and
	 * newAndEditSubmit is the combined mode that matches both new and edit submissions.
	 */
	private static final String TRIGGERMODE_NEWSUBMIT = "newSubmit";
	private static final String TRIGGERMODE_EDITSUBMIT = "editSubmit";
	private static final String TRIGGERMODE_NEWANDEDITSUBMIT = "newAndEditSubmit";

	/**
	 * Each is null until init succeeds, and all four are assigned together from the default
	 * process engine.
	 */
	private RuntimeService runtimeService;
	private TaskService taskService;
	private RepositoryService repositoryService;
	private HistoryService historyService;

	/**
	 * The second null check catches an init that returned without filling this field. It turns
	 * that case into an engine-not-started error here instead of a null pointer later.
	 */
	private RuntimeService getRuntimeService() {
		if (runtimeService == null) {
			init();
		}
		if (runtimeService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return runtimeService;
	}

	/**
	 * Same pattern as getRuntimeService: a null field triggers init, which refreshes all four
	 * services, not only this one.
	 */
	private RepositoryService getRepositoryService() {
		if (repositoryService == null) {
			init();
		}
		if (repositoryService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return repositoryService;
	}

	/**
	 * This getter is public, unlike the other three, but it follows the same initialise-then-check
	 * rule.
	 */
	public HistoryService getHistoryService() {
		if (historyService == null) {
			init();
		}
		if (historyService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return historyService;
	}

	private TaskService getTaskService() {
		if (taskService == null) {
			init();
		}
		if (taskService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return taskService;
	}

	/**
	 * When workflow cannot run, this throws the not-configured error before touching the engine,
	 * so callers that test for that error code can tell it apart from start failures. A
	 * KDException raised while starting passes through unchanged, and any other exception is
	 * wrapped as an engine-start error carrying its message.
	 */
	private void init() {
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
		}
		try {
			// The engine is started only when it is not yet initialised; later calls reuse the
			// existing default engine.
			if (!ProcessEngines.isInitialized()) {
				ProcessEngines.init();
			}
			repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
			runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
			taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
			historyService = ProcessEngines.getDefaultProcessEngine().getHistoryService();
			logger.debug("success to fetch relative service.");
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
		}
	}

	@Override
	public List<ProcessModel> getAllProcesses(String procType, String appOrCloudId) {
		return getRepositoryService().loadAllProcessModels(procType, appOrCloudId);
	}

	/**
	 * Fires each enabled process definition linked to the bill for the given trigger mode. For
	 * example, mode newSubmit is widened to the filter "newSubmit,newAndEditSubmit", the matching
	 * definitions are loaded, and each is triggered with the operation chosen by
	 * getOperationByTriggerMode.
	 */
	@Override
	public void tryTriggerProcessByTriggerMode(String entityNumber, String billId, String triggerMode) {
		// 拉取单据的所有参与流程（默认拉取启用状态）
		String triggerModeFilter = getFilterTypeByTriggerMode(triggerMode);
		logger.debug(String.format("try trigger process by triggerMode[%s], triggerModeFilter[%s], entityNumber[%s], billId[%s]", triggerMode, triggerModeFilter, entityNumber, billId));
		List<ProcessDefinitionInfo> processDefInfoList = getProcessDefinitionsByTriggerMode(entityNumber, triggerModeFilter);
		// When no definitions match, the method returns before any transaction is opened.
		if (processDefInfoList == null || processDefInfoList.isEmpty()) {
			return;
		}

		// These are declared outside the loop so the error log can report the definition being
		// triggered when the exception arose.
		String processDefinitionId = null;
		String processType = null;
		// One map is reused for every definition and cleared at the top of each iteration, so no
		// entries from the previous definition remain.
		Map<String, Object> variables = new HashMap<>(8);
		// All triggers in the loop share this one new transaction. A failure on any definition
		// marks it for rollback before the exception is logged with its stack trace and rethrown.
		TXHandle tx = TX.requiresNew();
		try {
			// This is checked once per call because it depends only on the request session, not on
			// the definition.
			boolean isNoLoginRequired = isNoLoginRequired();
			for (ProcessDefinitionInfo processDefInfo : processDefInfoList) {
				variables.clear();
				processDefinitionId = String.valueOf(processDefInfo.getId());
				processType = processDefInfo.getProcessType();
				variables.put("procdefid", processDefinitionId);
				variables.put("processType", processType);
				if (isNoLoginRequired) {
					variables.put("noLoginRequired", true);
				}
				logger.debug(String.format("try trigger process by triggerMode[%s], processDefinitionId[%s], processType[%s], billId[%s], entityNumber[%s]", 
						triggerMode, processDefinitionId, processType, billId, entityNumber));
				// The definition's own configured operation decides whether the helper receives
				// the specific mode or the combined newAndEditSubmit mode.
				WorkflowServiceHelper.tryTriggerProcess(billId, getOperationByTriggerMode(triggerMode, processDefInfo.getOperation()), entityNumber, variables);
			}
		} catch (Exception e) {
			tx.markRollback();
			logger.error(String.format("try trigger process by triggerMode[%s] failed! processDefinitionId[%s], processType[%s], billId[%s], entityNumber[%s], exceptionMsg[%s]", 
					triggerMode, processDefinitionId, processType, billId, entityNumber, WfUtils.getExceptionStacktrace(e)));
			throw e;
		} finally {
			// Runs on success and failure alike, ending the transaction opened above.
			tx.close();
		}
	}

	/**
	 * Returns definition summaries for a bill, newest creation date first. With no trigger mode,
	 * it returns every enabled definition of the bill whatever its version state. With a mode, it
	 * goes through the definition-info table, whose operation must match one of the
	 * comma-separated values, and keeps only enabled definitions at the newest version. A null
	 * entity number or no match yields a new empty list.
	 */
	@Override
	public List<ProcessDefinitionInfo> getProcessDefinitionsByTriggerMode(String entityNumber, String triggerMode) {
		if (entityNumber == null) {
			logger.debug("entityNumber is null");
			return new ArrayList<>();
		}
		List<ProcessDefinitionEntity> procDefs = null;
		// These are exactly the fourteen columns that getProcessDefinitionInfo copies into the
		// result.
		String fields = "id,name,key,version,enable,versionstate,entrabill,entrabillid,orgunitid,operation,type,modelid,createdate,creatorid";
		if (triggerMode == null) {
			QFilter[] filters = new QFilter[] { new QFilter("entrabill", "=", entityNumber), new QFilter("enable", "=", "enable") };
			procDefs = getRepositoryService().findEntitiesByFilters("wf_processdefinition", filters, fields, "createdate desc");
		} else {
			// The mode string is split on commas, so "newSubmit,newAndEditSubmit" becomes an in
			// filter on both values.
			QFilter[] filters = new QFilter[] { new QFilter("entityNumber", "=", entityNumber), new QFilter("operation", "in", triggerMode.split(",")) };
			List<ProcessDefinitionInfoEntity> entities = getRepositoryService().findEntitiesByFilters("wf_processdefinitioninfo", filters, "processDefinitionId", null);
			if (entities.isEmpty()) {
				logger.debug(String.format("no ProcessDefinitionInfo found. entityNumber: %s, triggerMode: %s", entityNumber, triggerMode));
				return new ArrayList<>();
			}
			// A set removes duplicate definition ids when several info rows point to the same
			// definition.
			Set<Long> procDefIds = new HashSet<>(entities.size());
			for (ProcessDefinitionInfoEntity entity : entities) {
				procDefIds.add(entity.getProcessDefinitionId());
			}
			filters = new QFilter[] { new QFilter("id", "in", procDefIds), new QFilter("enable", "=", "enable"), new QFilter("versionstate", "=", "newest")};
			procDefs = getRepositoryService().findEntitiesByFilters("wf_processdefinition", filters, fields, "createdate desc");
		}
		if (procDefs.isEmpty()) {
			logger.debug(String.format("no ProcessDefinitionEntity found. entityNumber: %s, triggerMode: %s", entityNumber, triggerMode));
			return new ArrayList<>();
		}
		List<ProcessDefinitionInfo> infos = new ArrayList<>(procDefs.size());
		for (ProcessDefinitionEntity procDef : procDefs) {
			infos.add(getProcessDefinitionInfo(procDef));
		}
		return infos;
	}

	/**
	 * 
	 * 选取启用且最新版本的流程，
	 * 
	 * 通过开始节点对应的事件类型判断是否为定时触发
	 * 
	 */
	public void tryTriggerProcess(Long modelId, String businessKey, String operation) {
		// Only enabled definitions of the model are loaded, sorted by id descending. The first
		// row, the one with the highest id, is the definition that gets started.
		QFilter[] filters = new QFilter[] { new QFilter("modelid", "=", modelId), new QFilter("enable", "=", "enable") };
		String fields = String.format("%s,%s,%s,%s,%s", "id", "entrabill", "type", "version", "primarysubprocess");
		List<ProcessDefinitionEntity> processDefinitions = getRepositoryService().findEntitiesByFilters("wf_processdefinition", filters, fields, "id desc");
		if (processDefinitions.isEmpty()) {
			logger.debug(String.format("No processes that meet the conditions. modelId: %s", modelId));
			return;
		}
		ProcessDefinitionEntity processDefinition = processDefinitions.get(0);
		Long processDefinitionId = processDefinition.getId();
		// These variables are used only on the bill-trigger branch; the timer branch starts the
		// instance without them.
		Map<String, Object> variables = new HashMap<>();
		variables.put("procdefid", String.valueOf(processDefinitionId));
		variables.put("processType", processDefinition.getType());
		if (isNoLoginRequired()) {
			variables.put("noLoginRequired", true);
		}
		logger.debug(String.format("tryTriggerProcess. procDefId: %s, modelId: %s, businessKey: %s, operation: %s", processDefinitionId, modelId, businessKey, operation));
		String timerStartId = null;
		// Only the first start event in the main process's element list is inspected. If its type
		// is StartTimerEvent its id is kept; either way the loop then breaks, so later start
		// events are never examined.
		BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processDefinitionId, null);
		List<FlowElement> elements = bpmnModel.getMainProcess().getFlowElementList();
		for (FlowElement element : elements) {
			if (!(element instanceof StartEvent)) {
				continue;
			}
			if ("StartTimerEvent".equals(element.getType())) {
				timerStartId = element.getId();
			}
			break;
		}
		// A timer start begins the instance directly from that start event. Otherwise the
		// bill-based trigger runs with the business key, the given operation and the bill bound to
		// the definition.
		if (timerStartId != null) {
			getRuntimeService().startProcessInstance(processDefinition, timerStartId);
		} else {
			WorkflowServiceHelper.tryTriggerProcess(businessKey, operation, processDefinition.getEntraBill(), variables);
		}
	}

	/**
	 * Returns true only when a request context exists, it carries a global session id that
	 * WfUtils.isEmpty does not treat as empty, and the codeless share-session service recognises
	 * that session. A missing context or session id yields false rather than an error.
	 */
	private boolean isNoLoginRequired() {
		RequestContext context = RequestContext.get();
		if (context == null) {
			return false;
		}
		String sessionId = context.getGlobalSessionId();
		if (WfUtils.isEmpty(sessionId)) {
			return false;
		}
		CodelessShareSessionServiceImpl sessionService = new CodelessShareSessionServiceImpl();
		return sessionService.isNocodeShareSession(sessionId);
	}

	/**
	 * The three overloads differ only in where the macros come from: a saved model id, a raw model
	 * JSON, or a single node JSON with its process type.
	 */
	@Override
	public List<NodeMacro> getNodeMacros(Long modelId, String macroType) {
		return getRepositoryService().getNodeMacros(modelId, macroType);
	}

	@Override
	public List<NodeMacro> getNodeMacros(String modelJson, String macroType) {
		return getRepositoryService().getNodeMacros(modelJson, macroType);
	}

	@Override
	public List<NodeMacro> getNodeMacros(String procType, String nodeJson, String macroType) {
		return getRepositoryService().getNodeMacros(procType, nodeJson, macroType);
	}

	@Override
	public Map<String, Integer> getNoCodeFlowTaskCounts(String userId) {
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		countMap.put("todoCount", getNoCodeFlowTaskCountByType(userId, "toHandle").intValue());
		countMap.put("doneCount", getNoCodeFlowTaskCountByType(userId, "handled").intValue());
		countMap.put("myTodoCount", getNoCodeFlowTaskCountByType(userId, "toApply").intValue());
		countMap.put("myDoneCount", getNoCodeFlowTaskCountByType(userId, "applyed").intValue());
		return countMap;
	}

	@Override
	public List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
		return getRepositoryService().getProcessTemplatesByAppId(appId);
	}

	/**
	 * The id map built by the repository is returned as is; entityMap and roleMap are passed along
	 * to the repository without change.
	 */
	@Override
	public Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds, Map<String, String> entityMap, Map<String, String> roleMap) {
		return getRepositoryService().createProcessesByTemplates(appId, templateIds, entityMap, roleMap);
	}

	@Override
	public Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> modelIds, Map<String, String> entityMap, Map<String, String> roleMap) {
		return getRepositoryService().saveProcessesAsTemplates(appId, modelIds, entityMap, roleMap);
	}

	/**
	 * Deletes only when none of the given templates is enabled or preset. The count filter is id
	 * in the list AND (status enable OR preset true), and any hit aborts the whole call with a
	 * localised error before anything is removed.
	 */
	@Override
	public void deleteProcessTemplates(List<Long> templateIds) {
		QFilter statusQFilter = new QFilter("status", "=", "enable");
		QFilter presetQFilter = new QFilter("preset", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", templateIds), statusQFilter.or(presetQFilter) };
		Long count = getRepositoryService().getEntityCountByFilter("wf_proctemplate", filters);
		if (count > 0) {
			throw new WFException(ResManager.loadKDString("不能删除已启用的或预置的流程模板。", "NoCodeWorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
		}
		getRepositoryService().deleteProcTemplates(templateIds);
		logger.debug(String.format("delete process templates: %s", templateIds));
	}

	@Override
	public String createBlankProcessResource(String procType, Map<String, Object> config) {
		return getRepositoryService().createBlankProcessResource(procType, config);
	}

	/**
	 * When workflow is not configured, this answers false instead of failing; any other
	 * KDException from the check propagates.
	 */
	@Override
	public boolean inProcessByProcessInstanceId(Long processInstanceId) {
		try {
			assertInServiceAndLog("inProcessByProcessInstanceId", processInstanceId);
		} catch (KDException e) {
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return false;
			}
			throw e;
		}

		// An id that WfUtils.isEmpty treats as empty is rejected with the business-key-null error
		// code.
		if(WfUtils.isEmpty(processInstanceId)) {
			throw new KDException(WFErrorCode.businessKeynullError(),ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4","bos-wf-engine", new Object[0]));
		}
		
		// Reassigns the field through the getter, which starts the engine if needed or throws when
		// it cannot.
		runtimeService = getRuntimeService();
		return runtimeService.inProcessByProcessInstanceId(processInstanceId);
	}
	
	/**
	 * Unlike inProcessByProcessInstanceId, a not-configured workflow throws here. The method logs,
	 * checks configuration, then rejects empty arguments before paging through task-service
	 * results.
	 */
	public DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int start, int limit, String processCode) {
		assertInServiceAndLog("getNoCodeFlowProcessInstanceInfoByProcessCode", start, limit, processCode);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("start", start);
		checkParams.put("limit", limit);
		checkParams.put("processCode", processCode);
		checkParamsEmpty(checkParams);

		return getTaskService().getNoCodeFlowProcessInstanceInfoByProcessCode(start, limit, processCode);
	}
	
	@Override
	public long getNoCodeFlowProcessInstanceCountByProcessCode(String processCode) {
		// Uses the same log, configuration check and empty-argument check as the paged query
		// above, with processCode as the only parameter.
		assertInServiceAndLog("getNoCodeFlowProcessInstanceCountByProcessCode", processCode);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("processCode", processCode);
		checkParamsEmpty(checkParams);

		return getTaskService().getNoCodeFlowProcessInstanceCountByProcessCode(processCode);
	}
	
	@Deprecated
	@Override
	public List<IApprovalRecordGroup> getNoCodeFlowApprovalRecords(String entityNumber, String businessKey) {
		// Sets the NoCodeFlow thread-local marker before delegating and removes it in finally, so
		// the marker does not outlive the call even when the helper throws.
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			return WorkflowServiceHelper.getApprovalRecords(entityNumber, businessKey, true);
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	/**
	 * Maps each process-instance id found in the history table to its starter's id and name, with
	 * the creation date as start time. Ids with no history row are simply absent, and no rows
	 * gives an empty map.
	 */
	@Override
	public Map<Long, ProcessInitiator> getProcessesInitiator(List<Long> procInstIds) {
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", procInstIds) };
		String fields = "id,startuserid,startname,createdate";
		List<HistoricProcessInstanceEntity> entities = getRepositoryService().findEntitiesByFilters("wf_hiprocinst", filters, fields, null);
		if (entities.isEmpty()) {
			return new HashMap<>();
		}
		Map<Long, ProcessInitiator> ret = new HashMap<>(entities.size());
		for (HistoricProcessInstanceEntity entity : entities) {
			ProcessInitiator initiator = new ProcessInitiator();
			initiator.setId(entity.getStartUserId());
			initiator.setName(entity.getStartName());
			initiator.setStartTime(entity.getCreateDate());
			ret.put(entity.getId(), initiator);
		}
		return ret;
	}
	
	
    @Override
	public Map<String, List<BizProcessStatus>> getNoCodeFlowBizProcessStatus(String[] businessKeys) {
		try {
			assertInServiceAndLog("getNoCodeFlowBizProcessStatus", businessKeys);
		} catch (KDException e) {
			if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				// Returns an immutable empty map when workflow is not configured, unlike the
				// mutable maps built elsewhere in this class.
				return Collections.emptyMap();
			}
			throw e;
		}
		
		runtimeService = getRuntimeService();
		return runtimeService.getNoCodeFlowBizProcessStatus(businessKeys);
	}

    @Override
	public DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String entityNumber) {
		// Both the business key and the entity number must be non-empty; the error names every
		// empty parameter.
		assertInServiceAndLog("getNoCodeFlowApprovalRecordsFromDetailLog", businessKey, entityNumber);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("businessKey", businessKey);
		checkParams.put("entityNumber", entityNumber);
		checkParamsEmpty(checkParams);

		return getTaskService().getNoCodeFlowApprovalRecordsFromDetailLog(businessKey, entityNumber);
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowToHandleTasksByUserId(int start, int limit, String uid) {
		// Uses the same marker wrapping as getNoCodeFlowApprovalRecords.
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			return WorkflowServiceHelper.getToHandleTasksByUserId(start, limit, uid);
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	@Override
	public Long getNoCodeFlowTaskCountByType(String uid, String type) {
		// This is called four times by getNoCodeFlowTaskCounts, and each call sets and removes the
		// marker on its own.
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			return WorkflowServiceHelper.getTaskCountByType(uid, type);
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowApplyTasksByStartId(int start, int limit, String uid, Map<String, String> sqlFilterMap) {
		// Goes through the WorkflowService obtained from the service factory rather than the
		// helper, still inside the NoCodeFlow marker.
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			return ServiceFactory.getService(WorkflowService.class).getApplyTasksByStartId(start, limit, uid, sqlFilterMap);
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap) {
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			// Passes an empty string as the final argument of the workflow service call.
			return ServiceFactory.getService(WorkflowService.class).getHandledTasksByUserId(start, limit, uid, sqlFilterMap, "");
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowApplyedProcessAssistantCollection(Long userId, Integer start,
			Integer limit, String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
		try {
			ThreadLocalVariables.putVariable(ModelType.NoCodeFlow.name());
			return ServiceFactory.getService(WorkflowService.class).getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter, timeFilter, paramFilter);
		} finally {
			ThreadLocalVariables.remove();
		}
	}

	@Override
	public String getBusinessKeyByProcessInstanceId(Long processInstanceId) {
		return getRuntimeService().getBusinessKeyByProcessInstanceId(processInstanceId);
	}

	@Override
	public List<Long> getProcDefIdsByEntityNumber(String entityNumber) {
		return getRepositoryService().getProcDefIdsByEntityNumber(entityNumber);
	}

	@Override
	public List<Long> getProcInstIdsByProcDefId(int start, int limit, Long procDefId) {
		return getRepositoryService().getProcInstIdsByProcDefId(start, limit, procDefId);
	}

	@Override
	public Long getProcessInstanceCountByProcDefId(Long procDefId) {
		return getRepositoryService().getProcessInstanceCountByProcDefId(procDefId);
	}

	@Override
	public List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNumber, String businessKey) {
		return getRepositoryService().getProcInstIdsByEntityNumberOrBusinessKey(start, limit, entityNumber, businessKey);
	}

	@Override
	public Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber, String businessKey) {
		return getRepositoryService().getProcessInstanceCountByEntityNumberOrBusinessKey(entityNumber, businessKey);
	}

	@Override
	public List<Long> getProcDefIdsByModelId(Long modelId) {
		return getRepositoryService().getProcDefIdsByModelId(modelId);
	}

	/**
	 * Deletes only when the historic instance exists and its process type equals NoCodeFlow
	 * ignoring case. Unknown ids and instances of other types are ignored without error.
	 */
	@Override
	public void deleteProcessInstanceInfoByProcInstId(Long procInstId) {
		HistoricProcessInstanceEntity entity = getHistoryService().getHistoricProcessInstance(procInstId);
		if (entity == null) {
			return;
		}
		if (ModelType.NoCodeFlow.name().equalsIgnoreCase(entity.getProcessType())) {
			getRepositoryService().deleteProcessInstanceInfoByProcInstId(procInstId);
		}
	}

	/**
	 * Applies the same guard as the instance delete, this time to the definition's type.
	 */
	@Override
	public void deleteProcessByProcDefId(Long procDefId) {
		ProcessDefinitionEntity entity = getRepositoryService().getProcessdefineById(procDefId);
		if (entity == null) {
			return;
		}
		if (ModelType.NoCodeFlow.name().equalsIgnoreCase(entity.getType())) {
			getRepositoryService().deleteProcessByProcDefId(procDefId);
		}
	}

	/**
	 * Deletes only unpublished models whose type is exactly NoCodeFlow. This check is
	 * case-sensitive, unlike the two delete methods above. Any other model is logged at info level
	 * with its type and publish flag, and the method returns false.
	 */
	@Override
	public boolean deleteProcessByModelId(Long modelId) {
		boolean ret = false;
		ModelEntity model = (ModelEntity) getRepositoryService().getModel(modelId);
		if (model == null) {
			return ret;
		}
		if (ModelType.NoCodeFlow.name().equals(model.getType()) && !model.isPublish()) {
			ret = getRepositoryService().deleteProcessByModelId(modelId);
		} else {
			logger.info(String.format("modelId: %s, type: %s, isPublish: %s", modelId, model.getType(), model.isPublish()));
		}
		return ret;
	}

	/**
	 * The template category is always passed as nocode.
	 */
	@Override
	public String getProcTemplatePresetSQL(Long templateId) {
		return getRepositoryService().getProcTemplatePresetSQL("nocode", templateId);
	}

	@Override
	public String getExportedProcessFileContent(Long modelId) {
		return getRepositoryService().getExportedProcessFileContent(modelId);
	}

	/**
	 * Imported content is always tagged as NoCodeFlow; the overload below also passes forceNew
	 * along.
	 */
	@Override
	public Map<String, Object> importProcessFileContent(String content) {
		return getRepositoryService().importProcessFileContent(content, ModelType.NoCodeFlow.name());
	}

	@Override
	public Map<String, Object> importProcessFileContent(String content, boolean forceNew) {
		return getRepositoryService().importProcessFileContent(content, ModelType.NoCodeFlow.name(), forceNew);
	}

	/**
	 * Collects the names of the parameters whose value WfUtils.isEmptyString treats as empty and
	 * throws one KDBizException listing them. For example, an empty businessKey and entityNumber
	 * give "businessKey,entityNumber" in HashMap iteration order. A null or empty map, or no empty
	 * values, returns without error.
	 */
	private void checkParamsEmpty(Map<String, Object> checkParams) {
		if (null == checkParams || checkParams.isEmpty()) {
			return;
		}
		StringBuilder exceptionMsg = new StringBuilder();
		Set<Map.Entry<String, Object>> entrySet = checkParams.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			if (WfUtils.isEmptyString(entry.getValue())) {
				exceptionMsg.append(entry.getKey()).append(",");
			}
		}
		if (0 == exceptionMsg.length()) {
			return;
		}
		// Drops the trailing comma left by the loop.
		String checkMsgStr = exceptionMsg.substring(0, exceptionMsg.length() - 1);
		throw new KDBizException(String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), checkMsgStr));
	}

	/**
	 * 将用户新增审批流配置的“新增单据并提交时实例化流程”、“修改单据并提交时实例化流程”触发方式的映射为原触发方式
	 * 
	 * @param triggerMode
	 *            单据动作
	 * @return 兼容原触发方式的单据动作
	 */
	private String getFilterTypeByTriggerMode(String triggerMode) {
		// For example, newSubmit becomes "newSubmit,newAndEditSubmit", so definitions configured
		// for the combined mode also match. Null stays null, which makes
		// getProcessDefinitionsByTriggerMode list all enabled definitions of the bill.
		if (triggerMode != null) {
			switch (triggerMode) {
			case TRIGGERMODE_NEWSUBMIT:
				return TRIGGERMODE_NEWSUBMIT + "," + TRIGGERMODE_NEWANDEDITSUBMIT;
			case TRIGGERMODE_EDITSUBMIT:
				return TRIGGERMODE_EDITSUBMIT + "," + TRIGGERMODE_NEWANDEDITSUBMIT;
			default:
				return triggerMode;
			}
		}
		return null;
	}

	/**
	 * Copies the fields loaded by getProcessDefinitionsByTriggerMode into the API model: enable
	 * becomes state, key becomes number, entrabill becomes entity number and type becomes process
	 * type.
	 */
	private ProcessDefinitionInfo getProcessDefinitionInfo(ProcessDefinitionEntity entity) {
		ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId(entity.getId());
        info.setModelId(entity.getModelId());
        info.setName(entity.getName());
        info.setNumber(entity.getKey());
        info.setVersion(entity.getVersion());
        info.setState(entity.getEnable());
        info.setVersionState(entity.getVersionState());
        info.setEntityNumber(entity.getEntraBill());
        info.setEntityId(entity.getEntraBillId());
        info.setOrgId(entity.getOrgUnitId());
        info.setOperation(entity.getOperation());
        info.setProcessType(entity.getType());
        info.setCreateDate(entity.getCreateDate());
        info.setCreatorId(entity.getCreatorId());
        return info;
	}

	/**
	 * 主要为了兼容用户新旧单据动作的提交方式，用户并不会去关注引用的单据动作属于新/旧哪种模式， 分别兼容新（newSubmit， editSubmit）和旧（submit）
	 * 
	 * @param triggerMode
	 *            用户传递过来的单据动作
	 * @param operation
	 *            实际流程配置的单据动作
	 * @return 若用户传递的单据动作是新增，则实际触发单据动作如下：1.实际流程配置的单据动作为新增则返回新增，2.其他提交方式配置则返回新增+修改，
	 *         若用户传递的单据动作是修改，则实际触发单据动作如下：1.实际流程配置的单据动作为修改则返回修改，2.其他提交方式提交则返回新增+修改，
	 */
	private String getOperationByTriggerMode(String triggerMode, String operation) {
		// A null argument returns triggerMode unchanged. The contains test is case-sensitive:
		// editSubmit with configured operation "newAndEditSubmit" finds no "editSubmit" substring
		// and so returns newAndEditSubmit.
		if ((triggerMode == null) || (operation == null)) {
			return triggerMode;
		}
		switch (triggerMode) {
		case TRIGGERMODE_NEWSUBMIT:
			return (operation.contains(TRIGGERMODE_NEWSUBMIT)) ? TRIGGERMODE_NEWSUBMIT : TRIGGERMODE_NEWANDEDITSUBMIT;
		case TRIGGERMODE_EDITSUBMIT:
			return (operation.contains(TRIGGERMODE_EDITSUBMIT)) ? TRIGGERMODE_EDITSUBMIT : TRIGGERMODE_NEWANDEDITSUBMIT;
		default:
			return triggerMode;
		}
	}
	
	// ------------------------工具类方法--------------------------

    /**
     * 如果不在服务中，抛出异常，统一服务异常，按照service方法进行请求日志打印,Log风格：OuterInvoke-Method:[%s]Params:[]
     * @param args 第一个固定为方法名，剩余为方法入参
     */
    private void assertInServiceAndLog(Object... args) {
        // The flag is read first, but logging happens before the throw, so the call and its
        // arguments reach the debug log even when workflow is not configured.
        boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
        dispatchBizInvokeLog(args);
        if (!canRunWf) {
            throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
        }
    }

    /**
     * 外部调用业务入参日志打印,Log风格：OuterInvoke-Method:[%s]Params:[]
     * @param args 第一个固定为方法名，剩余为方法入参
     */
    private void dispatchBizInvokeLog(Object... args) {
        // Builds a message such as
        // "OuterInvoke-Method:[getNoCodeFlowProcessInstanceCountByProcessCode]Params:[P1,]". Each
        // argument after the first gets a trailing comma, and an array argument such as
        // businessKeys prints as its default toString rather than its elements.
        if(args != null){
			List<Object> params = Arrays.asList(args);

			if (params != null && params.size() > 0) {
				final StringBuilder sb = new StringBuilder();
				sb.append(String.format("OuterInvoke-Method:[%s]", params.get(0))).append("Params:[");
				for (int i = 1; i < params.size(); i++) {
					sb.append(params.get(i)).append(",");
				}
				sb.append("]");
				logger.debug(sb.toString());
			}
		}
    }
	
}
