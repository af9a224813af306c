/*
 * Points user-activity-instance history at the no-code entity, its base and multi-language tables
 * and the NOCODE storage key, and declares NoCodeHiUserActInstEntityImpl as the managed class.
 * Creating entities is left to the inherited methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHiUserActInstEntityManagerImpl extends HiUserActInstEntityManagerImpl {
	public NoCodeHiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hiuseractinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hiuseractinst";
	}

	/**
	 * The base table plus "_l": "t_wf_nocode_hiuseractinst" becomes "t_wf_nocode_hiuseractinst_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hiuseractinst_l";
	}

	/**
	 * The shared NOCODE key that every manager in this package returns.
	 */
	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
		return NoCodeHiUserActInstEntityImpl.class;
	}
}
