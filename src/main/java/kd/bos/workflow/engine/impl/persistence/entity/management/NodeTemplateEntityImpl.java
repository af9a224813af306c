/*
 * Implements NodeTemplateEntity by reading and writing named properties of the inherited
 * dynamicObject. The names come from NodeTemplateEntityConstants, and each getter's
 * SimplePropertyAttribute declares a property name. The creator, modifier and group getters accept
 * either a loaded reference object or a bare Long id, because their setters store a bare Long.
 * getPersistentState and clone both go through these accessors, so both see ids rather than
 * reference objects. Both also see 0 for an unset group and a single string for the name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import static kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class NodeTemplateEntityImpl extends AbstractEntity implements NodeTemplateEntity {

    private static final long serialVersionUID = -9030859131661539126L;

    public NodeTemplateEntityImpl() {
    }

    /**
     * Wraps an existing record: the object passes to AbstractEntity, and every accessor here works
     * on that dynamicObject.
     */
    public NodeTemplateEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = STENCILTYPE)
    public String getStencilType() {
        return dynamicObject.getString(STENCILTYPE);
    }

    @Override
    public void setStencilType(String stencilType) {
        dynamicObject.set(STENCILTYPE, stencilType);
    }

    /**
     * The "name" property is also read by getILocaleStringName as a locale string. Both setters
     * below overwrite the same property.
     */
    @Override
    @SimplePropertyAttribute(name = NAME)
    public String getName_2() {
        return dynamicObject.getString(NAME);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set(NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = NAME)
    public ILocaleString getILocaleStringName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setILocaleStringName(ILocaleString name) {
        dynamicObject.set(NAME, name);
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
    @SimplePropertyAttribute(name = PROPERTIES)
    public String getProperties() {
        return dynamicObject.getString(PROPERTIES);
    }

    @Override
    public void setProperties(String properties) {
        dynamicObject.set(PROPERTIES, properties);
    }

    @Override
    @SimplePropertyAttribute(name = BIZIDENTIFICATION)
    public String getBizIdentification() {
        return dynamicObject.getString(BIZIDENTIFICATION);
    }

    @Override
    public void setBizIdentification(String bizIdentification) {
        dynamicObject.set(BIZIDENTIFICATION, bizIdentification);
    }

    @Override
    @SimplePropertyAttribute(name = APPID)
    public String getAppId() {
        return dynamicObject.getString(APPID);
    }

    @Override
    public void setAppId(String appId) {
        dynamicObject.set(APPID, appId);
    }

    @Override
    @SimplePropertyAttribute(name = CLOUDID)
    public String getCloudId() {
        return dynamicObject.getString(CLOUDID);
    }

    @Override
    public void setCloudId(String cloudId) {
        dynamicObject.set(CLOUDID, cloudId);
    }

    @Override
    @SimplePropertyAttribute(name = PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set(PROCESSTYPE, processType);
    }

    @Override
    @SimplePropertyAttribute(name = VERSION)
    public String getVersion() {
        return dynamicObject.getString(VERSION);
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set(VERSION, version);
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
     * Reads masterid through getLong. No id is derived here; the value comes as stored.
     */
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
     * Reads the "creator" property, although the annotation names "creatorid". A loaded record may
     * hold the user reference object, whose "id" is returned. After setCreatorId(42L) the property
     * holds 42L, and that is returned as is. Anything else, including an unset property, gives
     * null.
     */
    @Override
    @SimplePropertyAttribute(name = CREATORID)
    public Long getCreatorId() {
        Object creatorObj = dynamicObject.get(CREATOR);
        if (creatorObj instanceof DynamicObject) {
            return dynamicObject.getDynamicObject(CREATOR).getLong("id");
        } else if (creatorObj instanceof Long) {
            return dynamicObject.getLong(CREATOR);
        } else {
            return null;
        }
    }

    /**
     * Stores a bare Long in "creator", replacing any reference object that getCreatorId would
     * otherwise unwrap.
     */
    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATOR, creatorId);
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

    /**
     * Follows the same two-shape rule as getCreatorId for the "modifier" property: it returns a
     * reference object's id, a stored Long as is, and otherwise null.
     */
    @Override
    @SimplePropertyAttribute(name = MODIFIERID)
    public Long getModifierId() {
        Object modifyObj = dynamicObject.get(MODIFIER);
        if (modifyObj instanceof DynamicObject) {
            return dynamicObject.getDynamicObject(MODIFIER).getLong("id");
        } else if (modifyObj instanceof Long) {
            return dynamicObject.getLong(MODIFIER);
        } else {
            return null;
        }
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(MODIFIER, modifierId);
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

    @Override
    @SimplePropertyAttribute(name = PROPSDEFINITION)
    public String getPropsDefinition() {
        return dynamicObject.getString(PROPSDEFINITION);
    }

    @Override
    public void setPropsDefinition(String propsDefinition) {
        dynamicObject.set(PROPSDEFINITION, propsDefinition);
    }

    /**
     * Unlike the creator and modifier getters, this returns 0L, not null, when the property holds
     * neither a reference object nor a Long. An unset group therefore reaches getPersistentState
     * and clone as 0.
     */
    @Override
    @SimplePropertyAttribute(name = GROUPID)
    public Long getGroupId() {
        Object groupObj = dynamicObject.get(GROUPID);
        if (groupObj instanceof DynamicObject) {
            return ((DynamicObject)groupObj).getLong("id");
        } else if (groupObj instanceof Long) {
            return (Long)groupObj;
        } else {
            return 0L;
        }
    }

    /**
     * Returns the group reference object as stored. Unlike getGroupId, it does not unwrap or
     * default the value.
     */
    @Override
    public DynamicObject getGroup() {
        return dynamicObject.getDynamicObject(GROUPID);
    }

    /**
     * Parses the string with Long.valueOf, so "1001" is stored as 1001L. A null, empty or
     * non-numeric string throws NumberFormatException before anything is written.
     */
    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set(GROUPID, Long.valueOf(groupId));
    }

    @Override
    @SimplePropertyAttribute(name = ENTITYID)
    public String getEntityId() {
        return dynamicObject.getString(ENTITYID);
    }

    @Override
    public void setEntityId(String entityId) {
        dynamicObject.set(ENTITYID, entityId);
    }

    @Override
    @SimplePropertyAttribute(name = DEVELOPMENTTYPE)
    public String getDevelopmentType() {
        return dynamicObject.getString(DEVELOPMENTTYPE);
    }

    @Override
    public void setDevelopmentType(String developmentType) {
        dynamicObject.set(DEVELOPMENTTYPE, developmentType);
    }

    @Override
    @SimplePropertyAttribute(name = ISEXTEND)
    public boolean isExtend() {
        return dynamicObject.getBoolean(ISEXTEND);
    }

    @Override
    public void setExtend(boolean isExtend) {
        dynamicObject.set(ISEXTEND, isExtend);
    }

    @Override
    @SimplePropertyAttribute(name = ISINITIALIZATION)
    public boolean isInitialization() {
        return dynamicObject.getBoolean(ISINITIALIZATION);
    }

    @Override
    public void setInitialization(boolean isInitialization) {
        dynamicObject.set(ISINITIALIZATION, isInitialization);
    }

    @Override
    @SimplePropertyAttribute(name = ISSYSTEMNODE)
    public boolean isSystemNode() {
        return dynamicObject.getBoolean(ISSYSTEMNODE);
    }

    @Override
    public void setSystemNode(boolean isSystemNode) {
        dynamicObject.set(ISSYSTEMNODE, isSystemNode);
    }

    /**
     * Reads the "ishidden" flag, which getPersistentState and clone do not carry.
     */
    @Override
    public boolean isHidden() {
        return dynamicObject.getBoolean(ISHIDDEN);
    }

    @Override
    public void setHidden(boolean isHidden) {
        dynamicObject.set(ISHIDDEN, isHidden);
    }

    /**
     * Builds a snapshot of 21 entries keyed by property name. The initial capacity of 32 gives a
     * resize threshold of 24 at the default 0.75 load factor, so all 21 fit without rehashing.
     * Creator is stored under "creator" as an id, and group as a Long that is 0 when unset.
     * Modifier, ishidden and propsdefinition are not among the keys.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> map = new HashMap<>(32);
        map.put(NAME, getName_2());
        map.put(NUMBER, getNumber());
        map.put(STENCILTYPE, getStencilType());
        map.put(GROUPID, getGroupId());
        map.put(APPID, getAppId());
        map.put(ENTITYID, getEntityId());
        map.put(ISINITIALIZATION, isInitialization());
        map.put(ISEXTEND, isExtend());
        map.put(ISSYSTEMNODE, isSystemNode());
        map.put(CREATOR, getCreatorId());
        map.put(DEVELOPMENTTYPE, getDevelopmentType());
        map.put(ENABLE, getEnable());
        map.put(STATUS, getStatus());
        map.put(MASTERID, getMasterId());
        map.put(PROPERTIES, getProperties());
        map.put(BIZIDENTIFICATION, getBizIdentification());
        map.put(CLOUDID, getCloudId());
        map.put(PROCESSTYPE, getProcessType());
        map.put(VERSION, getVersion());
        map.put(CREATETIME, getCreateTime());
        map.put(MODIFYTIME, getModifyTime());
        return map;
    }

    /**
     * Creates a fresh instance and copies values one by one through the getters and setters; id is
     * not one of the copied values. The copy gets creator and modifier as bare Long ids, and the
     * name as the plain string from getName_2.
     */
    @Override
    public NodeTemplateEntityImpl clone() {
        NodeTemplateEntityImpl nodeTemplateEntity = new NodeTemplateEntityImpl();
        nodeTemplateEntity.setNumber(getNumber());
        nodeTemplateEntity.setName(getName_2());
        nodeTemplateEntity.setStencilType(getStencilType());
        // Passes the group through a string round trip. For an unset group, getGroupId gives 0L,
        // which becomes "0" and is parsed back to 0L, so the parse here does not fail.
        nodeTemplateEntity.setGroupId(String.valueOf(getGroupId()));
        nodeTemplateEntity.setAppId(getAppId());
        nodeTemplateEntity.setCloudId(getCloudId());
        nodeTemplateEntity.setEntityId(getEntityId());
        nodeTemplateEntity.setInitialization(isInitialization());
        nodeTemplateEntity.setExtend(isExtend());
        nodeTemplateEntity.setSystemNode(isSystemNode());
        nodeTemplateEntity.setCreatorId(getCreatorId());
        nodeTemplateEntity.setDevelopmentType(getDevelopmentType());
        nodeTemplateEntity.setEnable(getEnable());
        nodeTemplateEntity.setStatus(getStatus());
        nodeTemplateEntity.setMasterId(getMasterId());
        nodeTemplateEntity.setProperties(getProperties());
        nodeTemplateEntity.setBizIdentification(getBizIdentification());
        nodeTemplateEntity.setProcessType(getProcessType());
        nodeTemplateEntity.setVersion(getVersion());
        nodeTemplateEntity.setCreateTime(getCreateTime());
        nodeTemplateEntity.setModifierId(getModifierId());
        nodeTemplateEntity.setModifyTime(getModifyTime());
        return nodeTemplateEntity;
    }
}
