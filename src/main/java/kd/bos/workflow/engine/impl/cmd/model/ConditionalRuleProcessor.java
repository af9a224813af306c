/*
 * Saves conditional-rule partials against a process definition and writes stored rules back onto
 * their flow elements. Participant-type rules are skipped in both directions. The scheme variant
 * ignores the scheme id and saves exactly like the procDefId variant. Before a stored rule is
 * written back, its entry list is sorted by id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class ConditionalRuleProcessor extends AbstractProcessor{

	@Override
	public void process(ModelProcessorContext context, Long modelId, DynamicModelPartial partial) {
	}
	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial partial, Long procDefId) {
		ConditionalRuleEntity conditionalRule = (ConditionalRuleEntity) partial.getPartial();
		// Participant rules are neither stored nor written back by this processor.
		if(ConditionalRuleType.participant.toString().equals(conditionalRule.getType())) return;
		// The definition id is set on the partial's own entity object before saving.
		conditionalRule.setProcdefid(procDefId);
        CommandContext commandContext = Context.getCommandContext();
        // SaveEntityCmd runs directly in the current command context, not through a separate
        // command executor.
        new SaveEntityCmd<ConditionalRuleEntity>(conditionalRule).execute(commandContext);
	}
	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial partial, Long procDefId, Long schemeId) {
		process(context, partial, procDefId);
	}
	
	@Override
	public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
		ConditionalRuleEntity condRuleEntity = null;
		// Every entity must be a ConditionalRuleEntity, or the cast fails.
		for(AbstractEntity entity : entities){
        	condRuleEntity = (ConditionalRuleEntity)entity;
        	if(ConditionalRuleType.participant.toString().equals(condRuleEntity.getType())) continue;
        	condRuleEntity.setEntryentity(sortEntryEntity(condRuleEntity.getEntryentity()));
        	// The target property name comes from the rule itself, and the element from the rule's
        	// element id.
        	updateBpmnModelProperty(bpmnModel.getFlowElement(condRuleEntity.getElementid()), condRuleEntity.getProperty(), condRuleEntity);
        }
	}
	
	//按ID排序规则数据，ID为空的排在前面
	private List<ConditionalEntity> sortEntryEntity(List<ConditionalEntity> entryentity){
		if(entryentity == null || entryentity.isEmpty()) return entryentity;
		// Sorts ascending by id, and entries with a null id go first. For example, ids null, 5, 3
		// become null, 3, 5.
		Collections.sort(entryentity,new Comparator<ConditionalEntity>() {
			@Override
			public int compare(ConditionalEntity entity, ConditionalEntity other) {
				if(entity.getId() == other.getId()) return 0;
				if(entity.getId() == null) return -1;
				if(other.getId() == null) return 1;
				return entity.getId().compareTo(other.getId());
			}
		});
		// The list is sorted in place and the same list is returned.
		return entryentity;
	}
	
	/**
	 * Entity number this processor reports for its rule rows.
	 */
	@Override
	public String getEntityNumber() {
		return "wf_conditionalrule";
	}
}
