/*
 * A historic task instance kept in the no-code storage. Its constructors for empty, loaded and
 * task-plus-execution input all forward to HistoricTaskInstanceEntityImpl, and only the type name
 * and toString are overridden.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class NoCodeHistoricTaskInstanceEntityImpl extends HistoricTaskInstanceEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricTaskInstanceEntityImpl() {
	}

	public NoCodeHistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Called by the manager's create(task, execution) to build history from a runtime task and its
	 * execution.
	 */
	public NoCodeHistoricTaskInstanceEntityImpl(TaskEntity task, ExecutionEntity execution) {
		super(task, execution);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hitaskinst";
	}

	@Override
	public String toString() {
		return "NoCodeHistoricTaskInstanceEntityImpl[id=" + getId() + "]";
	}
}
