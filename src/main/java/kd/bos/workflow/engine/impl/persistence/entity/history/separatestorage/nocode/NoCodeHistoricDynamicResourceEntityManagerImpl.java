/*
 * Directs historic dynamic resource persistence to the no-code entity, tables and storage key. Its
 * create override turns a runtime DynamicResourceEntity into a
 * NoCodeHistoricDynamicResourceEntityImpl, the same class that getManagedEntityClass() reports.
 * The other create forms are inherited.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricDynamicResourceEntityManagerImpl extends HistoricDynamicResourceEntityManagerImpl {

	public NoCodeHistoricDynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricDynamicResourceEntity> getManagedEntityClass() {
		return NoCodeHistoricDynamicResourceEntityImpl.class;
	}

	/**
	 * Goes through the matching NoCodeHistoricDynamicResourceEntityImpl constructor, which hands
	 * the runtime resource to the parent unchanged.
	 */
	@Override
	public HistoricDynamicResourceEntity create(DynamicResourceEntity dynamicResource) {
		return new NoCodeHistoricDynamicResourceEntityImpl(dynamicResource);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hidynresource";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hidynresource";
	}

	/**
	 * Derived as the table name plus "_l", giving "t_wf_nocode_hidynresource_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hidynresource_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}
}
