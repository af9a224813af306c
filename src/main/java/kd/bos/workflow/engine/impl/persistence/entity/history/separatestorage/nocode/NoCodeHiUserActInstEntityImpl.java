/*
 * A history record of a user activity instance in the no-code storage; it differs from
 * HiUserActInstEntityImpl only in its dynamic-object type name and its string form.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityImpl;

public class NoCodeHiUserActInstEntityImpl extends HiUserActInstEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHiUserActInstEntityImpl() {
	}

	public NoCodeHiUserActInstEntityImpl(DynamicObject source) {
		super(source);
	}

	/**
	 * Kept equal to the manager's getEntityName(), "wf_nocode_hiuseractinst".
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hiuseractinst";
	}

	@Override
	public String toString() {
		return "NoCodeHiUserActInstEntityImpl[id=" + getId() + "]";
	}
}
