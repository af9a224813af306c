/*
 * Routes the dynamic partial settings of a process to type-specific IModelProcessor instances, in
 * both directions. disposeDynamicPartial walks a process's partials and lets each processor add
 * SQL and parameter rows to a shared ModelProcessorContext. It then queues one batch per distinct
 * SQL string on the current command context's SQL session. updateBpmnModelDynamicPartial queries
 * the stored entities of each processor and writes them back into a BpmnModel. A non-empty modelId
 * selects the model path; otherwise procDefId and schemeId are used.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.service.WorkflowService;

public class DynamicPartialHelper {
	
	/**
	 * Filled once by the static block and only read afterwards; the five participant-style keys
	 * each get their own ParticipantProcessor instance.
	 */
	private static Map<String, IModelProcessor> processorMap = new HashMap<String, IModelProcessor>();
	
	static{
		processorMap.put(DynamicPartialConstant.PARTICIPANT, new ParticipantProcessor());
		processorMap.put(DynamicPartialConstant.MSGRECEIVER, new ParticipantProcessor());
		processorMap.put(DynamicPartialConstant.PERSONRANGESETTING, new ParticipantProcessor());
		processorMap.put(DynamicPartialConstant.AUTOCIRCULATOR, new ParticipantProcessor());
		processorMap.put(DynamicPartialConstant.AUTOCOORDINATOR, new ParticipantProcessor());
		processorMap.put(DynamicPartialConstant.CONDITION, new ConditionalRuleProcessor());
		processorMap.put(DynamicPartialConstant.SUBJECT, new BillSubjectProcessor());
		processorMap.put(DynamicPartialConstant.BILLSETTING, new BillSettingProcessor());
	}
	
	private DynamicPartialHelper(){
	}

	public static void disposeDynamicPartial(kd.bos.workflow.bpmn.model.Process process, Long modelId, Long procDefId, Long schemeId){
		Map<String, List<DynamicModelPartial>> dynamicPartial = process.getDynamicModelPartial();
		List<DynamicModelPartial> partials = null;
		IModelProcessor processor = null;
		ModelProcessorContext context = new ModelProcessorContext();
		
		// Any partial type other than condition or subject must have an entry in processorMap,
		// because the lookup result is used without a null check.
		for(Map.Entry<String, List<DynamicModelPartial>> entry : dynamicPartial.entrySet()){
			partials = entry.getValue();
			for(DynamicModelPartial partial : partials){
				String type = partial.getPartial().getPartialType();
				
				// condition and subject partials are not handled here
				if("condition".equals(type) || "subject".equals(type)){
					continue;
				}
				
				processor = processorMap.get(type);
				// The model path passes only modelId; the definition path passes procDefId and
				// schemeId instead.
				if(!WfUtils.isEmpty(modelId)){
					processor.process(context, modelId, partial);
				}else{
					processor.process(context, partial, procDefId, schemeId);
				}
			}
		}
		
		// The SQL is queued only after every partial has been processed, so all rows collected
		// under one SQL string go into a single BatchSQLInfo.
		CommandContext commandContext = Context.getCommandContext();
		for(Map.Entry<String, List<Object[]>> entry : context.getSqlParamMap().entrySet()){
			String sql = entry.getKey();
			List<Object[]> params = entry.getValue();
			BatchSQLInfo info = new BatchSQLInfo(sql, params, 500);
			commandContext.getDbSqlSession().addBatchSQLInfo(info);
		}
	}
	
	public static void updateBpmnModelDynamicPartial(BpmnModel bpmnModel, Long modelId, Long procDefId, Long schemeId) {
		WorkflowService wfService = WfUtils.getWfService();
		RepositoryService repositoryService = wfService.getRepositoryService();
		IModelProcessor processor = null;
		// Records the entity numbers already queried, so processors that report the same entity
		// number read it only once, whichever map entry is reached first.
		Set<String> entityNumberSet = new HashSet<>(processorMap.size());
		for (Map.Entry<String, IModelProcessor> entry : processorMap.entrySet()) {
			QFilter filter1 = null;
			QFilter filter2 = null;
			QFilter filter3 = null;
			String key = entry.getKey();
			processor = entry.getValue();
			if (entityNumberSet.contains(processor.getEntityNumber())) {
				continue;
			}
			// On the model path, the condition, subject and billSetting keys are skipped, and rows
			// are limited to this model with type "person".
			if (!WfUtils.isEmpty(modelId)) {
				if (isCondSubBillSettingPartial(key)){
					continue;
				}
				filter1 = new QFilter("modelid", "=", modelId);
				filter2 = new QFilter("type", "=", "person");
			}else {
				// On the definition path, rows are filtered by the processor's own definition
				// field. Participant keys also require type "person" and add the schemeId filter
				// only when schemeId is set; otherwise filter2 and filter3 stay null.
				filter1 = new QFilter(processor.getProcessDefinitionField(), "=", procDefId);
				if (isParticipantProcessor(key)) {
					filter2 = new QFilter("type", "=", "person");
					filter3 = WfUtils.isNotEmpty(schemeId) ? new QFilter("schemeId", "=", schemeId) : null;
				}
			}
			List<AbstractEntity> entities = repositoryService.findEntitiesByFilters(processor.getEntityNumber(), new QFilter[]{filter1,filter2,filter3});
			// The number is marked as done even when no rows come back.
			entityNumberSet.add(processor.getEntityNumber());
			if (entities != null && !entities.isEmpty()) {
				processor.updateBpmnModel(bpmnModel, entities);
			}
		}
	}
	
	/**
	 * Compares against literal keys rather than the DynamicPartialConstant values used to fill the
	 * map.
	 */
	private static boolean isCondSubBillSettingPartial(String key) {
		return "condition".equals(key) || "subject".equals(key) || "billSetting".equals(key);
	}
	
	private static boolean isParticipantProcessor(String key) {
		return DynamicPartialConstant.PARTICIPANT.equals(key)  
		|| DynamicPartialConstant.MSGRECEIVER.equals(key)
		|| DynamicPartialConstant.AUTOCIRCULATOR.equals(key) 
		|| DynamicPartialConstant.AUTOCOORDINATOR.equals(key) 
		|| DynamicPartialConstant.PERSONRANGESETTING.equals(key); 
	}
}
