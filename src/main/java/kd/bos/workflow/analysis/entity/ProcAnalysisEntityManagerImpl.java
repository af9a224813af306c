/*
 * Plugs process statistics rows into the generic entity manager by naming the class rows are built
 * as and the fields to read; loading, saving and deleting come from AbstractEntityManager.
 */
package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Entity manager of a process's statistics (wf_procanalysis).
 */
public class ProcAnalysisEntityManagerImpl extends AbstractEntityManager<ProcAnalysisEntity> implements ProcAnalysisEntityManager {

	public ProcAnalysisEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcAnalysisEntity> getManagedEntityClass() {
		return ProcAnalysisEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// The query reads only the id and procdefid, the key rows are kept by per process
		// definition.
		return "id,procdefid";
	}
}
