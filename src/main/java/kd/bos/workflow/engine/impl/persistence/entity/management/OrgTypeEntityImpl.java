/*
 * Implements the organization type entity over a DynamicObject of type wf_orgtype, mapping number,
 * name, description, a status flag and entry rows of organizations. Reading the entries builds a
 * fresh list of OrgTypeEntryEntity values, and writing them clears the stored rows and adds one
 * row per value. getPersistentState builds a map of the current non-null values from the same keys
 * the accessors use.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 组织类型.
 *
 */
public class OrgTypeEntityImpl extends AbstractEntity implements OrgTypeEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public OrgTypeEntityImpl() {

    }

    public OrgTypeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Only non-null values are put, so an absent field leaves no key rather than a null entry.
        Map<String, Object> persistentState = new HashMap<>();

        String number = this.getNumber();
        if (null != number) {
            persistentState.put("number", number);
        }
        ILocaleString name = this.getName();
        if (null != name) {
            persistentState.put("name", name);
        }
        ILocaleString description = this.getDescription();
        if (null != description) {
            persistentState.put("description", description);
        }
        Boolean enable = this.isEnable();
        if (null != enable) {
            // The enable flag is kept under the status key, the same field that isEnable and
            // setEnable use.
            persistentState.put("status", enable);
        }
        
        // Stays null when the entry field is missing, and an empty collection gives an empty list;
        // in both cases no entryentity key is added. For example, two rows give a list of two
        // maps, each holding orgid_id, orgnumber and includesubordinate.
        List<Map<String, Object>> orgTypeEntryStates = null;
        if (dynamicObject.get("entryentity") != null) {
            orgTypeEntryStates = new ArrayList<>();
            DynamicObjectCollection doc = (DynamicObjectCollection)dynamicObject.get("entryentity");
            for (DynamicObject entry : doc) {
                Map<String, Object> state = new HashMap<>();
                state.put("orgid_id", entry.get("orgid_id"));
                state.put("orgnumber", entry.get("orgnumber"));
                state.put("includesubordinate", entry.get("includesubordinate"));
                orgTypeEntryStates.add(state);
            }
        }
        if (orgTypeEntryStates != null && !orgTypeEntryStates.isEmpty()) {
            persistentState.put("entryentity", orgTypeEntryStates);
        }

        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // The same name the manager returns from getEntityName.
        return "wf_orgtype";
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "status")
    public Boolean isEnable() {
        return dynamicObject.getBoolean("status");
    }

    @Override
    public void setEnable(Boolean enable) {
        dynamicObject.set("status", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "entryentity")
    public List<OrgTypeEntryEntity> getOrgTypeEntryEntities() {
        // Always returns a new list, which is empty when the entry collection is null or empty, so
        // callers can loop over it without a null check. Changes to the list do not reach the
        // stored rows.
        List<OrgTypeEntryEntity> entities = new ArrayList<>();
        DynamicObjectCollection doc = (DynamicObjectCollection)dynamicObject.get("entryentity");
        if (null != doc && !doc.isEmpty()) {
            OrgTypeEntryEntity entity = null;
            for (DynamicObject obj : doc) {
                entity = new OrgTypeEntryEntity();
                // Each row becomes one entry carrying the org id, the org number and the
                // include-subordinate flag.
                entity.setOrgid(obj.getLong("orgid_id"));
                entity.setOrgnumber(obj.getString("orgnumber"));
                entity.setIncludesubordinate(obj.getBoolean("includesubordinate"));
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Replaces the entry rows with one row per given entry.
     */
    @Override
    public void setOrgTypeEntryEntities(List<OrgTypeEntryEntity> orgTypeEntryEntities) {
        // Requires the entryentity collection to exist on the data object, because it is cleared
        // without a null check.
        DynamicObjectCollection doc = (DynamicObjectCollection)dynamicObject.get("entryentity");
        // Clearing first makes this a full replacement, so a null or empty list leaves no rows.
        doc.clear();
        if (null != orgTypeEntryEntities) {
            for (OrgTypeEntryEntity entity : orgTypeEntryEntities) {
                DynamicObject entry = doc.addNew();
                entry.set("orgid_id", entity.getOrgid());
                entry.set("orgnumber", entity.getOrgnumber());
                entry.set("includesubordinate", entity.isIncludesubordinate());
            }
        }
    }

    @Override
    public String toString() {
        // Shows only the id, not the field values.
        return "OrgTypeEntity [id=" + getId() + "]";
    }

}
