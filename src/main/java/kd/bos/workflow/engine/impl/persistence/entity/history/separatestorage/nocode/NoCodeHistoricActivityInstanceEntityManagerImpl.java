/*
 * Maps historic activity instance persistence onto the no-code entity and tables under the NOCODE
 * storage key. Both create overloads return NoCodeHistoricActivityInstanceEntityImpl, which
 * matches getManagedEntityClass(), so the instances built here agree with the class the manager
 * reports. All other behaviour is inherited.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricActivityInstanceEntityManagerImpl extends HistoricActivityInstanceEntityManagerImpl {

	public NoCodeHistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * Same value as NoCodeHistoricActivityInstanceEntityImpl.getDynObjTypeName(), so change both
	 * together.
	 */
	@Override
	public String getEntityName() {
		return "wf_nocode_hiactinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hiactinst";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hiactinst_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
		return NoCodeHistoricActivityInstanceEntityImpl.class;
	}

	@Override
	public HistoricActivityInstanceEntity create() {
		return new NoCodeHistoricActivityInstanceEntityImpl();
	}

	/**
	 * Builds the entity from an already loaded dynamic object, whereas create() above starts
	 * empty.
	 */
	@Override
	public HistoricActivityInstanceEntity create(DynamicObject entityObj) {
		return new NoCodeHistoricActivityInstanceEntityImpl(entityObj);
	}
}
