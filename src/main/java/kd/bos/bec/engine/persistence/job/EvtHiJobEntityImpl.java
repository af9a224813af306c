/*
 * History event job entity: it inherits all field handling from EvtJobEntityImpl and only switches
 * the dynamic object type to EVT_HIJOB.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史事件
 */
public class EvtHiJobEntityImpl extends EvtJobEntityImpl {

	private static final long serialVersionUID = 4736112633372601478L;

	public EvtHiJobEntityImpl() {
	}

	public EvtHiJobEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		return EventConstants.EVT_HIJOB;
	}

}
