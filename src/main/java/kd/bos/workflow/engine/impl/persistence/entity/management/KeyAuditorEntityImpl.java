/*
 * Wraps one key-auditor record held in the inherited dynamicObject field and reads or writes its
 * number, name, org unit, description and keyauditor entry collection. getUser turns that entry
 * collection into a set of user ids, which KeyAuditorEntityManagerImpl merges across records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class KeyAuditorEntityImpl  extends AbstractEntity implements KeyAuditorEntity, Serializable {
    private static final long serialVersionUID = 6215626011058319363L;

    public KeyAuditorEntityImpl() {}

    public KeyAuditorEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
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
    @SimplePropertyAttribute(name = "orgUnit")
    public Long getOrgUnit() {
        // orgUnit may hold either a referenced row or a raw id: a DynamicObject yields its id
        // column, a Long is returned as is, and anything else, null included, gives 0L.
        Object v = dynamicObject.get("orgUnit");
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        else if(v instanceof Long) {
            return (Long) v;
        }
        return 0L;
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        // The setter stores the Long as given, so after a non-null set the getter takes the Long
        // branch.
        dynamicObject.set("orgUnit", orgUnit);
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
    @SimplePropertyAttribute(name = "keyauditor")
    public DynamicObjectCollection getKeyAudit() {
        return this.dynamicObject.getDynamicObjectCollection("keyauditor");
    }

    @Override
    public void setKeyAudit(DynamicObjectCollection keyAudit) {
        this.dynamicObject.set("keyauditor", keyAudit);
    }


    /**
     * @return the set of user ids in the key auditor entries
     */
    @Override
    public Set<Long> getUser() {
        // Entries whose fbasedataid reference is null are skipped, each primary key is cast to
        // Long, and repeated users collapse in the set; entries pointing at users 10, 10 and none
        // give {10}.
        Set<Long> users = new HashSet<Long>(0);
        DynamicObjectCollection keyAuditor = this.getKeyAudit();
        for (DynamicObject user : keyAuditor) {
            if (user.getDynamicObject("fbasedataid") != null) {
                users.add((Long) user.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return users;
    }
}
