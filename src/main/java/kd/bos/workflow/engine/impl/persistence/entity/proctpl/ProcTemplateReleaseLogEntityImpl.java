/*
 * Exposes a release log record by reading and writing properties of the DynamicObject held by
 * AbstractEntity, under the names from ProcTemplateReleaseLogEntityConstants. The template
 * property may hold either a loaded object or a bare id, so two getters cover it: one returns the
 * object and the other returns only its id. Each annotated getter names the stored property it
 * maps to. The setters write the value under the same key that the paired getter reads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.CREATORID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.NEWRESOURCEID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.OLDRESOURCEID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.PROCTPLID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.VERSION;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateReleaseLogEntityImpl extends AbstractEntity
implements ProcTemplateReleaseLogEntity {


    public ProcTemplateReleaseLogEntityImpl() {

    }

    /**
     * Wraps an existing record, so reads see whatever the record already holds, including a
     * template stored as a nested object.
     */
    public ProcTemplateReleaseLogEntityImpl(DynamicObject dPOJO) {
        super(dPOJO);
    }

    @Override
    public DynamicObject getProcTpl() {
        // The result is null both when the property is empty and when it holds only a raw id, so
        // callers needing just the id should use getProcTplId.
        Object property = dynamicObject.get(PROCTPLID);
        if (property instanceof DynamicObject) {
            return (DynamicObject) property;
        }
        return null;
    }

    @Override
    @SimplePropertyAttribute(name = PROCTPLID)
    public Long getProcTplId() {
        // A nested object yields its "id"; otherwise the raw value is cast, so null gives null and
        // a non-Long value throws ClassCastException.
        Object property = dynamicObject.get(PROCTPLID);
        if (property instanceof DynamicObject) {
            return ((DynamicObject) property).getLong("id");
        }
        return (Long) property;
    }

    @Override
    public void setProcTplId(Long procTplId) {
        // Writes the id as given; getProcTplId reads it through its non-object branch.
        this.dynamicObject.set(PROCTPLID, procTplId);
    }

    @Override
    @SimplePropertyAttribute(name = VERSION)
    public int getVersion() {
        return dynamicObject.getInt(VERSION);
    }

    @Override
    public void setVersion(int version) {
        dynamicObject.set(VERSION, version);
    }

    @Override
    @SimplePropertyAttribute(name = OLDRESOURCEID)
    public Long getOldResourceId() {
        return dynamicObject.getLong(OLDRESOURCEID);
    }

    @Override
    public void setOldResourceId(Long oldResourceId) {
        dynamicObject.set(OLDRESOURCEID, oldResourceId);
    }

    @Override
    @SimplePropertyAttribute(name = NEWRESOURCEID)
    public Long getNewResourceId() {
        return dynamicObject.getLong(NEWRESOURCEID);
    }

    @Override
    public void setNewResourceId(Long newResourceId) {
        dynamicObject.set(NEWRESOURCEID, newResourceId);
    }

    @Override
    @SimplePropertyAttribute(name = CREATORID)
    public Long getCreatorId() {
        return dynamicObject.getLong(CREATORID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATORID, creatorId);
    }
}
