/*
 * Plugs person statistics rows into the engine's generic entity manager by naming the class rows
 * are built as and the fields to read; loading, saving and deleting come from
 * AbstractEntityManager.
 */
package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Entity manager of a person's statistics of a process (wf_personanalysis).
 */
public class PersonAnalysisEntityManagerImpl extends AbstractEntityManager<PersonAnalysisEntity> implements PersonAnalysisEntityManager {

	public PersonAnalysisEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends PersonAnalysisEntity> getManagedEntityClass() {
		return PersonAnalysisEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// The query reads only the id and procdefid, the key rows are kept by per process
		// definition.
		return "id,procdefid";
	}
}
