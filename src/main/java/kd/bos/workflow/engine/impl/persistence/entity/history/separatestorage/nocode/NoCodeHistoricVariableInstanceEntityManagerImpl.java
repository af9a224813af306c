/*
 * Points historic variable instance persistence at the no-code entity, its base and "_l"
 * multi-language tables and the NOCODE storage key, and names
 * NoCodeHistoricVariableInstanceEntityImpl as the managed class. Creating instances is left to the
 * inherited methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricVariableInstanceEntityManagerImpl extends HistoricVariableInstanceEntityManagerImpl {

	public NoCodeHistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hivarinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hivarinst";
	}

	/**
	 * The base table plus "_l": "t_wf_nocode_hivarinst_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hivarinst_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	/**
	 * Must stay in step with the entity's getDynObjTypeName(), since both refer to
	 * "wf_nocode_hivarinst".
	 */
	@Override
	public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
		return NoCodeHistoricVariableInstanceEntityImpl.class;
	}
}
