/*
 * History variant of the delegation setting entity: it keeps every inherited field, reports its
 * type as wf_hidelegatesetting, and keeps delegateid in the same dynamic object as the other
 * fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class HistoricDelegateSettingEntityImpl extends DelegateSettingEntityImpl implements HistoricDelegateSettingEntity {

    private static final long serialVersionUID = -6908795996965712276L;

    public HistoricDelegateSettingEntityImpl() {
    }

    public HistoricDelegateSettingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hidelegatesetting";
    }

    @Override
    public Object getPersistentState() {
        // The parent's state map is extended in place; delegateid is put only when set, so a null
        // id leaves the key out rather than storing null.
        Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
        Long delegateId = getDelegateId();
        if (delegateId != null) {
            persistentState.put(DELEGATEID, delegateId);
        }
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = DELEGATEID)
    public Long getDelegateId() {
        return dynamicObject.getLong(DELEGATEID);
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set(DELEGATEID, delegateId);
    }

}
