package kd.bos.workflow.analysis.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Row of a person's statistics of a process (wf_personanalysis); its type name comes from the class name.
 */
public class PersonAnalysisEntityImpl extends AbstractEntity implements PersonAnalysisEntity {

	private static final long serialVersionUID = 1L;

	public PersonAnalysisEntityImpl() {
	}

	/**
	 * Builds the entity around an existing DynamicObject row, which goes to AbstractEntity.
	 */
	public PersonAnalysisEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
}
