/*
 * Implements the process-template entity as a view over the DynamicObject inherited from
 * AbstractEntity, reading and writing each property under a key from ProcTemplateEntityConstants.
 * Reference properties (parent, copy source, category, org, creator, modifier) may hold a
 * DynamicObject or a bare Long, and are read back as ids either way. The entity reference is set
 * by loading the entity object from a cache by its key. The enabled flag is stored as a status
 * string, and the DesignerEntity template accessors map onto the parent id and parent version.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateEntityImpl extends AbstractEntity implements ProcTemplateEntity {

    public ProcTemplateEntityImpl() {
    }

    /**
     * Wraps an already loaded record, and the accessors then act on that object directly.
     */
    public ProcTemplateEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.NAME)
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(ProcTemplateEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(ProcTemplateEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.NUMBER)
    public String getNumber() {
        return dynamicObject.getString(ProcTemplateEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(ProcTemplateEntityConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.IDENTIFICATION)
    public String getIdentification() {
        return dynamicObject.getString(ProcTemplateEntityConstants.IDENTIFICATION);
    }

    @Override
    public void setIdentification(String identification) {
        dynamicObject.set(ProcTemplateEntityConstants.IDENTIFICATION, identification);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.ENTITY)
    public DynamicObject getEntity() {
        return dynamicObject.getDynamicObject(ProcTemplateEntityConstants.ENTITY);
    }

    @Override
    public String getEntityNumber() {
        // Returns the entity object's id field as a string, or null when no entity is set.
        // getEntityId returns its dentityid field instead.
        DynamicObject entity = getEntity();
        if (entity != null) {
            return entity.getString("id");
        }
        return null;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        // Looks up the bos_entityobject record whose key is entityNumber through
        // BusinessDataServiceHelper.loadSingleFromCache and stores the whole object. getEntity
        // then returns it without another lookup, and getEntityNumber reads that key back from its
        // id field.
        DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "bos_entityobject");
        dynamicObject.set(ProcTemplateEntityConstants.ENTITY, entity);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.DESCRIPTION)
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString(ProcTemplateEntityConstants.DESCRIPTION);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set(ProcTemplateEntityConstants.DESCRIPTION, description);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.LEVEL)
    public String getLevel() {
        return dynamicObject.getString(ProcTemplateEntityConstants.LEVEL);
    }

    @Override
    public void setLevel(String level) {
        dynamicObject.set(ProcTemplateEntityConstants.LEVEL, level);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PARENTID)
    public Long getParentId() {
        // The parent property can hold a DynamicObject or a plain value. setParentId stores a
        // Long, which comes back through the cast, while a DynamicObject yields its id field. A
        // null property fails the instanceof check and the cast returns null. Any other non-Long
        // value raises ClassCastException.
        Object parent = dynamicObject.get(ProcTemplateEntityConstants.PARENTID);
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        } else {
            return (Long) parent;
        }
    }

    @Override
    public void setParentId(Long parentId) {
        dynamicObject.set(ProcTemplateEntityConstants.PARENTID, parentId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PARENTVERSION)
    public int getParentVersion() {
        // The parent template's version. getTemplateVersion and setTemplateVersion read and write
        // this same property.
        return dynamicObject.getInt(ProcTemplateEntityConstants.PARENTVERSION);
    }

    @Override
    public void setParentVersion(int parentVersion) {
        dynamicObject.set(ProcTemplateEntityConstants.PARENTVERSION, parentVersion);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.COPYFROM)
    public Long getCopyFromTplId() {
        // Same object-or-Long handling as getParentId, so a null property yields null.
        Object copyFrom = dynamicObject.get(ProcTemplateEntityConstants.COPYFROM);
        if (copyFrom instanceof DynamicObject) {
            return ((DynamicObject) copyFrom).getLong("id");
        } else {
            return (Long) copyFrom;
        }
    }

    @Override
    public void setCopyFromTplId(Long copyFromTplId) {
        dynamicObject.set(ProcTemplateEntityConstants.COPYFROM, copyFromTplId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.RESOURCEID)
    public Long getResourceId() {
        return dynamicObject.getLong(ProcTemplateEntityConstants.RESOURCEID);
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set(ProcTemplateEntityConstants.RESOURCEID, resourceId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.CATEGORY)
    public Long getCategoryId() {
        // Same pattern again. setCategoryId stores a Long, while a category held as an object is
        // read through its id field.
        Object category = dynamicObject.get(ProcTemplateEntityConstants.CATEGORY);
        if (category instanceof DynamicObject) {
            return ((DynamicObject) category).getLong("id");
        } else {
            return (Long) category;
        }
    }

    @Override
    public void setCategoryId(Long categoryId) {
        dynamicObject.set(ProcTemplateEntityConstants.CATEGORY, categoryId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.ORG)
    public Long getOrgId() {
        // Same object-or-Long handling as getParentId.
        Object org = dynamicObject.get(ProcTemplateEntityConstants.ORG);
        if (org instanceof DynamicObject) {
            return ((DynamicObject) org).getLong("id");
        } else {
            return (Long) org;
        }
    }

    @Override
    public void setOrgId(Long orgId) {
        dynamicObject.set(ProcTemplateEntityConstants.ORG, orgId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.CREATORID)
    public Long getCreatorId() {
        // Same object-or-Long handling, unlike the category entity, which reads creator with
        // getLong.
        Object creator = dynamicObject.get(ProcTemplateEntityConstants.CREATORID);
        if (creator instanceof DynamicObject) {
            return ((DynamicObject) creator).getLong("id");
        } else {
            return (Long) creator;
        }
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(ProcTemplateEntityConstants.CREATORID, creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.MODIFIERID)
    public Long getModifierId() {
        // Same object-or-Long handling as getParentId.
        Object modifier = dynamicObject.get(ProcTemplateEntityConstants.MODIFIERID);
        if (modifier instanceof DynamicObject) {
            return ((DynamicObject) modifier).getLong("id");
        } else {
            return (Long) modifier;
        }
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(ProcTemplateEntityConstants.MODIFIERID, modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(ProcTemplateEntityConstants.PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set(ProcTemplateEntityConstants.PROCESSTYPE, processType);
    }

    /**
     * Kept private so that callers use isEnable and setEnable. Within this class setStatus is
     * called only from setEnable, which writes enable or disable.
     */
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.STATUS)
    private String getStatus() {
        return dynamicObject.getString(ProcTemplateEntityConstants.STATUS);
    }

    private void setStatus(String status) {
        dynamicObject.set(ProcTemplateEntityConstants.STATUS, status);
    }

    @Override
    public boolean isEnable() {
        // Calling equals on the constant makes a null status read as false without throwing.
        return ProcTemplateEntityConstants.STATUS_ENABLE.equals(getStatus());
    }

    @Override
    public void setEnable(boolean enable) {
        setStatus(enable ? ProcTemplateEntityConstants.STATUS_ENABLE : ProcTemplateEntityConstants.STATUS_DISABLE);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateEntityConstants.PRESET)
    public boolean isPreset() {
        return dynamicObject.getBoolean(ProcTemplateEntityConstants.PRESET);
    }

    @Override
    public void setPreset(boolean preset) {
        dynamicObject.set(ProcTemplateEntityConstants.PRESET, preset);
    }

    @Override
    public String getEntityId() {
        // Reads dentityid from the entity object rather than its id, or returns null when no
        // entity is set. getPersistentState stores this value under the entity key.
        DynamicObject entity = getEntity();
        if (entity != null) {
            return entity.getString(ProcTemplateEntityConstants.ENTITY_ID);
        }
        return null;
    }

    @Override
    public Long getTemplateId() {
        // The DesignerEntity template id is the parent template id, so both names share one stored
        // value.
        return getParentId();
    }

    @Override
    public int getTemplateVersion() {
        return getParentVersion();
    }

    @Override
    public void setTemplateVersion(int templateVersion) {
        // Writing the template version overwrites parentversion, which getParentVersion then
        // returns.
        setParentVersion(templateVersion);
    }

    @Override
    public Object getPersistentState() {
        // Capacity 19 matches the 19 entries put below, the same names that getSelectFields in the
        // manager lists.
        Map<String, Object> persistentState = new HashMap<>(19);
        persistentState.put(ProcTemplateEntityConstants.NAME, getName());
        persistentState.put(ProcTemplateEntityConstants.NUMBER, getNumber());
        persistentState.put(ProcTemplateEntityConstants.IDENTIFICATION, getIdentification());
        // The entity goes in as its dentityid value from getEntityId. It is neither the object nor
        // the key that setEntityNumber used to load it.
        persistentState.put(ProcTemplateEntityConstants.ENTITY, getEntityId()); 
        persistentState.put(ProcTemplateEntityConstants.DESCRIPTION, getDescription());
        persistentState.put(ProcTemplateEntityConstants.LEVEL, getLevel());
        // Reference properties go in as ids from their getters, whichever form the property holds.
        persistentState.put(ProcTemplateEntityConstants.PARENTID, getParentId());
        persistentState.put(ProcTemplateEntityConstants.PARENTVERSION, getParentVersion());
        persistentState.put(ProcTemplateEntityConstants.RESOURCEID, getResourceId());
        persistentState.put(ProcTemplateEntityConstants.CATEGORY, getCategoryId());
        persistentState.put(ProcTemplateEntityConstants.ORG, getOrgId());
        // Stores the raw status string, so a value other than enable or disable is kept as is
        // rather than reduced to a flag.
        persistentState.put(ProcTemplateEntityConstants.STATUS, getStatus());
        persistentState.put(ProcTemplateEntityConstants.PRESET, isPreset());
        persistentState.put(ProcTemplateEntityConstants.PROCESSTYPE, getProcessType());
        persistentState.put(ProcTemplateEntityConstants.COPYFROM, getCopyFromTplId());
        persistentState.put(ProcTemplateEntityConstants.CREATORID, getCreatorId());
        persistentState.put(ProcTemplateEntityConstants.MODIFIERID, getModifierId());
        // Both dates come from getters inherited from the base entity.
        persistentState.put("createDate", getCreateDate());
        persistentState.put("modifyDate", getModifyDate());
        return persistentState;
    }
}
