/*
 * Routes historic identity link persistence to the "wf_nocode_hiparticipant" entity, its tables
 * and the NOCODE storage key. Both create overloads return NoCodeHistoricIdentityLinkEntityImpl,
 * in line with getManagedEntityClass(). Everything else comes from
 * HistoricIdentityLinkEntityManagerImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricIdentityLinkEntityManagerImpl extends HistoricIdentityLinkEntityManagerImpl {

	public NoCodeHistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hiparticipant";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hiparticipant";
	}

	/**
	 * The table name with "_l" appended: "t_wf_nocode_hiparticipant_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hiparticipant_l";
	}

	/**
	 * The NOCODE key, the same one the other managers in this package return.
	 */
	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
		return NoCodeHistoricIdentityLinkEntityImpl.class;
	}

	/**
	 * Builds from a loaded dynamic object, whereas create() below gives an empty entity.
	 */
	@Override
	public HistoricIdentityLinkEntity create(DynamicObject source) {
		return new NoCodeHistoricIdentityLinkEntityImpl(source);
	}

	@Override
	public HistoricIdentityLinkEntity create() {
		return new NoCodeHistoricIdentityLinkEntityImpl();
	}
}
