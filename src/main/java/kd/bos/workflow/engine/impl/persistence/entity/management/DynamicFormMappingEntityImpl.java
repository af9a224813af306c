/*
 * Exposes one dynamic-form mapping record as typed getters and setters over the DynamicObject held
 * in the inherited dynamicObject field. Each getter reads, and each setter writes, the key named
 * in its SimplePropertyAttribute annotation. The class declares no fields of its own, so every
 * change lands directly in the wrapped object. The same keys appear in the column list that
 * DynamicFormMappingEntityManagerImpl selects from wf_dynamicformmapping.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DynamicFormMappingEntityImpl extends AbstractEntity implements DynamicFormMappingEntity{

    /**
     * The accessors below dereference dynamicObject without a null check, so they work only once
     * the inherited field holds an object.
     */
    public DynamicFormMappingEntityImpl() {
    }

    /**
     * Wraps an existing record; reads and writes go straight to the passed object, so any caller
     * holding that object sees each set made through this entity.
     */
    public DynamicFormMappingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "modeltype")
    public String getModelType() {
        return dynamicObject.getString("modeltype");
    }

    @Override
    public void setModelType(String modelType) {
        dynamicObject.set("modeltype",modelType);
    }

    /**
     * Returns the referenced form as a whole DynamicObject rather than a number string, and the
     * setter expects the same shape.
     */
    @Override
    @SimplePropertyAttribute(name = "dynamicformnumber")
    public DynamicObject getDynamicFormNumber() {
        return dynamicObject.getDynamicObject("dynamicformnumber");
    }

    @Override
    public void setDynamicFormNumber(DynamicObject dynamicFormNumber) {
        dynamicObject.set("dynamicformnumber",dynamicFormNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber",entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description",description);
    }

    /**
     * status is kept as a string; the manager's queries drop rows whose status equals "0".
     */
    @Override
    @SimplePropertyAttribute(name = "status")
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set("status",status);
    }

    /**
     * enable is kept as a string, not a boolean; the manager's queries count a mapping as enabled
     * only when this column equals "1".
     */
    @Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set("enable",enable);
    }

    /**
     * Creator and modifier ids and their timestamps are plain values here; nothing in this class
     * fills them in on create or update, so callers must set them.
     */
    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return dynamicObject.getLong("creatorid");
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid",creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "createtime")
    public Date getCreateTime() {
        return dynamicObject.getDate("createtime");
    }

    @Override
    public void setCreateTime(Date createTime) {
        dynamicObject.set("createtime",createTime);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return dynamicObject.getLong("modifierid");
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid",modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifytime")
    public Date getModifyTime() {
        return dynamicObject.getDate("modifytime");
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        dynamicObject.set("modifytime",modifyTime);
    }

    @Override
    @SimplePropertyAttribute(name = "sourceid")
    public String getSourceId() { return dynamicObject.getString("sourceid"); }

    @Override
    public void setSourceId(String sourceId) { dynamicObject.set("sourceid",sourceId); }

    /**
     * Unlike enable, the three flags preinsdata, modify and mustinput are read through getBoolean
     * and written as booleans.
     */
    @Override
    @SimplePropertyAttribute(name = "preinsdata")
    public boolean isPreinsdata() { return dynamicObject.getBoolean("preinsdata"); }

    @Override
    public void setPreinsdata(boolean preinsdata) { dynamicObject.set("preinsdata",preinsdata); }

    @Override
    @SimplePropertyAttribute(name = "modify")
    public boolean isModify() { return dynamicObject.getBoolean("modify"); }

    @Override
    public void setModify(boolean modify) { dynamicObject.set("modify",modify); }

    @Override
    @SimplePropertyAttribute(name = "mustinput")
    public boolean isMustInput() { return dynamicObject.getBoolean("mustinput"); }

    @Override
    public void setMustInput(boolean mustinput) { dynamicObject.set("mustinput",mustinput); }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number",number);
    }

    /**
     * name is read with getLocaleString, the same accessor used for description.
     */
    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name",name);
    }

    /**
     * masterid is read with getLong like the creator and modifier ids, and is among the columns
     * the manager selects.
     */
    @Override
    @SimplePropertyAttribute(name = "masterid")
    public Long getMasterId() {
        return dynamicObject.getLong("masterid");
    }

    @Override
    public void setMasterId(Long masterId) {
        dynamicObject.set("masterid",masterId);
    }

}
