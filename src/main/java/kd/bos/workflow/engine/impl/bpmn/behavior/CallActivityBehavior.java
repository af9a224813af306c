/*
 * Starts a sub-process for a call activity and later brings its results back into the calling
 * execution. execute builds a variable map from defaults, the resolved operation and the evaluated
 * in-parameters. It then either hands that map to a cross-tenant handler or schedules an
 * asynchronous address-message job, so the sub-process is never started within execute itself.
 * When the sub-process ends, completing copies the out-parameters and the sub-process result into
 * the caller. completed then continues the caller, waits for sibling call activities, or applies a
 * configured bill exception action.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.IOParameter;
import kd.bos.workflow.bpmn.model.MapExceptionEntry;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantArgs;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantInteraction;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFNotFindSubProcessException;

public class CallActivityBehavior extends AbstractBpmnActivityBehavior implements
		SubProcessActivityBehavior {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only through the first constructor and the setter, and exposed through the getter; none
	 * of the other methods in this class read it.
	 */
	protected String processDefinitonKey;
	protected Expression processDefinitionExpression;
	/**
	 * Marked transient, so it is not carried when the behavior is serialized, unlike the other
	 * instance fields.
	 */
	protected transient List<MapExceptionEntry> mapExceptions;
	/**
	 * Read by execute, getActivityId and getDefalutVars; completing instead takes the call
	 * activity from the execution's current flow element.
	 */
	protected CallActivity callActivity;
	
	
	/**
	 * Leaves callActivity null, and execute dereferences it, so that path needs one of the other
	 * constructors.
	 */
	public CallActivityBehavior(String processDefinitionKey,List<MapExceptionEntry> mapExceptions){		
		this.processDefinitonKey = processDefinitionKey;
		this.mapExceptions = mapExceptions;
	}

	public CallActivityBehavior(Expression processDefinitionExpression,List<MapExceptionEntry> mapExceptions,CallActivity callActivity){
		this.processDefinitionExpression = processDefinitionExpression;
		this.mapExceptions = mapExceptions;		
		this.callActivity = callActivity;
	}
	  

	public CallActivityBehavior(CallActivity callActivity) {
		this.callActivity = callActivity;
	}

	@Override
	public void execute(DelegateExecution execution){
		// When the engine is in testing mode or the node is skipped at boot, the execution simply
		// leaves and no sub-process job or cross-tenant trigger is created.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution,callActivity);
		if (WfUtils.isTesting() || skipWhenBoot) {
			leave(execution);
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		// Records this call activity as the last-used deal node on the parent execution.
		commandContext.getTaskHelper().setLastUsedDealNode(execution.getParent(),commandContext,callActivity);
		Map<String, Object> variables = new HashMap<>();
		// Defaults go in first so that in-parameters added later with the same key overwrite them.
		variables.putAll(getDefalutVars((ExecutionEntity) execution));
		variables.put("isCallActity", true);
		
		// The operation is resolved in three steps: the execution's local OPERATION copied in by
		// getDefalutVars; then the address key, which is only present for the process-address call
		// style; then a lookup through getOperation.
		String operation = (String)variables.get(VariableConstants.OPERATION);
		if(operation == null){
			operation = (String)variables.get(AddressProcessJobHandler.CALLACTIVITYADDRESSKEY);
			if(operation == null){
				operation = getOperation(commandContext, execution, variables);
			}
		}
		
		List<IOParameter> inParameters = this.callActivity.getInParameters();
		String businesskey = execution.getBusinessKey();
		String entityNumber = execution.getEntityNumber();
		// Evaluated against the business object identified by the business key and entity number.
		Map<String, Object> inParametersMap = getOtherVars(execution, inParameters, businesskey, entityNumber);
		variables.putAll(inParametersMap);
		// Set after the in-parameters, so an in-parameter named currentActInstId is overwritten;
		// for a BillTaskCallActivity the value is the bill task id rather than the element id.
		variables.put("currentActInstId", getActivityId());

		CrossTenantInfo crossTenantInfo = null;
		// Cross-tenant handling needs both the global switch and an in-parameter isCrossTenant
		// equal to the String "true"; a Boolean true value does not match.
		if (WfConfigurationUtil.isCalculateCrossTenant() && "true".equals(inParametersMap.get("isCrossTenant"))) {
			CrossTenantArgs processInfo=new CrossTenantArgs();
			processInfo.setEntityNumber(entityNumber);
			processInfo.setBusinesskey(businesskey);
			processInfo.setInParameters(inParametersMap);
			Long processInstanceId = execution.getProcessInstanceId();
			processInfo.setProcessInstanceId(processInstanceId);
			processInfo.setProcessDefinitionId(execution.getProcessDefinitionId());
			processInfo.setActivityId(((ExecutionEntity)execution).getActivityId());
			// The interaction is looked up by the current ISV id, and a null interaction leaves
			// crossTenantInfo null so the local job path is taken.
			CrossTenantInteraction crossTenantInformation =
					CrossTenantInformationHelper.getCrossTenantInformation(ISVServiceHelper.getISVInfo().getId());
			crossTenantInfo = crossTenantInformation == null ? null : crossTenantInformation
					.getCrossTenantInformation(processInfo);
		}
		// Only becomes true when a handler exists; without one, the cross-tenant variables stay in
		// the map but the local job is still scheduled.
		boolean isCrossTenant = false;
		if ((crossTenantInfo != null) && crossTenantInfo.isCrossTenant()) {
			variables.put("mainProcessInstanceId", execution.getProcessInstanceId());
			variables.put("subNodeExecutionId", execution.getId());
			// Overrides any initiator set earlier from the historic tasks with the initiator
			// supplied for the target tenant.
			variables.put(VariableConstants.INITIATOR, String.valueOf(crossTenantInfo.getCallActityInitiator()));
			variables.put("targetTenantId", crossTenantInfo.getTargetTenantId());
			variables.put("currentTenantId", RequestContext.get().getTenantId());
			variables.put("isCrossTenant", Boolean.valueOf(true));
			variables.put("currentTenantAccountId", RequestContext.get().getAccountId());
			variables.put("crossTenantInfo", SerializationUtils.toJsonString(crossTenantInfo));

			CrossTenantProcessHandler crossTenantProcessHandler =
					CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
			if (crossTenantProcessHandler != null) {
				crossTenantProcessHandler.tryTriggerProcess(crossTenantInfo, businesskey, operation, entityNumber,
						variables);
				isCrossTenant = true;
			}
		}
		if (!isCrossTenant) {
			// The job carries the whole variable map; the element id is the call activity id even
			// for a BillTaskCallActivity, unlike currentActInstId.
			JobEntity job = commandContext.getJobManager().createAddressMessageJob(businesskey, operation, entityNumber,
					variables);
			job.setProcessInstanceId(execution.getProcessInstanceId());
			job.setProcessDefinitionId(execution.getProcessDefinitionId());
			job.setElementId(this.callActivity.getId());
			commandContext.getJobManager().scheduleAsyncJob(job);
		}
	}
	
	/**
	 * When this node is the boot node, the operation comes from the process instance. Otherwise
	 * the method walks up the parents to the nearest bill execution and uses that execution's
	 * local OPERATION. As a side effect, a comma-separated OPERATIONS value such as "submit,audit"
	 * is copied into variables. If the walk reaches an execution with an empty parent id without
	 * finding a bill execution, the result is null.
	 */
	private String getOperation(CommandContext commandContext,DelegateExecution execution, Map<String, Object> variables){
		String activityId = getActivityId();
		if(activityId != null && activityId.equals(execution.getVariable(VariableConstants.BOOTNODEID))){
			ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
			return (String)processInstance.getVariable(VariableConstants.OPERATION);
		}else{
			ExecutionEntity billExec = (ExecutionEntity)execution;
			while(!billExec.isBillExecution() && WfUtils.isNotEmpty(billExec.getParentId())){
				billExec = billExec.getParent();
			}
			if(billExec != null && billExec.isBillExecution()){
				String ops = (String)billExec.getVariableLocal(VariableConstants.OPERATIONS);
				if(ops != null && ops.contains(",")){
					variables.put(VariableConstants.OPERATIONS, ops);
				}
				return (String)billExec.getVariableLocal(VariableConstants.OPERATION);
			}
		}
		return null;
	}
	
	/**
	 * Returns the bill task id for a BillTaskCallActivity and the element id otherwise; used for
	 * the boot-node comparison and for currentActInstId.
	 */
	private String getActivityId(){
		String activityId = this.callActivity.getId();
		if(this.callActivity instanceof BillTaskCallActivity){
			activityId = ((BillTaskCallActivity)this.callActivity).getBillTaskId();
		}
		return activityId;
	}
	
	/**
	 * Skips parameters with an empty number. A String value starting with "${" is evaluated with
	 * the business object and execution; any other value passes through unchanged. Because
	 * putIfAbsent is used, the first parameter with a given number wins. For example, two
	 * parameters both numbered amount with values 5 and 7 yield amount=5.
	 */
	private Map<String, Object> getOtherVars(DelegateExecution execution,List<IOParameter> inParameters,String businesskey,String entityNumber){
		Map<String, Object> variables = new HashMap<>();
		// Loaded once per call, even when there are no parameters to evaluate.
		DynamicObject businessModel = WfUtils.findBusinessObject(businesskey, entityNumber);
		if (inParameters != null) {
			for (IOParameter p : inParameters) {
				String number = p.getParamNumber();
				Object value = p.getParamValue();
				if (WfUtils.isNotEmpty(number)) {
					if (value instanceof String && ((String) value).startsWith("${")) {
						value = ExpressionCalculatorUtil.parseValue(businessModel, execution, (String) value, null);
					}
					variables.putIfAbsent(number, value);
				}
			}
		}
		
		return variables;
	}
	
	/**
	 * Builds the base variables the job needs to create the sub-process. With the process-address
	 * call style, the parent definition id and the address key are passed on, and the target is
	 * resolved later. With any other style, the call process number must be non-empty and must
	 * have a latest enabled definition; otherwise a WFNotFindSubProcessException is thrown with
	 * the empty or not-exist error code. The definition is only checked here, and just its key is
	 * passed on.
	 */
	private Map<String, Object> getDefalutVars(ExecutionEntity execution) {
		Map<String, Object> variables = new HashMap<>();
		variables.put("jobAction", "createSubProcess");
		variables.put("superExecutionId", execution.getId());
		variables.put("superProcInstId", execution.getProcessInstanceId());
		variables.put(VariableConstants.OPERATION, execution.getVariableLocal(VariableConstants.OPERATION));
		variables.put("rootProcessInstanceId", execution.getRootProcessInstanceId());
		variables.put("calledWay",this.callActivity.getCalledWay());
		
		if(CallActivity.CALLEDWAY_PROCESSADDRESS.equals(this.callActivity.getCalledWay())){
			variables.put(AddressProcessJobHandler.PARENTPROCDEFID,execution.getProcessDefinitionId());
			variables.put(AddressProcessJobHandler.CALLACTIVITYADDRESSKEY, this.callActivity.getAddressKey());
		}else{
			if(!WfUtils.isNotEmpty(this.callActivity.getCallProcessNumber())){
				throw new WFNotFindSubProcessException(WFErrorCode.createProcessEmptyError(), execution.getActivityId(),this.callActivity.getCallProcessNumber());
			}
			CommandContext commandContext = Context.getCommandContext();
			ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(this.callActivity.getCallProcessNumber());
			if(def == null)
				throw new WFNotFindSubProcessException(WFErrorCode.createProcessNotExistError(), execution.getActivityId(),this.callActivity.getCallProcessNumber());
			variables.put("callActivityProcDefKey", this.callActivity.getCallProcessNumber());
		}
		
		// The initiator is taken from the starter of the first historic task the query returns for
		// this process instance; when there are no tasks, no initiator is added.
		QFilter filter = new QFilter("processInstanceId", "=", execution.getProcessInstanceId());
		List<HistoricTaskInstanceEntity> tasks = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{filter});
		if(tasks != null && !tasks.isEmpty()){
			Long initor = tasks.get(0).getStarterId();
			variables.put(VariableConstants.INITIATOR, String.valueOf(initor));
		}
		variables.put("biztraceno", execution.getBizTraceNo());

		return variables;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) {
		try{
			ExpressionManager expressionManager = Context.getProcessEngineConfiguration().getExpressionManager();
			ExecutionEntity executionEntity = (ExecutionEntity)execution;
			CallActivity callActivity;
			if(executionEntity.getCurrentFlowElement() instanceof BillTask){
				BillTask bt = ((BillTask)executionEntity.getCurrentFlowElement());
				callActivity = bt.getCallActivity();
			}else{
				callActivity = (CallActivity)executionEntity.getCurrentFlowElement();
			}
			Object subRet = subProcessInstance.getVariable(VariableConstants.SUBPROCESSRESULT);
			if(subRet != null)
				execution.setTransientVariable(VariableConstants.SUBPROCESSRESULT, subRet);
			
			for (IOParameter ioParameter : callActivity.getOutParameters()) {
				String variKey = ioParameter.getParamNumber();
				if(WfUtils.isEmpty(variKey))
					continue;
				// A result parameter is renamed to the activity id plus an underscore plus the
				// constant, so for an activity CA1 it is stored under "CA1_" followed by the
				// constant; it does not overwrite the transient result variable.
				if(VariableConstants.SUBPROCESSRESULT.equals(variKey))
					variKey = String.format("%s_%s", callActivity.getId(),VariableConstants.SUBPROCESSRESULT);
				
				Object value = null;
				Object pv = ioParameter.getParamValue();
				// Source value precedence: a non-empty source expression is evaluated against the
				// sub-process; otherwise a paramValue starting with "${" is evaluated and any
				// other paramValue is used as-is; otherwise the sub-process variable named by
				// getSource is copied. A null result is still written.
				if (StringUtils.isNotEmpty(ioParameter.getSourceExpression())) {
					Expression expression = expressionManager.createExpression(ioParameter.getSourceExpression().trim());
					value = expression.getValue(subProcessInstance);
				} else if (pv != null) {
					if (String.valueOf(pv).startsWith("${")) {
						Expression expression = expressionManager.createExpression(String.valueOf(pv).trim());
						value = expression.getValue(subProcessInstance);
					} else {
						value = pv;
					}
				} else {
					value = subProcessInstance.getVariable(ioParameter.getSource());
				}
				execution.setVariable(variKey, value);
			}
            transferDynInfoBySubRet(subProcessInstance, executionEntity, subRet);
        }catch (Exception e) {
			// Any failure, including expression errors, is rethrown as a WFException that keeps
			// the original message and cause.
			throw new WFException(e.getMessage(), e);
		}
	}

	/**
	 * 子流程做转派时把转派信息写到super execution为传递给transfer create
	 */
	private void transferDynInfoBySubRet(DelegateExecution subProcessInstance, ExecutionEntity executionEntity,
			Object subRet) {
		// The map is written locally to the calling execution. When the parent is a non-scope
		// multi-instance root, it is also written to that root so the data is visible there; an
		// empty or null map writes nothing.
		Map<String, Object> superExecutionVarMap = CallActivityUtil.getSuperExeVarMap(subProcessInstance, executionEntity, subRet);
		if(WfUtils.isNotEmptyForMap(superExecutionVarMap)) {
			executionEntity.setVariablesLocal(superExecutionVarMap);
            ExecutionEntity miRootExecution = executionEntity.getParent();
            if (miRootExecution != null && !miRootExecution.isScope() && miRootExecution.isMultiInstanceRoot()) {
                miRootExecution.setVariablesLocal(superExecutionVarMap);
            }
		}
	}
	
	@Override
	public void completed(DelegateExecution execution) {
		try{
			ExecutionEntity executionEntity = (ExecutionEntity)execution;
			ExecutionEntity processInstance = executionEntity.getProcessInstance();
			boolean needWaitAllCompleted = CallActivityUtil.isNeedWaitAllCompleted(processInstance);
			// Because of the short-circuit, the completed-count variable is only updated when the
			// process must wait for all call activities.
			boolean allCallActivityCompleted = needWaitAllCompleted && CallActivityUtil.updateCompletedVarAndGetCompletedResult(executionEntity, processInstance);
			CommandContext commandContext = Context.getCommandContext();
			// On a cancel leave type, the flow continues only when waiting is required and every
			// call activity is done; in any other case nothing happens.
			if("cancel".equals(execution.getVariable(VariableConstants.LEAVETYPE)) ){ 							//终止单据流程
				if(needWaitAllCompleted && allCallActivityCompleted){
					CallActivityUtil.skipTaskAndContinue(commandContext, processInstance);
				}
				return;
			}else{
				String exceptionDelayhandleType = (String)execution.getVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE);
				// The delay-handle marker holds an activity id. When it names the current
				// activity, a deferred bill exception is applied: terminate deactivates and saves
				// the execution, and any other scene deletes the execution and then its parent.
				// Both markers are removed afterwards.
				if (execution.getCurrentActivityId().equals(exceptionDelayhandleType)) {
					ExecutionEntityManager executionMgr = Context.getCommandContext().getExecutionEntityManager();
					execution.removeVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE);
					String scense = (String)execution.getVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE);
					boolean billTerminate = (scense != null ? scense.equalsIgnoreCase("terminate"): false);
					if (billTerminate) {
						execution.setActive(false);
						executionMgr.update((ExecutionEntity) execution);
					} else {
						executionMgr.delete(execution.getId());
						executionMgr.delete(execution.getParentId());
					}
					execution.removeVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE);
				} else {
					boolean flag = true;
					Object subRet = execution.getTransientVariable(VariableConstants.SUBPROCESSRESULT);
					String exceptionOp = null;
					// After a bill-abort result, the first process bill exception op whose
					// operation is unsubmit and whose bill number matches this entity supplies the
					// action, and normal continuation is suppressed.
					if(HistoryConstants.ENDTYPE_BILLABORT.equals(subRet)){
						kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
						List<BillExceptionOp> ops = process.getBillExceptionOp();
						for(BillExceptionOp op : ops){
							if("unsubmit".equals(op.getOper()) && op.getBillnumber().equals(execution.getEntityNumber())){
								flag = false;
								exceptionOp = op.getProcaction();
								break;
							}
						}
					}
					// With no exception action and no waiting, the execution is continued
					// asynchronously. When waiting is required and all call activities are done,
					// the task is skipped and the flow continues. When waiting is required but
					// others are still running, nothing happens until a later completion.
					if(flag && !needWaitAllCompleted){
						commandContext.getProcessEngineConfiguration().getTaskHelper().planExecutionOperationAsync(commandContext, (ExecutionEntity)execution);
					}else if(flag && allCallActivityCompleted){
						CallActivityUtil.skipTaskAndContinue(commandContext, processInstance);
					}else if(exceptionOp != null){
						ExecutionEntity billExec = (ExecutionEntity)execution;
						// The command needs the bill execution, which is either this execution or
						// its parent.
						if(!execution.isBillExecution())
							billExec = ((ExecutionEntity)execution).getParent();
						// The two actions differ only in the boolean passed to
						// BillBackOrProcessTerminateCmd: true for draw-back and false for bill
						// delete. Any other action value does nothing.
						if(BillExceptionOp.BIZFLOWDRAWBACK.equals(exceptionOp)){
							new BillBackOrProcessTerminateCmd(billExec,execution.getEntityNumber(),WfUtils.getPromptWordLocaleString("单据例外","AddressProcessJobHandler_60","bos-wf-engine"),true,"unsubmit").execute(commandContext);
						}else if(BillExceptionOp.BILLDELETE.equals(exceptionOp)){
							new BillBackOrProcessTerminateCmd(billExec,execution.getEntityNumber(),WfUtils.getPromptWordLocaleString("单据例外","AddressProcessJobHandler_60","bos-wf-engine"),false,"unsubmit").execute(commandContext);
						}
					}
				}
			}
        }catch (Exception e) {
            throw new WFException(e.getMessage(), e);
        }
	}

	/**
	 * Looks up the latest deployed definition for the key through the deployment manager.
	 */
	protected ProcessDefinition findProcessDefinition(String processDefinitionKey) {
		return Context.getProcessEngineConfiguration().getDeploymentManager()
				.findDeployedLatestProcessDefinitionByKey(processDefinitionKey);
	}

	/**
	 * A null collection gives an empty map; when data objects share a name, the later value
	 * replaces the earlier one.
	 */
	protected Map<String, Object> processDataObjects(Collection<ValuedDataObject> dataObjects) {
		Map<String, Object> variablesMap = new HashMap<>();
		if (dataObjects != null) {
			variablesMap = new HashMap<>(dataObjects.size());
			for (ValuedDataObject dataObject : dataObjects) {
				variablesMap.put(dataObject.getName(), dataObject.getValue());
			}
		}
		return variablesMap;
	}

	/**
	 * Applies the variables to the sub-process instance through setVariables.
	 */
	protected void initializeVariables(ExecutionEntity subProcessInstance, Map<String, Object> variables) {
		subProcessInstance.setVariables(variables);
	}

	public void setProcessDefinitonKey(String processDefinitonKey) {
		this.processDefinitonKey = processDefinitonKey;
	}

	public String getProcessDefinitonKey() {
		return processDefinitonKey;
	}
}
