/*
 * Creates a workflow process instance from a process definition and can also plan its first step
 * on the engine agenda. The public entry points first check that the definition is usable, then
 * build the root execution. They fill in the variables declared in the model, then the caller's
 * variables, then the transient variables, and record history and cross-tenant data-source rows
 * along the way. Next they create the child execution that sits on the start element.
 * Business-flow definitions get an extra inactive bill execution between the root and that child.
 * Message start events of event subprocesses get inactive event-scope executions with message
 * subscriptions. startProcessInstance then hands the child execution to the agenda and dispatches
 * a started event.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFEngineException;

public class ProcessInstanceHelper {
	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Passes false, so the instance and its executions are built but nothing is planned on the
	 * agenda. The caller has to call startProcessInstance later to run it.
	 */
	public ProcessInstance createProcessInstance(ProcessDefinitionEntity processDefinition, String businessKey, String processInstanceName,
			Map<String, Object> variables, Map<String, Object> transientVariables) {

		return createAndStartProcessInstance(processDefinition, businessKey, processInstanceName, variables, transientVariables, false);
	}

	public ProcessInstance createAndStartProcessInstance(ProcessDefinition processDefinition, String businessKey, String processInstanceName,
			Map<String, Object> variables, Map<String, Object> transientVariables) {

		return createAndStartProcessInstance(processDefinition, businessKey, processInstanceName, variables, transientVariables, true);
	}

	protected ProcessInstance createAndStartProcessInstance(ProcessDefinition processDefinition, String businessKey, String processInstanceName,
			Map<String, Object> variables, Map<String, Object> transientVariables, boolean startProcessInstance) {
		Context.getCommandContext();

		// The checks run in this order: definition suspended, process model missing, no start
		// element. Each one throws WFEngineException before any execution or history row is
		// created.
		if (ProcessDefinitionUtil.isProcessDefinitionSuspended(processDefinition.getId())) {
			throw new WFEngineException("Cannot start process instance. Process definition " + processDefinition.getName() + " (id = " + processDefinition.getId()
					+ ") is suspended");
		}

		Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId(), null);

		if (process == null) {
			throw new WFEngineException("Cannot start process instance. Process model " + processDefinition.getName() + " (id = " + processDefinition.getId()
					+ ") could not be found");
		}

		FlowElement initialFlowElement = process.getInitialFlowElement();

		if (initialFlowElement == null) {
			throw new WFEngineException("No start element found for process definition " + processDefinition.getId());
		}

		return createAndStartProcessInstanceWithInitialFlowElement(processDefinition, businessKey, processInstanceName, initialFlowElement, process, variables,
				transientVariables, startProcessInstance);
	}

	@Deprecated
	public ProcessInstance createAndStartProcessInstanceByMessage(ProcessDefinition processDefinition, String messageName,
			Map<String, Object> variables, Map<String, Object> transientVariables) {
		return null;
	}

	/**
	 * Needs an active command context from Context. Returns the root execution, whatever the value
	 * of startProcessInstance; that flag only decides whether the first step is planned.
	 */
	public ProcessInstance createAndStartProcessInstanceWithInitialFlowElement(ProcessDefinition processDefinition, String businessKey,
			String processInstanceName, FlowElement initialFlowElement, Process process, Map<String, Object> variables, Map<String, Object> transientVariables,
			boolean startProcessInstance) {
		CommandContext commandContext = Context.getCommandContext();
		String initiator = null;
		Long schemeId = null;
		Long testingPlanId = null;
		String entityNumber = null;
		Long rootProInstId = null;
		Long superExecutionId = null;
		String bizTraceNo = null;
		String operation = null;

		// These casts throw ClassCastException when a caller stores another type under a known
		// key, for example an Integer under SCHEMEID instead of a Long.
		if (variables != null) {
			initiator = (String) variables.get(VariableConstants.INITIATOR);
			schemeId = (Long) variables.get("SCHEMEID");
			testingPlanId = (Long) variables.get("testingPlanId");
			rootProInstId = (Long) variables.get("rootProcessInstanceId");
			entityNumber = (String) variables.get("entityNumber");
			superExecutionId = (Long) variables.get("superExecutionId");
			bizTraceNo = (String) variables.get("biztraceno");
			operation = (String) variables.get(VariableConstants.OPERATION);
		}
		// The entity number falls back first to the "_entityNumber_" variable and, if still empty,
		// to the definition's entry bill. The cast at the next step assumes the definition is a
		// ProcessDefinitionEntity.
		if (entityNumber == null && variables != null) {
			entityNumber = (String) variables.get("_entityNumber_");
		}
		if (WfUtils.isEmpty(entityNumber)) {
			entityNumber = ((ProcessDefinitionEntity) processDefinition).getEntraBill();
		}
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().createProcessInstanceExecution(processDefinition,
				businessKey, entityNumber, initiator, schemeId, testingPlanId, rootProInstId, superExecutionId);

		ProcessDefinitionEntity processDefinitionEntity = commandContext.getProcessDefinitionEntityManager().findById(processDefinition.getId());
		// An instance counts as a subprocess only when the stored definition's primarySubprocess
		// is exactly "sub". A missing definition leaves the flag unset.
		if (processDefinitionEntity != null && "sub".equals(processDefinitionEntity.getPrimarySubprocess())) {
			processInstance.setSubProcess(true);
		}
		// 处理跨租户流程时，记录下关联实体编号对应的业务对象单据编号
		recordTrdBusinessObjectDataSource(commandContext, entityNumber, businessKey, processInstance.getId(), variables);

		// 控制台调用之前可传入单据编号
		processInstance.setBizTraceNo(bizTraceNo);

		// Must run before getStarUserNameFormat, because processVariables may replace the start
		// user id with the bizApplier default, and the formatted name is then built for that user.
		processInstance.setVariablesLocal(processVariables(process.getVariables(), processInstance));
		processInstance.setStarUserNameFormat(getStarUserNameFormat(processInstance));

		// 流程模型上没有业务id时，按流程编号查找流程定义取业务id
		String businessId = process.getBusinessId();
		String number = process.getNumber();
		// Falls back to a query on key equal to the process number. It takes the business id of
		// the first definition returned and ignores any others.
		if (StringUtils.isBlank(businessId)) {
			QFilter[] filters = { new QFilter("key", "=", number) };
			List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(filters);
			if (CollectionUtils.isNotEmpty(procDefs) && procDefs.get(0) != null) {
				businessId = procDefs.get(0).getBusinessId();
			}
		}
		processInstance.setBusinessId(businessId);

		commandContext.getHistoryManager().recordProcessInstanceStart(processInstance, initialFlowElement);

		if (variables != null) {
			// Normalises STARTAPPID in the caller's map. Example: if it is "wftask", the entity's
			// app number is set first, then the configured app id for the entity replaces it when
			// non-empty. If neither is found, "wftask" stays. If it started empty and the entity
			// has no app number, the key is removed.
			Object appNumber = variables.get(VariableConstants.STARTAPPID);
			// 这个应用编号可能为null 或者是 wftask 这种情况下应该需要更加详细的 appId
			if (WfUtils.isEmptyString(appNumber) || "wftask".equals(appNumber)) {
				// 优先使用业务实体配置的应用编号
				String appIdOfEntity = EntityMetadataCache.getDataEntityType(entityNumber).getBizAppNumber();
				if (WfUtils.isNotEmpty(appIdOfEntity)) {
					variables.put(VariableConstants.STARTAPPID, appIdOfEntity);
				}
			}
			// 当appNmuber为 wftask 时，再根据业务实体取应用编号
			if ("wftask".equals(appNumber)) {
				// 这里可能会取得null值
				String checkRightAppId = WfConfigurationUtil.getAppIdForEntityNumber(entityNumber);
				if (WfUtils.isNotEmpty(checkRightAppId)) {
					variables.put(VariableConstants.STARTAPPID, checkRightAppId);
				}
			}
			if (WfUtils.isEmptyString(variables.get(VariableConstants.STARTAPPID))) {//移除场景为空的情况
				variables.remove(VariableConstants.STARTAPPID);
			}
		}

		if (variables != null) {
			// The blacklist filter removes keys from the caller's own map before the copy, so
			// blacklisted values are never stored on the instance and are also gone from the map
			// the caller passed in.
			filterInValidVariables(variables);
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				processInstance.setVariable(entry.getKey(), entry.getValue());
			}
		}

		// Transient variables skip the blacklist filter and are copied as given.
		if (transientVariables != null) {
			for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
				processInstance.setTransientVariable(entry.getKey(), entry.getValue());
			}
		}

		// Set processInstance name
		if (processInstanceName != null) {
			// The name is set on the runtime entity and written to history, so both show the same
			// localized name.
			LocaleString name = new LocaleString(processInstanceName);
			processInstance.setName(name);
			commandContext.getHistoryManager().recordProcessInstanceNameChange(processInstance.getId(), name);
		}

		// ENTITY_INITIALIZED fires after variables and name are set but before any child execution
		// exists, so listeners see an instance with no executions under it.
		if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
					ActivitiEventBuilder.createEntityWithVariablesEvent(ActivitiEventType.ENTITY_INITIALIZED, processInstance, variables, false));
		}

		ExecutionEntity execution = null;
		ProcessDefinitionEntity procdef = commandContext.getProcessDefinitionEntityManager().findById(processInstance.getProcessDefinitionId());
		if ("BizFlow".equals(procdef.getType())) {
			BizFlowUtil.setExecutionBatchNumber(processInstance);
			// 在创建出来实例之后，弄一个子execution，表示单据执行的流程，且inActive。这个scope用于最后完结之后，去更新结束单据的状态和推送历史表的数据。
			ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
			// For business flows the chain is root, then an inactive bill execution that carries
			// the OPERATION local, then the child that runs the start element.
			ExecutionEntity billExecution = executionMgr.createChildExecution(processInstance);
			billExecution.setBillExecution(true);
			billExecution.setActive(false);
			if (WfUtils.isNotEmpty(operation)) {
				billExecution.setVariableLocal(VariableConstants.OPERATION, operation);
			}
			// Persists the bill flag, the inactive state and the operation before the branch child
			// is created under it.
			executionMgr.update(billExecution);
			// 创建分支的子execution。
			execution = executionMgr.createChildExecution(billExecution);
			// 只有主流程写数据才合适，子流程是不能写的。superExecutionId=null表示是主流程。
			if (superExecutionId == null) {
				commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(execution, initialFlowElement);
			}
		} else {
			execution = commandContext.getExecutionEntityManager().createChildExecution(processInstance);
		}

		// 用于区分自由流，记录最后一个处理节点常量
		execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.STARTPROCESSINSTANCE);

		// The agenda continues from this element when the child execution is planned.
		execution.setCurrentFlowElement(initialFlowElement);

		// Writes the child instance id into the parent under "<activityId>.subProcessInstanceId".
		// For example, a parent at activity "usertask1" gets the key
		// "usertask1.subProcessInstanceId".
		if (WfUtils.isNotEmpty(superExecutionId)) {
			// 子流程里，记录子流程信息到父流程变量和历史记录
			ExecutionEntity superExecution = commandContext.getExecutionEntityManager().findById(superExecutionId);
			if (superExecution != null) {
				superExecution.setVariable(String.format("%s.%s", superExecution.getActivityId(), "subProcessInstanceId"), processInstance.getId());
				commandContext.getHistoryManager().recordSubProcessInstanceStart(superExecution, processInstance, initialFlowElement);
			}
		}

		// Free flow only runs when DYNTYPE equals DYNTYPE_FREEFLOW. The model string taken from
		// the variables drives createDynProcess, and the start element must be a FlowNode or the
		// cast throws.
		if (variables != null && VariableConstants.DYNTYPE_FREEFLOW.equals(variables.get(VariableConstants.DYNTYPE))) {
			Map<String, Object> params = new HashMap<>();
			params.put(VariableConstants.FREEFLOWMODELSTR, variables.get(VariableConstants.FREEFLOWMODELSTR));
			execution.setVariable(VariableConstants.FREEFLOWSOURCE, VariableConstants.FREEFLOWSOURCE_ADDRESS);// 设置自由流来源地址标记
			DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) initialFlowElement, VariableConstants.DYNTYPE_FREEFLOW, params);
		}

		// 设置事件子流程
		for (FlowElement flowElement : process.getFlowElements()) {
			// Only event subprocesses at the top level of the process are scanned. For each start
			// event inside one, only its first event definition is looked at, and only message
			// definitions lead to a subscription.
			if (flowElement instanceof EventSubProcess) {
				EventSubProcess eventSubProcess = (EventSubProcess) flowElement;
				for (FlowElement subFle : eventSubProcess.getFlowElements()) {
					if (subFle instanceof StartEvent) {
						StartEvent startEvent = (StartEvent) subFle;
						if (CollectionUtil.isNotEmpty(startEvent.getEventDefinitions())) {
							EventDefinition eventDefinition = startEvent.getEventDefinitions().get(0);
							if (eventDefinition instanceof MessageEventDefinition) {
								MessageEventDefinition messageEventDefinition = (MessageEventDefinition) eventDefinition;
								// When the model holds a message with the given id, the reference
								// is replaced by that message's name, so the subscription is
								// stored under the name.
								BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(),null);
								// 所有js的消息开始事件都会做冗余的messageRef
								if(bpmnModel.containsMessageId(messageEventDefinition.getMessageRef())) {
									messageEventDefinition.setMessageRef(bpmnModel.getMessage(messageEventDefinition.getMessageRef()).getName());
								}
								// Each message start event gets its own inactive event-scope child
								// of the root. When the event subprocess has its own subprocess
								// id, that id replaces the child's definition id.
								ExecutionEntity messageEventExecution = commandContext.getExecutionEntityManager().createChildExecution(processInstance);
								messageEventExecution.setCurrentFlowElement(startEvent);
								messageEventExecution.setEventScope(true);
								messageEventExecution.setActive(false);
								if(eventSubProcess.getSubProcessId() != null){
									messageEventExecution.setProcessDefinitionId(Long.valueOf(eventSubProcess.getSubProcessId()));
								}
								commandContext.getEventSubscriptionEntityManager().insertMessageEvent(messageEventDefinition.getMessageRef(),
										messageEventExecution);
							}
						}
					}
				}
			}
		}

		logger.debug(String.format("start processInstance[%s]", processInstance.getId()));

		if (startProcessInstance) {
			startProcessInstance(processInstance, commandContext, variables, execution);
		}
		return processInstance;
	}

	/**
	 * Writes nothing unless variables are non-empty, the entity number and business key are
	 * non-blank, and isCrossTenant reads as true. Only Boolean.TRUE or the string "true" in any
	 * case pass; a missing key reads as "null" and gives false. Otherwise it stores a "CT" record
	 * with the tenant details as JSON, caches the same JSON under entity number and business key,
	 * and adds the entity to the cross-tenant whitelist.
	 */
	private void recordTrdBusinessObjectDataSource(CommandContext commandContext, String entityNumber, String businessKey, Long procInstId,
			Map<String, Object> variables) {
		if (WfUtils.isEmptyForMap(variables) || StringUtils.isBlank(entityNumber) || StringUtils.isBlank(businessKey)) {
			return;
		}
		boolean isCrossTenant = Boolean.parseBoolean(String.valueOf(variables.get("isCrossTenant")));
		if (!(isCrossTenant)) {
			return;
		}
		String dataSourceType = "";
		String sourceDetails = "";
		JSONObject dataSourceDetailsJson = new JSONObject();
		if (isCrossTenant) {
			dataSourceType = "CT";
			Object currentTenantId = variables.get("currentTenantId");
			Object targetTenantId = variables.get("targetTenantId");
			Object crossTenantInfo = variables.get("crossTenantInfo");
			dataSourceDetailsJson.put("dataSourceType", dataSourceType);
			dataSourceDetailsJson.put("currentTenantId", currentTenantId);
			dataSourceDetailsJson.put("targetTenantId", targetTenantId);
			dataSourceDetailsJson.put("crossTenantInfo", crossTenantInfo);
		}
		sourceDetails = SerializationUtils.toJsonString(dataSourceDetailsJson);
		HistoricTrdDataSourceRecordEntity recordEntity = commandContext.getHistoricTrdDataSourceRecordEntityManager().create(entityNumber, businessKey, procInstId,
				dataSourceType, sourceDetails);
		commandContext.getHistoricTrdDataSourceRecordEntityManager().insert(recordEntity, false);
		WfCacheHelper.putTrdBusinessObjectDataSource(entityNumber, businessKey, sourceDetails);
		WfConfigurationUtil.updateCrossTenantEntityNumberWhiteList(entityNumber);
	}

	/**
	 * Loads the start user from bos_user and takes the participant display rule of the main
	 * process's first user task. The rule is an empty LocaleString when there is no user task, and
	 * null when that task has no participant. The result is the formatted entry for the start user
	 * id, or null if the map has none.
	 */
	private ILocaleString getStarUserNameFormat(ExecutionEntity processInstance) {
		Long starUserId = processInstance.getStartUserId();
		DynamicObject[] usersArray = BusinessDataServiceHelper.load("bos_user",
				"id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
				new QFilter[] { new QFilter("id", "=", starUserId) });
		// Copies the loaded array into a collection because getParticipantDisplayValue takes a
		// DynamicObjectCollection. An unknown user id gives an empty collection.
		DynamicObjectCollection users = new DynamicObjectCollection();
		for (int i = 0; i < usersArray.length; i++) {
			users.add(usersArray[i]);
		}
		Long processInstanceId = processInstance.getProcessInstanceId();
		Long processDefinitionId = processInstance.getProcessDefinitionId();
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
		Process process = bpmnModel.getMainProcess();
		UserTask userTask = BpmnModelUtil.getFirstUserTask(process); // 流程中第一个人工节点
		ILocaleString disPlayInfo = new LocaleString();
		if (userTask != null) {
			ParticipatantModel participantModel = userTask.getParticipant(); // 流程中第一个人工节点的参与人描述规则(存在没有定义参与人的情况)
			// The per-instance multilingual value is looked up under
			// "<activityId>.participant.displayInfo", with the model's display info passed
			// alongside.
			disPlayInfo = participantModel == null ? null
					: BpmnModelUtil.getMultiLangFieldValue(processInstanceId, String.format("%s.participant.displayInfo", processInstance.getActivityId()),
							participantModel.getDisplayInfo()); // 描述规则以实例上的为准
		}
		Map<Long, ILocaleString> userNameFormat = ParticipantExpressionParsing.getParticipantExpressionParsing().getParticipantDisplayValue(users,
				processInstance, disPlayInfo, processInstance.getEntityNumber(), processInstance.getBusinessKey()); // 发起人名称格式化
		return userNameFormat.get(starUserId);
	}

	/**
	 * When no execution is passed, the first entry of the instance's child executions is planned.
	 * An instance with no children would fail at get(0).
	 */
	public void startProcessInstance(ExecutionEntity processInstance, CommandContext commandContext, Map<String, Object> variables, ExecutionEntity execution) {
		if (execution == null) {
			execution = (ExecutionEntity) processInstance.getExecutions().get(0);
		}

		logger.debug(String.format("planContinueProcessOperation execution[%s],size is [%s]", execution.getId(), processInstance.getExecutions().size()));

		// This only plans the continue operation on the agenda. The started event below is
		// dispatched right after it is planned.
		Context.getAgenda().planContinueProcessOperation(execution);

		if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			Context.getProcessEngineConfiguration().getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createProcessStartedEvent(processInstance, variables, false));
		}
	}

	/**
	 * Maps each data object's name to its value. A later object with the same name overwrites an
	 * earlier one, and a null collection gives an empty map.
	 */
	protected Map<String, Object> processDataObjects(Collection<ValuedDataObject> dataObjects) {
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		// convert data objects to process variables
		if (dataObjects != null) {
			for (ValuedDataObject dataObject : dataObjects) {
				variablesMap.put(dataObject.getName(), dataObject.getValue());
			}
		}
		return variablesMap;
	}

	/**
	 * Builds the instance-local variables from the model's definitions. Definitions with an empty
	 * default are skipped, GROUPBY is split from its realValue, and every other default is
	 * evaluated as an expression. BIZAPPLIER and BIZAPPLIERNAME are always present in the result.
	 * They fall back to the start user when the model has no bizApplier default, including one
	 * whose default is empty.
	 */
	public Map<String, Object> processVariables(List<Variable> variables, ExecutionEntity processInstance) {
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		Long startUserId = processInstance.getStartUserId();
		// 这里要求bizApplier，必须设值，因此用else处理。
		if (variables != null && variables.size() > 0) {
			boolean isContainsBizapplier = false;
			for (Variable var : variables) {
				//这个地方是防止BPMNModel中有定义BizAdpplier这种情况，这里没有defaultValue，它还是在BPMNModel中有定义，所以后面有Dest的时候，针对BizApplier单独处理
				if (WfUtils.isEmpty((String) var.getDefaultValue())) {
					continue;
				} else if (VariableConstants.GROUPBY.equals(var.getName())) {
					//任务组默认值比较特殊，取得是realValue，对其进行处理拆分
					variablesMap.put("groupby_id", var.getId());
					String realValue = var.getRealValue();
					if (WfUtils.isNotEmpty(realValue)) {
						setGroupInfo(realValue, variablesMap);
					}
					continue;
				}

				Object defaultValue = ExpressionCalculatorUtil.parseValue(null, processInstance, (String) var.getDefaultValue(), null);
				if (VariableConstants.BIZAPPLIER.equals(var.getName())) {
					isContainsBizapplier = true;
					try {
						// A null expression result passes the cast, so null becomes the applier
						// and the start user id. A non-Long result, or any exception from
						// setBizApplier, reaches the catch. The catch keeps the original start
						// user, because setStartUserId runs only after setBizApplier succeeds.
						Long bizApplier = (Long) defaultValue;
						setBizApplier(bizApplier,variablesMap);
						processInstance.setStartUserId(bizApplier);
					} catch (Exception e) {
						setBizApplier(startUserId,variablesMap);
					}
				} else {
					variablesMap.put(var.getName(), defaultValue);
				}
			}

			// BPMNModel中没有bizapplier定义，直接设值处理
			if(!isContainsBizapplier) {
				setBizApplier(startUserId,variablesMap);
			}
		} else { // 如果没定义变量，也把 BizApplier设默认值
			setBizApplier(startUserId,variablesMap);
		}

		return variablesMap;
	}

	/**
	 * Parses the JSON object and renames three keys into the variables map. For example,
	 * {"groupbynode":"n1","showinfo":"x"} gives groupby_node=n1 and groupby_name=x. Any other key
	 * is ignored.
	 */
	private void setGroupInfo(String defaultValue,Map<String, Object> variablesMap) {
		Map<String, Object> groupInfo = (Map<String, Object>) SerializationUtils.fromJsonString(defaultValue, Map.class);
		for (Map.Entry<String, Object> entry : groupInfo.entrySet()) {
			String key = entry.getKey();
			if ("groupbynode".equals(key)) {
				variablesMap.put("groupby_node", entry.getValue());
			} else if ("settinginfo".equals(key)) {
				variablesMap.put("groupby_rule", entry.getValue());
			} else if ("showinfo".equals(key)) {
				variablesMap.put("groupby_name", entry.getValue());
			}
		}
	}

	/**
	 * Stores the applier id and the "name" entry of the user info looked up for that id. The name
	 * is stored as null when the info has no such entry.
	 */
	private void setBizApplier(Long bizApplier, Map<String, Object> variablesMap) {
		variablesMap.put(VariableConstants.BIZAPPLIER, bizApplier);
		Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(bizApplier);
		String bizApplierName = (String) userInfo.get("name");
		variablesMap.put(VariableConstants.BIZAPPLIERNAME, bizApplierName);
	}

	/**
	 * 过滤黑名单中配置的变量
	 */
	public static void filterInValidVariables(Map<String, Object> variables) {
		// The blacklist is split on commas and matched by exact key, with no trimming. For
		// example, "a, b" blocks "a" and " b" but not "b". Entries are removed through the
		// iterator, which is the way to delete from a map while iterating over it.
		String inValidVars = WfConfigurationUtil.getVarsBlackList();
		if (WfUtils.isNotEmpty(inValidVars) && WfUtils.isNotEmptyForMap(variables)) { // 如果黑名单为空，就认为要过滤的变量为空
			List<String> inVars = Arrays.asList(inValidVars.split(","));
			if (WfUtils.isNotEmptyForCollection(inVars)) {
				Set<Map.Entry<String, Object>> sets = variables.entrySet();
				Iterator<Map.Entry<String, Object>> iter = sets.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					if (inVars.contains(entry.getKey())) {
						iter.remove();
					}
				}
			}
		}
	}

}
