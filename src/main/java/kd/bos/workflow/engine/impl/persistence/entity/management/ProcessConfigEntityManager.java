/*
 * Extends the generic entity manager contract with process config operations. These cover
 * fetch-or-create and refresh for a definition, clearing start conditions tied to a condition
 * rule, creation from a BPMN model, lookup of event-started configs for a target entity, and
 * switching the enable state.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity>{

	/**
	 * 获取或者创建processConfig
	 * @param procDefId
	 * @return
	 */
	public ProcessConfigEntity getOrCreateProcessConfig(Long procDefId);

	/**
	 * 流程升级时更新ProcessConfig
	 * @param procDefId
	 * @return
	 */
	public ProcessConfigEntity upgardeProcessConfig(Long procDefId);

	/**
	 * 根据condrule清除流程配置的启动条件
	 * @param condRuleId
	 */
	public void deleteProcessConfigByCondRuleId(Long condRuleId);


	public ProcessConfigEntity create(BpmnModel bpmnModel, ProcessDefinitionEntity processDefinition);
	/**
	 * Variant that takes the definition and the config settings as DynamicObjects instead of a
	 * ProcessDefinitionEntity.
	 */
	public ProcessConfigEntity create(BpmnModel bpmnModel,DynamicObject processDefinition,DynamicObject config);
	public List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber, String targetProcEntityNumber);
	public void updateProcessConfigEnableState(boolean isBizFlow, Long procDefId, boolean enable);
}
