/*
 * Wraps a DynamicObject of type wf_role and exposes the role fields through typed getters and
 * setters, each of which reads or writes one named property. The orgUnit and manager references
 * may hold a loaded DynamicObject or a bare Long, and their getters reduce both to an id,
 * returning 0 otherwise. getPersistentState builds a map snapshot of the main fields plus one
 * small map per role member entry.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 角色数据代理实现类
 */
public class RoleEntityImpl extends AbstractEntity implements RoleEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public RoleEntityImpl() {

    }

    /**
     * Every accessor below reads and writes the dynamicObject handed to the parent here.
     */
    public RoleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "id")
    public Long getId() {
        Long ret = normalizeId(dynamicObject.getLong("id"));
        if(ret==null){
            return null;
        }else{
            return ret;
        }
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
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "orgUnit")
    public Long getOrgUnit() {
        // Example: a loaded org row with id 100 gives 100, and a stored Long 100 also gives 100.
        // Null or any other type gives 0L, so this getter never returns null and 0 means no org is
        // set.
        Object orgUnit = dynamicObject.get("orgUnit");
        if (orgUnit instanceof DynamicObject) {
            return ((DynamicObject) orgUnit).getLong("id");
        } else if (orgUnit instanceof Long) {
            return (Long) orgUnit;
        } else {
            return 0L;
        }
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set("orgUnit", orgUnit);
    }

    @Override
    @SimplePropertyAttribute(name = "manager")
    public Long getManager() {
        // Same rule as getOrgUnit: a reference row or a Long gives the id, and anything else gives
        // 0L.
        Object manager = dynamicObject.get("manager");
        if (manager instanceof DynamicObject) {
            return ((DynamicObject) manager).getLong("id");
        } else if (manager instanceof Long) {
            return (Long) manager;
        } else {
            return 0L;
        }
    }

    @Override
    public void setManager(Long manager) {
        dynamicObject.set("manager", manager);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "useCount")
    public Integer getUseCount() {
        return dynamicObject.getInt("useCount");
    }

    @Override
    public void setUseCount(Integer useCount) {
        dynamicObject.set("useCount", useCount);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the wf_role type that the wrapped object belongs to.
        return "wf_role";
    }

    @Override
    public Object getPersistentState() {
        super.getPersistentState();
        // The snapshot holds number, name, orgUnit, manager, description, the member entries and
        // useCount. roledimension, roleType, includadminsub and param are not in it, so a change
        // to only those fields leaves the map unchanged. orgUnit and manager pass through their
        // getters, so an unset reference shows as 0.
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("number", this.getNumber());
        state.put("name", this.getName());
        state.put("orgUnit", this.getOrgUnit());
        state.put("manager", this.getManager());
        state.put("description", this.getDescription());
        state.put("roleentry", this.getRoleEntryState());
        state.put("useCount", this.getUseCount());
        return state;
    }

    private List<Map<String, Object>> getRoleEntryState() {
        // Stays null when there is no roleentry collection and becomes an empty list when the
        // collection has no rows, so the snapshot can tell a missing collection from an empty one.
        List<Map<String, Object>> roleEntryStates = null;
        if (this.getRoleEntry() != null) {
            roleEntryStates = new ArrayList<Map<String, Object>>();
            for (DynamicObject entry : this.getRoleEntry()) {
                Map<String, Object> state = new HashMap<String, Object>();
                // Copies five properties from each entry with a raw get, so a reference such as
                // user keeps whatever object the entry holds rather than being reduced to an id.
                state.put("id", entry.get("id"));
                state.put("user", entry.get("user"));
                state.put("org", entry.get("org"));
                state.put("alternateType", entry.get("alternateType"));
                state.put("alternateUser", entry.get("alternateUser"));
                roleEntryStates.add(state);
            }
        }
        return roleEntryStates;
    }

    @Override
    @SimplePropertyAttribute(name = "roleentry")
    public DynamicObjectCollection getRoleEntry() {
        // The property key roleentry is lowercase and matches the key used in the state map.
        return dynamicObject.getDynamicObjectCollection("roleentry");
    }

    @Override
    public void setRoleEntry(DynamicObjectCollection collection) {
        dynamicObject.set("roleentry", collection);
    }

    @Override
    @SimplePropertyAttribute(name = "roledimension")
    public String getRoleDimension() {
        return dynamicObject.getString("roledimension");
    }

    @Override
    public void setRoleDimension(String roleDimension) {
        dynamicObject.set("roledimension", roleDimension);
    }

    @Override
    @SimplePropertyAttribute(name = "roleType")
    public String getRoleType() {
        return dynamicObject.getString("roleType");
    }

    @Override
    public void setRoleType(String roleType) {
        dynamicObject.set("roleType", roleType);
    }

    @Override
    @SimplePropertyAttribute(name = "includadminsub")
    public Boolean getIncludadminsub() {
        return dynamicObject.getBoolean("includadminsub");
    }

    @Override
    public void setIncludadminsub(Boolean isIncludadminsub) {
        dynamicObject.set("includadminsub", isIncludadminsub);
    }

    @SimplePropertyAttribute(name = "param")
    @Override
    public String getParams() {
        // The property is stored under the key param, while the accessors are named Params.
        return dynamicObject.getString("param");
    }
    @Override
    public void setParams(String params) {
        dynamicObject.set("param", params);
    }
}
