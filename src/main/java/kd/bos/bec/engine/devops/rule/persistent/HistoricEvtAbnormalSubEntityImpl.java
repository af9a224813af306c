/*
 * History-table variant of the abnormal-subscription entity: it reuses every field accessor of
 * EvtAbnormalSubEntityImpl and differs only in the dynamic object type name it reports.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;

public class HistoricEvtAbnormalSubEntityImpl extends EvtAbnormalSubEntityImpl implements HistoricEvtAbnormalSubEntity {
    private static final long serialVersionUID = 1L;

    public HistoricEvtAbnormalSubEntityImpl() {
    }

    public HistoricEvtAbnormalSubEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same history entity name that the historic manager returns from
        // getEntityName.
        return EventConstants.EVT_HIABNORMALSUBS;
    }
}
