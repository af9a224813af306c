/*
 * Sends historic process instance persistence to the no-code entity, its tables and the NOCODE
 * storage key. Its single create override turns a process-instance ExecutionEntity into a
 * NoCodeHistoricProcessInstanceEntityImpl, the class that getManagedEntityClass() reports. Other
 * creation paths are inherited.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricProcessInstanceEntityManagerImpl extends HistoricProcessInstanceEntityManagerImpl {

	public NoCodeHistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hiprocinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hiprocinst";
	}

	/**
	 * "_l" appended to the base table: "t_wf_nocode_hiprocinst_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hiprocinst_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
		return NoCodeHistoricProcessInstanceEntityImpl.class;
	}

	/**
	 * Uses the ExecutionEntity constructor of the no-code entity, which forwards the execution to
	 * HistoricProcessInstanceEntityImpl.
	 */
	@Override
	public HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity) {
		return new NoCodeHistoricProcessInstanceEntityImpl(processInstanceExecutionEntity);
	}
}
