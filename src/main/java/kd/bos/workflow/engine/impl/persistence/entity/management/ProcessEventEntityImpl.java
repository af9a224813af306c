/*
 * Wraps one process event record held in a DynamicObject and reads and writes each field by its
 * property key. Header fields map straight to values. The entry collection becomes a new list of
 * ProcessEventEntryEntityImpl objects when read, and is rebuilt from such objects when written.
 * getPersistentState gathers the header values and the freshly built entry list into one map.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessEventEntityImpl extends AbstractEntity
        implements ProcessEventEntity, Serializable {

    public static ProcessEventEntityImpl create() {
        // Looks up the metadata for "wf_processevent" in EntityMetadataCache and wraps an empty
        // record of that type. The constructor below wraps a record that already exists.
        return new ProcessEventEntityImpl(new DynamicObject(EntityMetadataCache.getDataEntityType("wf_processevent")));
    }

    /**
     * 事件编码
     */
    private static final String EVENTNUMBER = "eventnumber";
    /**
     * 事件名称
     */
    private static final String EVENTNAME = "eventname";
    /**
     * 事件描述
     */
    private static final String EVENTDESC = "eventdesc";
    /**
     * 启用状态
     */
    private static final String ENABLE = "enable";
    /**
     * 用于各个子类的唯一编号
     */
    private static final String UNIQUENUMBER = "number";

    /**
     * 单据体标识
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 单据体标识分录编码
     */
    private static final String ENTRYNUMBER = "entrynumber";
    /**
     * 单据体标识分录名称
     */
    private static final String ENTRYNAME = "entryname";
    /**
     * 单据体标识分录描述
     */
    private static final String ENTRYDESC = "entrydesc";

    public ProcessEventEntityImpl(DynamicObject obj) {
        super(obj);
    }

    @Override
    public Object getPersistentState() {
        // The map gets six entries, keyed by the same property names the getters read. The entry
        // list inside it is rebuilt on each call, so it never shares list identity with an earlier
        // snapshot.
        Map<String, Object> persistentState = new HashMap<>(18);
        persistentState.put(EVENTNUMBER, getEventNumber());
        persistentState.put(EVENTNAME, getEventName());
        persistentState.put(EVENTDESC, getEventDesc());
        persistentState.put(ENABLE, getEnable());
        persistentState.put(ENTRYENTITY, getEntryentity());
        persistentState.put(UNIQUENUMBER, getUniqueNumber());
        return persistentState;
    }

    @Override
    public void setEventNumber(String eventNumber) {
        dynamicObject.set(EVENTNUMBER, eventNumber);
    }

    @Override
    @SimplePropertyAttribute(name = EVENTNUMBER)
    public String getEventNumber() {
        return dynamicObject.getString(EVENTNUMBER);
    }

    @Override
    public void setEventName(ILocaleString eventName) {
        dynamicObject.set(EVENTNAME, eventName);
    }

    @Override
    @SimplePropertyAttribute(name = EVENTNAME)
    public ILocaleString getEventName() {
        return dynamicObject.getLocaleString(EVENTNAME);
    }

    @Override
    public void setEventDesc(ILocaleString eventDesc) {
        dynamicObject.set(EVENTDESC, eventDesc);
    }

    @Override
    @SimplePropertyAttribute(name = EVENTDESC)
    public ILocaleString getEventDesc() {
        return dynamicObject.getLocaleString(EVENTDESC);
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

    @Override
    @SimplePropertyAttribute(name = UNIQUENUMBER)
    public int getUniqueNumber() {
        return dynamicObject.getInt(UNIQUENUMBER);
    }

    @Override
    public void setUniqueNumber(int number) {
        dynamicObject.set(UNIQUENUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = ENTRYENTITY)
    public List<ProcessEventEntryEntity> getEntryentity() {
        // Each row becomes a detached holder carrying the row's "id", this entity's id as entryId,
        // and "seq". Changing the returned list or its items does not touch the record; callers
        // must pass the list back through setEntryentity.
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        List<ProcessEventEntryEntity> entryEntities = new ArrayList<>();
        for (DynamicObject item : items) {
            entryEntities.add(new ProcessEventEntryEntityImpl(item.getLong("id"), this.getId(),
                    item.getString(ENTRYNUMBER), item.getLocaleString(ENTRYNAME),
                    item.getLocaleString(ENTRYDESC), item.getInt("seq")));
        }
        return entryEntities;
    }

    @Override
    public void setEntryentity(List<ProcessEventEntryEntity> entryentitys) {
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        // A null or empty list clears the collection in place and does not call set, so the record
        // keeps the same, now empty, collection.
        if (entryentitys == null || entryentitys.isEmpty()) {
            items.clear();
        } else {
            // Existing rows are always dropped before the new ones are added, so the call replaces
            // the entries rather than appending to them. For example, three old rows and two new
            // entities leave two rows.
            if (!items.isEmpty()) {
                items.clear();
            }
            // New rows use the collection's own row type, so each entity's getDynamicObject writes
            // keys that this entry schema defines.
            DynamicObjectType dynObjType = items.getDynamicObjectType();
            for (ProcessEventEntryEntity entity : entryentitys) {
                items.add(entity.getDynamicObject(dynObjType));
            }
            // Writes back the same collection instance that was filled above.
            dynamicObject.set(ENTRYENTITY, items);
        }
    }
}
