/*
 * Keeps every relation field in the dynamicObject inherited from AbstractEntity, so getters and
 * setters read and write it by the names in TrdProcRelationEntityConstants and hold no fields of
 * their own. Each getter's SimplePropertyAttribute repeats that same constant, so renaming a
 * constant changes the accessor and the annotation together. getPersistentState copies the eight
 * current values into a map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TrdProcRelationEntityImpl extends AbstractEntity implements TrdProcRelationEntity {
    public TrdProcRelationEntityImpl() {}

    public TrdProcRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.PROCINSTID)
    public Long getProcInstId() {
        return dynamicObject.getLong(TrdProcRelationEntityConstants.PROCINSTID);
    }

    @Override
    public void setProcInstId(Long procInstId) {
        // Setters pass the value straight to dynamicObject.set with no checks of their own; for
        // example setType accepts any string, not only TYPE_RPA.
        dynamicObject.set(TrdProcRelationEntityConstants.PROCINSTID, procInstId);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.RELATIONVALUE)
    public String getRelationValue() {
        return dynamicObject.getString(TrdProcRelationEntityConstants.RELATIONVALUE);
    }

    @Override
    public void setRelationValue(String relationValue) {
        // relationValue together with type is what findTrdProcRelationByRelationValAndType filters
        // on, so both must be set for a record to be found that way.
        dynamicObject.set(TrdProcRelationEntityConstants.RELATIONVALUE, relationValue);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(TrdProcRelationEntityConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(TrdProcRelationEntityConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.ENTITYNUMBER)
    public String getEntityNumber() {
        return dynamicObject.getString(TrdProcRelationEntityConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(TrdProcRelationEntityConstants.ENTITYNUMBER, entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(TrdProcRelationEntityConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(TrdProcRelationEntityConstants.BUSINESSKEY, businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.COMMENTID)
    public Long getCommentId() {
        return dynamicObject.getLong(TrdProcRelationEntityConstants.COMMENTID);
    }

    @Override
    public void setCommentId(Long commentId) {
        dynamicObject.set(TrdProcRelationEntityConstants.COMMENTID, commentId);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.ACTINSTID)
    public Long getActInstId() {
        return dynamicObject.getLong(TrdProcRelationEntityConstants.ACTINSTID);
    }

    @Override
    public void setActInstId(Long actInstId) {
        // actInstId together with procInstId is what the manager's other lookup filters on.
        dynamicObject.set(TrdProcRelationEntityConstants.ACTINSTID, actInstId);
    }

    @Override
    @SimplePropertyAttribute(name = TrdProcRelationEntityConstants.ACTIVITYID)
    public String getActivityId() {
        return dynamicObject.getString(TrdProcRelationEntityConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(TrdProcRelationEntityConstants.ACTIVITYID, activityId);
    }

    @Override
    public Object getPersistentState() {
        // Capacity 16 holds the eight entries without a resize, since the default load factor of
        // 0.75 allows 12 before growing.
        Map<String, Object> persistentState = new HashMap<>(16);

        // Values are read through the getters, so the map reflects dynamicObject at call time; id
        // is not among the keys.
        persistentState.put(TrdProcRelationEntityConstants.PROCINSTID, getProcInstId());
        persistentState.put(TrdProcRelationEntityConstants.RELATIONVALUE, getRelationValue());
        persistentState.put(TrdProcRelationEntityConstants.TYPE, getType());
        persistentState.put(TrdProcRelationEntityConstants.ENTITYNUMBER, getEntityNumber());
        persistentState.put(TrdProcRelationEntityConstants.BUSINESSKEY, getBusinessKey());
        persistentState.put(TrdProcRelationEntityConstants.COMMENTID, getCommentId());
        persistentState.put(TrdProcRelationEntityConstants.ACTINSTID, getActInstId());
        persistentState.put(TrdProcRelationEntityConstants.ACTIVITYID, getActivityId());

        // A new map is built on each call, so changing the returned map does not touch the entity.
        return persistentState;
    }

}
