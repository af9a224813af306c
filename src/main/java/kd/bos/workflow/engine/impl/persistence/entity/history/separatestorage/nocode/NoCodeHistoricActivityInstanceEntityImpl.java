/*
 * A historic activity instance for the no-code storage. It keeps all fields and logic of
 * HistoricActivityInstanceEntityImpl and overrides only the dynamic-object type name and toString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;

public class NoCodeHistoricActivityInstanceEntityImpl extends HistoricActivityInstanceEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeHistoricActivityInstanceEntityImpl() {
	}

	public NoCodeHistoricActivityInstanceEntityImpl(DynamicObject source) {
		super(source);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hiactinst";
	}

	/**
	 * Adds the activity id and name to the record id, so a log line shows which node the record is
	 * for.
	 */
	@Override
	public String toString() {
		return "NoCodeHistoricActivityInstanceEntityImpl[id=" + getId() + ", activityId=" + getActivityId()
				+ ", activityName=" + getActivityName() + "]";
	}
}
