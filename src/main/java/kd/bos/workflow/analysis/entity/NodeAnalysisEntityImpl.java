package kd.bos.workflow.analysis.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Row of a node's statistics of a process (wf_nodeanalysis); its type name comes from the class name.
 */
public class NodeAnalysisEntityImpl extends AbstractEntity implements NodeAnalysisEntity {

	private static final long serialVersionUID = 1L;

	public NodeAnalysisEntityImpl() {
	}

	/**
	 * Builds the entity around an existing DynamicObject row, which goes to AbstractEntity.
	 */
	public NodeAnalysisEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
}
