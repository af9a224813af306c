/*
 * A historic variable instance record for the no-code storage; it changes only the dynamic-object
 * type name and keeps every other behaviour of HistoricVariableInstanceEntityImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityImpl;

public class NoCodeHistoricVariableInstanceEntityImpl extends HistoricVariableInstanceEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricVariableInstanceEntityImpl() {
	}

	public NoCodeHistoricVariableInstanceEntityImpl(DynamicObject entry) {
		super(entry);
	}

	/**
	 * Must equal the manager's getEntityName(), "wf_nocode_hivarinst".
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hivarinst";
	}
}
