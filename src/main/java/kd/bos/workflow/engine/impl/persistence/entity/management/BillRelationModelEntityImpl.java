/*
 * Maps a bill relation model record onto its dynamicObject. Each accessor reads or writes the
 * property named by the constants at the top, and BillRelationModelManagerImpl uses the same
 * constants as query filter keys. The source bill, target bill and relation type id may be stored
 * either as plain values or as referenced DynamicObjects, and their getters reduce both forms to a
 * key value. getPersistentState turns the current values into a map: it drops empty text and a
 * null relation type id, but always writes the preinsert and enable flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillRelationModelEntityImpl extends AbstractEntity implements BillRelationModelEntity {
    /**
     * Property names shared by the getters, setters, getPersistentState and the manager's filters;
     * renaming one changes what is read, written and queried.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SRCBILL = "srcbill";
    public static final String TARGETBILL = "targetbill";
    public static final String RELATIONTYPE = "relationtype";
    public static final String RELATIONTYPEID = "relationtypeid";
    public static final String PREINSERT = "preinsert";
    public static final String PARAMJSON = "paramjson";
    public static final String ENABLE = "enable";

    public BillRelationModelEntityImpl(){
    }

    public BillRelationModelEntityImpl(DynamicObject obj) {
        super(obj);
    }

    @Override
    @SimplePropertyAttribute(name = NUMBER)
    public String getNumber() {
        return dynamicObject.getString(NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = NAME)
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = DESCRIPTION)
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString(DESCRIPTION);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set(DESCRIPTION, description);
    }

    @Override
    @SimplePropertyAttribute(name = SRCBILL)
    public String getSrcbill() {
        Object srcBill = dynamicObject.get(SRCBILL);
        // A referenced record yields its primary key as text. Any other value goes through
        // String.valueOf, so an absent value comes back as the text "null" rather than as null.
        return srcBill instanceof DynamicObject ? String.valueOf(((DynamicObject)srcBill).getPkValue()) : String.valueOf(srcBill);
    }

    @Override
    public void setSrcbill(String srcbill) {
        // Writes a plain string, which getSrcbill then returns unchanged through String.valueOf.
        dynamicObject.set(SRCBILL, srcbill);
    }

    @Override
    @SimplePropertyAttribute(name = TARGETBILL)
    public String getTargetbill() {
        Object targetBill = dynamicObject.get(TARGETBILL);
        // Same reduction as getSrcbill: a referenced record gives its key as text, and anything
        // else goes through String.valueOf.
        return targetBill instanceof DynamicObject ? String.valueOf(((DynamicObject)targetBill).getPkValue()) : String.valueOf(targetBill);
    }

    @Override
    public void setTargetbill(String targetbill) {
        dynamicObject.set(TARGETBILL, targetbill);
    }

    @Override
    @SimplePropertyAttribute(name = RELATIONTYPE)
    public String getRelationtype() {
        return dynamicObject.getString(RELATIONTYPE);
    }

    @Override
    public void setRelationtype(String relationtype) {
        dynamicObject.set(RELATIONTYPE, relationtype);
    }

    @Override
    @SimplePropertyAttribute(name = RELATIONTYPEID)
    public Long getRelationTypeId() {
        // A referenced record's primary key is cast to Long, so that key must be a Long. A Long
        // value is returned as is. Null or any other type, such as a String id, gives null.
        Object relationType = dynamicObject.get(RELATIONTYPEID);
        if(relationType instanceof DynamicObject){
            return (Long)((DynamicObject) relationType).getPkValue();
        } else if (relationType instanceof Long){
            return (Long) relationType;
        }
        return null;
    }

    @Override
    public void setRelationTypeId(Long relationTypeId) {
        dynamicObject.set(RELATIONTYPEID, relationTypeId);
    }

    @Override
    @SimplePropertyAttribute(name = PREINSERT)
    public boolean isPreinsert() {
        return dynamicObject.getBoolean(PREINSERT);
    }

    @Override
    public void setPreinsert(boolean preinsert) {
        dynamicObject.set(PREINSERT, preinsert);
    }

    /**
     * Not declared on BillRelationModelEntity, so callers need this class to read or change it.
     * The manager's queries filter on this property.
     */
    @SimplePropertyAttribute(name = ENABLE)
    public boolean isEnable() {
        return dynamicObject.getBoolean(ENABLE);
    }

    public void setEnable(boolean enable) {
        dynamicObject.set(ENABLE, enable);
    }

    @Override
    @SimplePropertyAttribute(name = PARAMJSON)
    public String getParamJson() {
        return dynamicObject.getString(PARAMJSON);
    }

    @Override
    public void setParamJson(String paramJson) {
        dynamicObject.set(PARAMJSON, paramJson);
    }

    @Override
    public Object getPersistentState() {
        // Built anew on each call, with id always included.
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put("id", getId());
        String number = getNumber();
        if (WfUtils.isNotEmpty(number)) {
            persistentState.put(NUMBER, number);
        }
        ILocaleString name = getName();
        if (WfUtils.isNotEmpty(name)) {
            persistentState.put(NAME, name);
        }
        ILocaleString desc = getDescription();
        if (WfUtils.isNotEmpty(desc)) {
            persistentState.put(DESCRIPTION, desc);
        }
        // Checked in the string form produced by getSrcbill, so a referenced bill is stored here
        // as its key text.
        String srcBill = getSrcbill();
        if (WfUtils.isNotEmpty(srcBill)) {
            persistentState.put(SRCBILL, srcBill);
        }
        String targetBill = getTargetbill();
        if (WfUtils.isNotEmpty(targetBill)) {
            persistentState.put(TARGETBILL, targetBill);
        }
        String relationType = getRelationtype();
        if (WfUtils.isNotEmpty(relationType)) {
            persistentState.put(RELATIONTYPE, relationType);
        }
        Long relationTypeId = getRelationTypeId();
        // Only a null check, since this value is a Long rather than text.
        if (relationTypeId != null) {
            persistentState.put(RELATIONTYPEID, relationTypeId);
        }
        String paramJson = getParamJson();
        if (WfUtils.isNotEmpty(paramJson)) {
            persistentState.put(PARAMJSON, paramJson);
        }
        // Both flags are written on every call, false included, unlike the optional fields above.
        persistentState.put(PREINSERT, isPreinsert());
        persistentState.put(ENABLE,isEnable());
        return persistentState;
    }
}
