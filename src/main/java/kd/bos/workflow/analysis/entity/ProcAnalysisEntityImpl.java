package kd.bos.workflow.analysis.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Row of a process's statistics (wf_procanalysis); its type name comes from the class name.
 */
public class ProcAnalysisEntityImpl extends AbstractEntity implements ProcAnalysisEntity {

	private static final long serialVersionUID = 1L;

	public ProcAnalysisEntityImpl() {
	}

	/**
	 * Builds the entity around an existing DynamicObject row, which goes to AbstractEntity.
	 */
	public ProcAnalysisEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
}
