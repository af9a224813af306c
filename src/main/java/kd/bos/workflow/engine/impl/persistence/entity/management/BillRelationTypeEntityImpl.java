/*
 * Backs a bill relation type record with its dynamicObject, each accessor reading or writing the
 * property named by one of the constants at the top. Every value is read as a plain string, locale
 * string or boolean, with no unwrapping of referenced records. getPersistentState copies id and
 * the non-empty text fields into a new map, and always writes the preinsert and enable flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillRelationTypeEntityImpl extends AbstractEntity implements BillRelationTypeEntity {

    /**
     * Property names used by the accessors and by getPersistentState; each must match a field of
     * the stored entity.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String FORMID = "formid";
    public static final String MODELFORMID = "modelformid";
    public static final String PARSECLASS = "parseclass";
    public static final String PREINSERT = "preinsert";
    public static final String ENABLE = "enable";

    public BillRelationTypeEntityImpl(){
    }

    public BillRelationTypeEntityImpl(DynamicObject obj) {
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
    @SimplePropertyAttribute(name = FORMID)
    public String getFormId() {
        return dynamicObject.getString(FORMID);
    }

    @Override
    public void setFormId(String formId) {
        dynamicObject.set(FORMID, formId);
    }

    @Override
    @SimplePropertyAttribute(name = MODELFORMID)
    public String getModelFormId() {
        return dynamicObject.getString(MODELFORMID);
    }

    /**
     * The parameter is named formId, but the value goes to modelformid, not formid.
     */
    @Override
    public void setModelFormId(String formId) {
        dynamicObject.set(MODELFORMID, formId);
    }

    @Override
    @SimplePropertyAttribute(name = PARSECLASS)
    public String getParseClass() {
        return dynamicObject.getString(PARSECLASS);
    }

    @Override
    public void setParseClass(String parseClass) {
        dynamicObject.set(PARSECLASS, parseClass);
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
     * Declared only on this class, not on BillRelationTypeEntity; it is written to the persistent
     * state on every call.
     */
    @SimplePropertyAttribute(name = ENABLE)
    public boolean isEnable() {
        return dynamicObject.getBoolean(ENABLE);
    }

    public void setEnable(boolean enable) {
        dynamicObject.set(ENABLE, enable);
    }

    @Override
    public Object getPersistentState() {
        // An initial capacity of 16 fits the at most eight entries this method adds.
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put("id", getId());
        String number = getNumber();
        // Values that WfUtils.isNotEmpty rejects are left out of the map, so they are not written.
        if (WfUtils.isNotEmpty(number)) {
            persistentState.put(NUMBER, number);
        }
        ILocaleString name = getName();
        if (WfUtils.isNotEmpty(name)) {
            persistentState.put(NAME, name);
        }
        String formId = getFormId();
        if (WfUtils.isNotEmpty(formId)) {
            persistentState.put(FORMID, formId);
        }
        String modelFormId = getModelFormId();
        if (WfUtils.isNotEmpty(modelFormId)) {
            persistentState.put(MODELFORMID, modelFormId);
        }
        String parseClass = getParseClass();
        if (WfUtils.isNotEmpty(parseClass)) {
            persistentState.put(PARSECLASS, parseClass);
        }
        // Unlike the text fields, both flags are always put, so a false value is still persisted.
        persistentState.put(PREINSERT, isPreinsert());
        persistentState.put(ENABLE,isEnable());
        return persistentState;
    }
}
