/*
 * Builds, merges and clears per-instance dynamic process fragments, which are stored as dynamic
 * resource records, and refreshes the cached process model after each change. createDynProcess
 * clones the instance's BPMN model and lets a type-specific processor from getDynProcessHandler
 * build the fragment. It then serialises one JSON graph per supported language and inserts a
 * record. The clear methods delete matching runtime and historic records. Every successful create
 * or clear ends in updateBpmnModel, which stamps a shared modify time, evicts caches and reloads
 * the model. The public methods other than clearAddsignAfterByTaskIdAndOwerId read the command
 * context from Context, so they must run inside an engine command.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class DynProcessProcessorHelper {
	
	/**
	 * Returned by both clearDynProcess methods when no record matches; in that case nothing is
	 * deleted and updateBpmnModel is not called.
	 */
	private static final String NORESOURCE ="noresource";
    /**
     * Returned by both clearDynProcess methods after matching runtime and historic records are
     * deleted and the model is refreshed.
     */
    public static final String CLEARSUCESS = "clearSuccess";
	
	/**
	 * 创建动态流程
	 * 
	 * @param execution
	 * @param flowNode
	 * @param dynamicType
	 * @param params
	 * @return
	 */
	public static SequenceFlow createDynProcess(ExecutionEntity execution, FlowNode flowNode, 
			String dynamicType, Map<String, Object> params) {
		// The model is looked up by definition and instance; the handler then edits the clone
		// newBpmnModel rather than the model returned here.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution
				.getProcessDefinitionId(), execution.getProcessInstanceId());
		BpmnModel newBpmnModel = bpmnModel.clone();
		BpmnModel dynBpmnModel = new BpmnModel();
		kd.bos.workflow.bpmn.model.Process dynProcess = new kd.bos.workflow.bpmn.model.Process();
		dynBpmnModel.addProcess(dynProcess);
		// This type is read from the execution and differs from the dynamicType argument. It only
		// decides whether the activity instance id is recorded, while dynamicType picks the
		// handler and the activity id rule.
		String type = DynamicFlowUtil.getDynamicType(execution);
		Lang[] supportLangs = WfUtils.getSupportLangs();
		// One empty model per supported language, keyed by the Lang name; the handler fills them
		// and the loop below serialises each one.
		Map<String, BpmnModel> mulBpmnModel = new HashMap<>(supportLangs.length);
		for (Lang lang : supportLangs) {
			mulBpmnModel.put(lang.name(), new BpmnModel());
		}
		IDynProcessProcessor dynProcessHandler = getDynProcessHandler(dynamicType);
		SequenceFlow flow = dynProcessHandler.createDynProcess(execution, flowNode.getId(), newBpmnModel, dynBpmnModel, 
				dynProcess, mulBpmnModel, params);
		ILocaleString content = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			String key = lang.name();
			// Graphic info is added to each language model before it is converted to JSON, so
			// content ends up holding one JSON graph per language key.
			DynProcessProcessorUtil.addFlowGraphicInfo(newBpmnModel, mulBpmnModel.get(key), dynProcess);
			String dynBpmnModelJson = GraphCodecUtils.convertBpmnModelToJSON(mulBpmnModel.get(key));
			content.put(key, dynBpmnModelJson);
		}
		CommandContext commandContext = Context.getCommandContext();
		DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
		DynamicResourceEntity dynamicResourceEntity = dynamicResourceEntityManager.create();
		// The name comes from the main process number; for example, number P01 gives
		// "dyn.P01.bpmn20.json".
		dynamicResourceEntity.setName("dyn." 
		        + newBpmnModel.getMainProcess().getNumber() 
		        + ".bpmn20.json");
		dynamicResourceEntity.setProcessDefineId(execution.getProcessDefinitionId());
		dynamicResourceEntity.setProcessInstanceId(execution.getProcessInstanceId());
		// 驳回类型的动态流程不记录活动实例id
		if(!VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(type) && !VariableConstants.DYNTYPE_REJECT.equals(type))
			dynamicResourceEntity.setActivityInstanceId(execution.getCurrentActInstId());
		// The activity id defaults to the returned flow's id. For both free-flow types and
		// addsignafter, the block below overwrites it with the node's own id, even when flow is
		// null.
		if(flow != null)
		    dynamicResourceEntity.setActivityId(flow.getId());
		if(VariableConstants.DYNTYPE_FREEFLOW.equals(dynamicType) || VariableConstants.DYNTYPE_FREEFLOW_AFTERNODE.equals(dynamicType)
		        || "addsignafter".equals(dynamicType)) {
			dynamicResourceEntity.setActivityId(flowNode.getId());
		}
		dynamicResourceEntity.setContent(content);
		dynamicResourceEntity.setType(dynamicType);
		// The owner is the current user id parsed as a long; a non-numeric id throws
		// NumberFormatException before the insert.
		dynamicResourceEntity.setOwnerId(Long.parseLong(RequestContext.get().getUserId()));
		dynamicResourceEntity.setTaskId(execution.getCurrentTaskId());
		// The record is inserted before updateBpmnModel runs, so the cache reload that follows
		// happens after the new resource is written.
		dynamicResourceEntityManager.insert(dynamicResourceEntity);
		updateBpmnModel(execution, commandContext);
		return flow;
	}
	
	/**
	 * 清空动态流程
	 * 
	 * @param execution
	 * @param dynamicType
	 * @return
	 */
	public static String clearDynProcess(ExecutionEntity execution, String dynamicType) {
		// A record must match the instance, the current activity, the current activity instance
		// and the type to be found or deleted.
		QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter qActivityId = new QFilter("activityid", "=", execution.getActivityId());
		QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		QFilter qType = new QFilter("type", "=", dynamicType);
		QFilter[] qFilters = {qActivityId, qActInstId, qType, qInstanceId};
		CommandContext commandContext = Context.getCommandContext();
		List<DynamicResourceEntity> findByQueryFilters = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		// A null or empty result returns NORESOURCE without touching the database or the caches.
		if(findByQueryFilters == null || findByQueryFilters.isEmpty()){
		    return NORESOURCE;
		}
		// The same filters are used on both the runtime and historic resource tables, so both
		// copies are removed together.
		commandContext.getDynamicResourceEntityManager().deleteByFilters(qFilters);
		commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(qFilters);
		updateBpmnModel(execution, commandContext);
		return CLEARSUCESS;
	}

	/**
	 * Deletes the records for one task whose owner is in trusteeIds. There is no existence check,
	 * so the model is refreshed even when nothing matched. It uses the command context passed in
	 * rather than the one from Context.
	 */
	public static void clearAddsignAfterByTaskIdAndOwerId(Long processInstanceId, Long taskId, List<Long> trusteeIds, CommandContext commandContext) {
		DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
		HistoricDynamicResourceEntityManager historicDynamicResourceEntityManager = commandContext.getHistoricDynamicResourceEntityManager();
		QFilter taskQFilter = new QFilter("taskId", "=", taskId);
		QFilter ownerQFilter = new QFilter("ownerId", "in", trusteeIds);
		QFilter[] qFilters = {taskQFilter, ownerQFilter};
		dynamicResourceEntityManager.deleteByFilters(qFilters);
		historicDynamicResourceEntityManager.deleteByFilters(qFilters);
		// The execution is fetched by the process instance id and must exist, because
		// updateBpmnModel dereferences it.
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(processInstanceId);
		updateBpmnModel(execution, commandContext);
	}

	/**
	 * 
	 * 清除指定实例指定节点上的指定类型的动态流程
	 * 
	 * @param procInstId
	 * @param activityId
	 * @param dynamicType
	 * @return
	 */
	public static String clearDynProcess(Long procInstId , String activityId, String dynamicType) {
		QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
        // Only records whose activity instance id is 0 match here, so resources tied to a specific
        // activity instance are left alone.
        QFilter qActInstId = new QFilter("activityinstanceid", "=", 0);
        QFilter qActivityId = new QFilter("activityid", "=", activityId);
        QFilter qType = new QFilter("type", "=", dynamicType);
        QFilter[] qFilters = {qInstanceId , qType, qActivityId, qActInstId};
		CommandContext commandContext = Context.getCommandContext();
		List<DynamicResourceEntity> findByQueryFilters = commandContext.getDynamicResourceEntityManager()
                .findByQueryFilters(qFilters);
		if(findByQueryFilters == null || findByQueryFilters.isEmpty()){
		    return NORESOURCE;
		}
		commandContext.getDynamicResourceEntityManager().deleteByFilters(qFilters);
		commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(qFilters);
		// The instance is looked up by id because only the id is passed in; updateBpmnModel needs
		// an execution.
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
		updateBpmnModel(execution, commandContext);
		return CLEARSUCESS;
	}
	
	/**
	 * 设置动态流程的根流程最新修改时间，强制更新缓存
	 * 
	 * @param execution
	 * @param commandContext
	 */
	public static void updateBpmnModel(ExecutionEntity execution, CommandContext commandContext) {
		// A single timestamp from the engine clock is shared by the execution, the process
		// instance and the historic instance, so all three carry the same modify date.
		Date modifyDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		execution.setModifyDate(modifyDate);
		ExecutionEntity processInstance = execution.getProcessInstance();
		processInstance.setModifyDate(modifyDate);
		commandContext.getExecutionEntityManager().update(processInstance);
		HistoricProcessInstanceEntityManager hisProcInstManager = commandContext.getHistoricProcessInstanceEntityManager();
		// The historic record is looked up by the instance id and must exist, since setModifyDate
		// is called on it without a null check.
		HistoricProcessInstanceEntity historicProcessInstance = hisProcInstManager.findById(execution.getProcessInstanceId());
		historicProcessInstance.setModifyDate(modifyDate);
		hisProcInstManager.update(historicProcessInstance);
		Long processInstanceId = execution.getProcessInstanceId();
		// Caches are cleared and the model reloaded right away in the current context, so later
		// steps of the same command see the change.
		clearCacheAndReload(commandContext, processInstanceId);
		// When the current command context closes, the cache clear and reload run again in a new
		// transaction. This rebuilds the cached model from a context opened after the current one
		// has finished.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
			@Override
			public void closed(CommandContext commandContext) {
				CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
				CommandConfig commandConfig = commandExecutor
						.getDefaultConfig()
						.transactionRequiresNew();
				commandExecutor.execute(commandConfig, new Command<Void>() {
					public Void execute(CommandContext commandContext) {
						clearCacheAndReload(commandContext, processInstanceId);
						return null;
					}
				});
			}
		});
	}

	/**
	 * Evicts the dynamic-instance cache and the definition cache entry keyed by the instance id,
	 * plus the entry keyed by the scheme id when the historic record has one. A missing historic
	 * record just skips the scheme eviction. The final getBpmnModel call with a null definition id
	 * reloads the model into the cache.
	 */
	private static void clearCacheAndReload(CommandContext commandContext, Long processInstanceId) {
		WfCacheHelper.removeCachedDynamicProcessInstance(processInstanceId);
		commandContext.getDeploymentManager().getProcessDefinitionCache().remove(processInstanceId);
		HistoricProcessInstanceEntity procInst = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
		if(procInst != null && WfUtils.isNotEmpty(procInst.getSchemeId())){
			Long schemeId = procInst.getSchemeId();
			commandContext.getDeploymentManager().getProcessDefinitionCache().remove(schemeId);
		}
		ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
	}
	
	/**
	 * 将动态流程和原流程合并成新的流程定义
	 * @param bpmnModel
	 * @param content
	 * @param dynResourceType
	 */
	public static void mergeDynBpmnModel(BpmnModel bpmnModel, String content, String dynResourceType) {
		// Merging is fully delegated to the processor chosen by the resource type; content is
		// passed through unchanged.
		IDynProcessProcessor dynProcessHandler = getDynProcessHandler(dynResourceType);
		dynProcessHandler.mergeDynBpmnModel(bpmnModel, content);
	}
	
	public static List<IDynamicResourceItem> getDynamicResourceItem(Long taskId, String dynResourceType) {
		WorkflowService wfService = ServiceFactory
				.getService(WorkflowService.class);
		// Fetched through the workflow task service rather than the command context, so this
		// method does not need an active command.
		return wfService.getTaskService().getDynProcessContent(taskId, dynResourceType);
	}

	/**
	 * A new processor is built on every call. Both free-flow types share FreeFlowProcessor, and
	 * any other type, including null, falls back to DynProcessAbstractProcessor.
	 */
	private static IDynProcessProcessor getDynProcessHandler(String type) {
		if("addsignbefore".equals(type)){
			return new AddSignBeforeProcessor();
		}else if("addsignafter".equals(type)){
			return new AddSignAfterProcessor();
		} else if(VariableConstants.DYNTYPE_FREEFLOW.equals(type) || VariableConstants.DYNTYPE_FREEFLOW_AFTERNODE.equals(type)) {
			return new FreeFlowProcessor();
		} else if(VariableConstants.DYNTYPE_TERMINATEEVENT.equals(type)) {
			return new TerminateProcessor();
		} else if(VariableConstants.DYNTYPE_SEQUENCEFLOW.equals(type)) {
			return new DynFlowProcessor();
		}
		return new DynProcessAbstractProcessor();
	}
}
