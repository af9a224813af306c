/*
 * Exposes an event log record as typed getters and setters over the DynamicObject held by
 * AbstractEntity, with each property named by a key from EventLogConstants. create() builds a new
 * record from the metadata of the EventConstants.EVT_LOG type, while the DynamicObject constructor
 * wraps a record that already exists. Getters read through dynamicObject on every call and setters
 * write straight into it, so the wrapped object is the only state and a change shows up at once in
 * anything else holding it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import java.io.Serializable;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntityImpl extends AbstractEntity implements EventLogEntity, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Sets up nothing itself; unlike create(), it binds no event log type to the entity.
     */
    public EventLogEntityImpl() {
    }

    /**
     * 构造方法
     * 
     * @param dynamicObject
     */
    public EventLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * 创建事件日志对象
     * 
     * @return EventLogEntityImpl
     */
    public static EventLogEntityImpl create() {
        // Looks up the entity type for EventConstants.EVT_LOG in EntityMetadataCache on each call
        // and wraps a new DynamicObject of that type.
        return new EventLogEntityImpl(new DynamicObject(EntityMetadataCache.getDataEntityType(EventConstants.EVT_LOG)));
    }

    /**
     * The annotation names the same key that the setter below writes, keeping the mapped property
     * and the stored field in step; every other getter here is paired with its setter the same
     * way.
     */
    @Override
    @SimplePropertyAttribute(name = EventLogConstants.BUSINESSKEY)
    public String getBusinesskey() {
        return dynamicObject.getString(EventLogConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set(EventLogConstants.BUSINESSKEY, businesskey);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.ENTITYNUMBER)
    public String getEntitynumber() {
        return dynamicObject.getString(EventLogConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set(EventLogConstants.ENTITYNUMBER, entitynumber);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.EVENTNUMBER)
    public String getEventnumber() {
        return dynamicObject.getString(EventLogConstants.EVENTNUMBER);
    }

    @Override
    public void setEventnumber(String eventnumber) {
        dynamicObject.set(EventLogConstants.EVENTNUMBER, eventnumber);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.CONTENT)
    public String getContent() {
        return dynamicObject.getString(EventLogConstants.CONTENT);
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set(EventLogConstants.CONTENT, content);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.SCENE)
    public String getScene() {
        return dynamicObject.getString(EventLogConstants.SCENE);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set(EventLogConstants.SCENE, scene);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.EVENTID)
    public Long getEventid() {
        // Id fields are read with getLong and written as the given Long.
        return dynamicObject.getLong(EventLogConstants.EVENTID);
    }

    @Override
    public void setEventid(Long eventcode) {
        // The parameter is named eventcode, but the value is stored under EVENTID; the service and
        // subscribe setters follow the same pattern.
        dynamicObject.set(EventLogConstants.EVENTID, eventcode);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.SERVICEID)
    public Long getServiceid() {
        return dynamicObject.getLong(EventLogConstants.SERVICEID);
    }

    @Override
    public void setServiceid(Long servicecode) {
        dynamicObject.set(EventLogConstants.SERVICEID, servicecode);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.SUBSCRIBEID)
    public Long getSubscribeid() {
        return dynamicObject.getLong(EventLogConstants.SUBSCRIBEID);
    }

    @Override
    public void setSubscribeid(Long subscribecode) {
        dynamicObject.set(EventLogConstants.SUBSCRIBEID, subscribecode);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogConstants.JOBID)
    public Long getJobid() {
        return dynamicObject.getLong(EventLogConstants.JOBID);
    }

    @Override
    public void setJobid(Long jobid) {
        dynamicObject.set(EventLogConstants.JOBID, jobid);
    }
}
