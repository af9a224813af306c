/*
 * A historic process instance for the no-code storage. It can be built empty, from a loaded
 * dynamic object or from a runtime ExecutionEntity, and each constructor passes its argument to
 * the parent.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class NoCodeHistoricProcessInstanceEntityImpl extends HistoricProcessInstanceEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricProcessInstanceEntityImpl() {
	}

	public NoCodeHistoricProcessInstanceEntityImpl(DynamicObject source) {
		super(source);
	}

	public NoCodeHistoricProcessInstanceEntityImpl(ExecutionEntity processInstance) {
		super(processInstance);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hiprocinst";
	}

	/**
	 * Identifies the record by its super process instance id rather than by getId().
	 */
	@Override
	public String toString() {
		return "NoCodeHistoricProcessInstanceEntityImpl[superProcessInstanceId=" + getSuperProcessInstanceId() + "]";
	}
}
