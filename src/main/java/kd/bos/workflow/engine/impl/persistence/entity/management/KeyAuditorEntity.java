package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A named group of key auditors tied to an org unit. Its entries hold the user references that
 * getUser collects.
 */
public interface KeyAuditorEntity extends Entity {


    /**
     * number property.
     * @return the <code>String</code> number of this entity.
     */
    String getNumber();
    void setNumber(String number);


    /**
     * name property.
     * @return the <code>ILocaleString</code> name of this entity.
     */
    @Override
    ILocaleString getName();
    void setName(ILocaleString name);

    /**
     * orgUnit property.
     * @return the <code>Long</code> orgUnit id of this entity.
     */
    Long getOrgUnit();
    /**
     * Takes a bare id. The implementation's getter also accepts a loaded org object, and it
     * returns 0 when neither is present.
     */
    void setOrgUnit(Long orgUnit);

    /**
     * description property.
     * @return the <code>ILocaleString</code> description of this entity.
     */
    @Override
    ILocaleString getDescription();
    void setDescription(ILocaleString description);

    /**
     * keyauditor property.
     * @return the <code>DynamicObjectCollection</code> keyAudit of this entity.
     */
    DynamicObjectCollection getKeyAudit();
    /**
     * These entries are what getUser scans. Each user sits in the entry's fbasedataid field.
     */
    void setKeyAudit(DynamicObjectCollection keyAudit);

    /**
     * @return the <code>Set</code> of user ids in the key auditor entries of this entity.
     */
    Set<Long> getUser();
}
