/*
 * Holds an organisation's id, name and number, set through chained setters or by from, which reads
 * the id, name and number properties of a DynamicObject through DynamicObjectSafeGetter.
 * AddressProcedure.setItemsOrgName looks these objects up by id.
 */
package kd.bos.workflow.engine.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.util.DynamicObjectSafeGetter;

public class OrgInfo {
    private Long id;
    private String name;
    private String number;

    public Long getId() {
        return id;
    }

    public OrgInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public OrgInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public OrgInfo setNumber(String number) {
        this.number = number;
        return this;
    }

    /**
     * Builds a new OrgInfo on each call, copying only the three values out of the DynamicObject.
     */
    public static OrgInfo from(DynamicObject dynamicObject) {
        DynamicObjectSafeGetter getter = new DynamicObjectSafeGetter(dynamicObject);
        String number = getter.getString("number");
        Long id = getter.getLong("id");
        String name = getter.getString("name");
        OrgInfo orgInfo = new OrgInfo();
        orgInfo.setId(id);
        orgInfo.setNumber(number);
        orgInfo.setName(name);
        return orgInfo;
    }
}
