/*
 * Backs a circulation-relation record with a DynamicObject: each typed getter reads, and each
 * setter writes, one named property of the inherited dynamicObject, with no conversion beyond
 * DynamicObject's own typed accessors. getPersistentState gathers seventeen of those properties
 * into a map keyed by the same property names, giving the persistence layer a snapshot of the
 * record's current values. The annotation on each getter names the property that getter reads. A
 * renamed property must therefore change in the annotation, getter, setter and snapshot key
 * together.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity, Serializable {

    /**
     * Kept fixed so serialized instances stay readable across builds of this class; change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 4452661755086853052L;

    /**
     * Takes no DynamicObject. Every accessor below reads and writes the inherited dynamicObject
     * field, so that field must refer to an object before any getter or setter runs.
     */
    public CirculateRelationEntityImpl() {

    }

    /**
     * Wraps an already loaded or newly built DynamicObject, which the superclass keeps as the
     * dynamicObject field used by every accessor below.
     */
    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // An initial capacity of 32 with HashMap's default load factor of 0.75 gives a resize
        // threshold of 24, so the 17 entries put below never trigger a rehash.
        Map<String,Object> persistentState = new HashMap<String,Object>(32);
        persistentState.put("entitynumber", getEntityNumber());
        persistentState.put("businesskey", getBusinessKey());
        persistentState.put("billno", getBillNo());
        persistentState.put("sourceid", getSourceBillId());
        persistentState.put("biztraceno", getBizTraceNo());
        persistentState.put("procinstid", getProcinstId());
        persistentState.put("parentprocinstid", getParentProcinstId());
        persistentState.put("executionid", getExecutionId());
        persistentState.put("actinstid", getActInstId());
        persistentState.put("activityid", getActivityId());
        persistentState.put("acttype", getActivityType());

        // biztracedesc goes into the map as the ILocaleString object itself, not as a
        // single-language string.
        persistentState.put("bizeventid", getBizEventId());
        persistentState.put("biztracedesc", getBizTraceDesc());

        // creatorid and modifierid have accessors below but are not put into this map, so a change
        // to them alone does not alter the snapshot.
        persistentState.put("status", getStatus());
        persistentState.put("type", getType());
        persistentState.put("procidentifier", getProcIdentifier());
        persistentState.put("bizidentifier", getBizIdentifier());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        // Setters write straight into the DynamicObject with no validation or null check, so a
        // null argument is passed to DynamicObject.set unchanged.
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    /**
     * The property is named sourceid although the accessor speaks of a source bill id; persistence
     * maps and queries must use sourceid.
     */
    @Override
    @SimplePropertyAttribute(name = "sourceid")
    public String getSourceBillId() {
        return dynamicObject.getString("sourceid");
    }

    @Override
    public void setSourceBillId(String sourceBillId) {
        dynamicObject.set("sourceid", sourceBillId);
    }

    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name = "procinstid")
    public Long getProcinstId() {
        return dynamicObject.getLong("procinstid");
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set("procinstid", procinstId);
    }

    @Override
    @SimplePropertyAttribute(name = "parentprocinstid")
    public Long getParentProcinstId() {
        return dynamicObject.getLong("parentprocinstid");
    }

    @Override
    public void setParentProcinstId(Long parentProcinstId) {
        dynamicObject.set("parentprocinstid", parentProcinstId);
    }

    @Override
    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        return dynamicObject.getLong("executionid");
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionid", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "actinstid")
    public Long getActInstId() {
        return dynamicObject.getLong("actinstid");
    }

    @Override
    public void setActInstId(Long actInstId) {
        dynamicObject.set("actinstid", actInstId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "bizeventid")
    public Long getBizEventId() {
        return dynamicObject.getLong("bizeventid");
    }

    @Override
    public void setBizEventId(Long bizEventId) {
        dynamicObject.set("bizeventid", bizEventId);
    }

    @Override
    @SimplePropertyAttribute(name = "biztracedesc")
    public ILocaleString getBizTraceDesc() {
        // Returns the multi-language value as an ILocaleString, so callers choose a locale from it
        // rather than receiving a plain String.
        return dynamicObject.getLocaleString("biztracedesc");
    }

    @Override
    public void setBizTraceDesc(ILocaleString bizTraceDesc) {
        // Replaces the whole multi-language value at once; there is no per-locale setter here.
        dynamicObject.set("biztracedesc", bizTraceDesc);
    }

    /**
     * The activity type is stored under acttype, the same key used in the persistent-state map.
     */
    @Override
    @SimplePropertyAttribute(name = "acttype")
    public String getActivityType() {
        return dynamicObject.getString("acttype");
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("acttype", activityType);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "status")
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set("status", status);
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return dynamicObject.getLong("creatorid");
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return dynamicObject.getLong("modifierid");
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "procidentifier")
    public String getProcIdentifier() {
        // The process and business identifiers are plain strings stored under procidentifier and
        // bizidentifier, and both are part of the persistent-state snapshot.
        return dynamicObject.getString("procidentifier");
    }

    @Override
    public void setProcIdentifier(String procIdentifier) {
        dynamicObject.set("procidentifier", procIdentifier);
    }

    @Override
    @SimplePropertyAttribute(name = "bizidentifier")
    public String getBizIdentifier() {
        return dynamicObject.getString("bizidentifier");
    }

    @Override
    public void setBizIdentifier(String bizIdentifier) {
        dynamicObject.set("bizidentifier", bizIdentifier);
    }
}
