/*
 * Implements NodeTemplateGroupEntity by reading and writing named properties of the inherited
 * dynamicObject. Keys come from NodeTemplateGroupEntityConstants, and each getter names its
 * property through SimplePropertyAttribute. Creator, parent and modifier are read as reference
 * objects whose "id" is returned, with null when no reference object is present. Their setters
 * write a bare Long id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import static kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntityConstants.*;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class NodeTemplateGroupEntityImpl extends AbstractEntity implements NodeTemplateGroupEntity {

    private static final long serialVersionUID = -4128720146005167924L;

    public NodeTemplateGroupEntityImpl() {
    }

    /**
     * Wraps an existing record, passed to AbstractEntity, whose dynamicObject every accessor here
     * uses.
     */
    public NodeTemplateGroupEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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

    /**
     * Takes the id from the creator reference object and returns null when getDynamicObject yields
     * null. Unlike NodeTemplateEntityImpl, it does not check for a bare Long value.
     */
    @Override
    @SimplePropertyAttribute(name = CREATOR)
    public Long getCreatorId() {
        DynamicObject creator = dynamicObject.getDynamicObject(CREATOR);
        if (creator != null) {
            return creator.getLong("id");
        }
        return null;
    }

    /**
     * Writes a bare Long into "creator". The parent and modifier setters below do the same for
     * their properties.
     */
    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATOR, creatorId);
    }

    /**
     * Resolves the parent group the same way as the creator: it returns the reference object's
     * "id", or null when there is no parent reference.
     */
    @Override
    @SimplePropertyAttribute(name = PARENT)
    public Long getParentId() {
        DynamicObject parent = dynamicObject.getDynamicObject(PARENT);
        if (parent != null) {
            return parent.getLong("id");
        }
        return null;
    }

    @Override
    public void setParentId(Long parentId) {
        dynamicObject.set(PARENT, parentId);
    }

    @Override
    @SimplePropertyAttribute(name = MODIFIER)
    public Long getModifierId() {
        DynamicObject modifier = dynamicObject.getDynamicObject(MODIFIER);
        if (modifier != null) {
            return modifier.getLong("id");
        }
        return null;
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(MODIFIER, modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = STATUS)
    public String getStatus() {
        return dynamicObject.getString(STATUS);
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set(STATUS, status);
    }

    @Override
    @SimplePropertyAttribute(name = ENABLE)
    public String getEnable() {
        return dynamicObject.getString(ENABLE);
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set(ENABLE, enable);
    }

    /**
     * Returns the stored value as a string through getString, not as a boolean flag.
     */
    @Override
    @SimplePropertyAttribute(name = ISINITIALIZATION)
    public String getInitialization() {
        return dynamicObject.getString(ISINITIALIZATION);
    }

    @Override
    public void setInitialization(String initialization) {
        dynamicObject.set(ISINITIALIZATION, initialization);
    }

    @Override
    @SimplePropertyAttribute(name = MASTERID)
    public Long getMasterId() {
        return dynamicObject.getLong(MASTERID);
    }

    @Override
    public void setMasterId(Long masterId) {
        dynamicObject.set(MASTERID, masterId);
    }

    /**
     * Reads the ordering sequence as a primitive int through getInt, so the return type cannot
     * carry null.
     */
    @Override
    @SimplePropertyAttribute(name = SEQUENCE)
    public int getSequence() {
        return dynamicObject.getInt(SEQUENCE);
    }

    @Override
    public void setSequence(int sequence) {
        dynamicObject.set(SEQUENCE, sequence);
    }

    @Override
    @SimplePropertyAttribute(name = CREATETIME)
    public Date getCreateTime() {
        return dynamicObject.getDate(CREATETIME);
    }

    @Override
    public void setCreateTime(Date createTime) {
        dynamicObject.set(CREATETIME, createTime);
    }

    @Override
    @SimplePropertyAttribute(name = MODIFYTIME)
    public Date getModifyTime() {
        return dynamicObject.getDate(MODIFYTIME);
    }

    @Override
    public void setModifyTime(Date modifyTime) {
        dynamicObject.set(MODIFYTIME, modifyTime);
    }
}
