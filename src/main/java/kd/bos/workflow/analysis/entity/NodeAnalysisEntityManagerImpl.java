/*
 * Plugs node statistics rows into the engine's generic entity manager by naming the class rows are
 * built as and the fields to read; loading, saving and deleting come from AbstractEntityManager.
 */
package kd.bos.workflow.analysis.entity;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Entity manager of a node's statistics of a process (wf_nodeanalysis).
 */
public class NodeAnalysisEntityManagerImpl extends AbstractEntityManager<NodeAnalysisEntity> implements NodeAnalysisEntityManager {

	public NodeAnalysisEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends NodeAnalysisEntity> getManagedEntityClass() {
		return NodeAnalysisEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// The query reads only the id and procdefid, the key rows are kept by per process
		// definition.
		return "id,procdefid";
	}
}
