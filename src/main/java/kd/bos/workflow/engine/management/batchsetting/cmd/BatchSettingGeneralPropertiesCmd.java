/*
 * Applies general batch-setting properties to the process info records loaded by the given ids.
 * The constructor groups each property under every stencil type it declares, once, so the base
 * class can ask for the list that belongs to one type. Every child is accepted, so the grouping by
 * type is the only selection this command makes.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

public class BatchSettingGeneralPropertiesCmd extends AbstractBatchSettingPropertiesCmd{
	
	private List<Long> ids;
	private List<BatchSettingProperty> properties;
	
	/**
	 * Keyed by stencil type. A property declaring types A and B is added to both lists. A type
	 * that no property declares has no entry.
	 */
	private Map<String,List<BatchSettingProperty>> classifiedMap = new HashMap<>(); 
	public BatchSettingGeneralPropertiesCmd(List<Long> ids,List<BatchSettingProperty> properties,AbstractBatchSettingTask task){
		super(task);
		this.ids = ids;
		this.properties = properties;
		initClassfiedMap();
	}
	/**
	 * Requires non-null properties and non-null stencil-type sets, otherwise this throws a
	 * NullPointerException during construction. Within each list, properties keep their input
	 * order.
	 */
	private void initClassfiedMap() {
		List<BatchSettingProperty> settings = null;
		for(BatchSettingProperty property : properties){
			Set<String> stencilTypes = property.getStencilTypes();
			for(String stencilType : stencilTypes){
				settings = classifiedMap.get(stencilType);
				if(settings==null){
					settings = new ArrayList<>();
					classifiedMap.put(stencilType, settings);
				}
				settings.add(property);
			}
		}
	}
	@Override
	protected List<ProcessInfoEntity> getProcessInfoEntities(
			CommandContext commandContext) {
		return commandContext.getProcessInfoEntityManager().findProcessInfoEntities(ids);
	}
	@Override
	public List<BatchSettingProperty> getBatchSettingProperties(String type) {
		// Returns null, not an empty list, for a type that no property declared.
		return classifiedMap.get(type);
	}
	@Override
	public boolean isMatched(Object child,ProcessInfoEntity info) {
		// Always true: no per-child filtering is done beyond the stencil-type lookup.
		return true;
	}
	@Override
	protected String getOperationName() {
		return BatchSettingUtil.getGeneralBatchSetBtnName();
	}
}
