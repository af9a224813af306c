/*
 * A historic identity link record in the no-code storage; it inherits everything from
 * HistoricIdentityLinkEntityImpl except the type name and the string form.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;

public class NoCodeHistoricIdentityLinkEntityImpl extends HistoricIdentityLinkEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricIdentityLinkEntityImpl() {
	}

	public NoCodeHistoricIdentityLinkEntityImpl(DynamicObject source) {
		super(source);
	}

	/**
	 * The entity name "wf_nocode_hiparticipant" differs from the class name, but it must still
	 * match the manager's getEntityName().
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hiparticipant";
	}

	@Override
	public String toString() {
		return "NoCodeHistoricIdentityLinkEntityImpl[id=" + getId() + "]";
	}
}
