/*
 * Wraps an administrator DynamicObject so that each accessor reads or writes one key from
 * AdministratorConstants on it. getPersistentState turns the current values into a flat map for
 * storage. getRoleEntryState converts the organization entry rows to one map per row for that map.
 * The three id getters accept either a referenced DynamicObject or a plain Long in the underlying
 * field, so a value loaded as a reference and a value set directly as an id read back the same
 * way.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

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
 * 管理员单据数据包装类
 *
 */
public class AdministratorEntityImpl extends AbstractEntity implements AdministratorEntity, Serializable {
    private static final long serialVersionUID = 5066630512905329268L;
    public AdministratorEntityImpl() {
    }

    public AdministratorEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {

        // id is put even when null; every other key is put only when its value is non-null.
        Map<String, Object> persistentState = new HashMap<String, Object>();

        // id
        Long id = getId();
        persistentState.put("id", id);
        // userid
        Long userId = getUserId();
        // getUserId in this class falls back to 0L instead of returning null, so this check does
        // not drop the key; busAppId and busProcessId below behave the same way.
        if (userId != null) {
            persistentState.put(AdministratorConstants.USERID, userId);
        }
        // type
        String type = getType();
        if (type != null) {
            persistentState.put(AdministratorConstants.TYPE, type);
        }
        // busappid
        Long busAppId = getBusAppId();
        if (busAppId != null) {
            persistentState.put(AdministratorConstants.BUSAPPID, busAppId);
        }
        // busprocessid
        Long busProcessId = getBusProcessId();
        if (busProcessId != null) {
            persistentState.put(AdministratorConstants.BUSPROCESSID, busProcessId);
        }
        // status
        String status = getStatus();
        if (status != null) {
            persistentState.put(AdministratorConstants.STATUS, status);
        }

        // This is null only when the org entry collection itself is null; an empty collection
        // gives an empty list, which is still stored.
        List<Map<String, Object>> roleEntryState = getRoleEntryState();
        if (roleEntryState != null) {
            persistentState.put(AdministratorConstants.ORGENTRY, roleEntryState);
        }
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    /**
     * Each org entry row becomes a map of its row id, the primary key of the referenced
     * organization and the include-subordinate flag. orgid is left out of a row whose organization
     * reference is empty. getOrgEntry is read twice, once for the null check and once to iterate.
     */
    private List<Map<String, Object>> getRoleEntryState() {
        List<Map<String, Object>> roleEntryStates = null;
        if (getOrgEntry() != null) {
            roleEntryStates = new ArrayList<>();
            for (DynamicObject entry : getOrgEntry()) {
                Map<String, Object> state = new HashMap<>();
                state.put("id", entry.get("id"));
                // The orgid field holds the organization object, not its id, so the key is taken
                // with getPkValue.
                DynamicObject org = (DynamicObject) entry.get("orgid");
                if (org != null) {
                    state.put("orgid", org.getPkValue());
                }
                state.put("includesuborg", entry.get("includesuborg"));
                roleEntryStates.add(state);
            }
        }

        return roleEntryStates;
    }

    // getters and setters //////////////////////////////////////////////////////

    // userid
    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.USERID)
    public Long getUserId() {
        // A referenced DynamicObject yields its "id" field and a Long is returned as is. Anything
        // else, including an empty field, gives 0L rather than null.
        Object user = dynamicObject.get(AdministratorConstants.USERID);
        if (user instanceof DynamicObject) {
            return ((DynamicObject) user).getLong("id");
        } else if(user instanceof Long){
            return (Long)user;
        }
        return 0L;
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set(AdministratorConstants.USERID, userId);
    }
    // type
    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(AdministratorConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(AdministratorConstants.TYPE, type);
    }

    // busappid
    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.BUSAPPID)
    public Long getBusAppId() {
        // Same fallback as getUserId: 0L when the field is empty or holds another type.
        Object busApp = dynamicObject.get(AdministratorConstants.BUSAPPID);
        if (busApp instanceof DynamicObject) {
            return ((DynamicObject) busApp).getLong("id");
        } else if(busApp instanceof Long){
            return (Long)busApp;
        }
        return 0L;
    }

    @Override
    public void setBusAppId(Long busAppId) {
        dynamicObject.set(AdministratorConstants.BUSAPPID, busAppId);
    }

    // busprocessid
    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.BUSPROCESSID)
    public Long getBusProcessId() {
        Object busProcess = dynamicObject.get(AdministratorConstants.BUSPROCESSID);
        if (busProcess instanceof DynamicObject) {
            return ((DynamicObject) busProcess).getLong("id");
        } else if(busProcess instanceof Long){
            return (Long)busProcess;
        }
        return 0L;
    }

    @Override
    public void setBusProcessId(Long busProcessId) {
        dynamicObject.set(AdministratorConstants.BUSPROCESSID, busProcessId);
    }

    // status
    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.STATUS)
    public String getStatus() {
        return dynamicObject.getString(AdministratorConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set(AdministratorConstants.STATUS, status);
    }

    @Override
    @SimplePropertyAttribute(name = AdministratorConstants.ORGENTRY)
    public DynamicObjectCollection getOrgEntry() {
        // These are the rows that getRoleEntryState converts and that
        // AdministratorEntityManagerImpl matches against an org id.
        return dynamicObject.getDynamicObjectCollection(AdministratorConstants.ORGENTRY);
    }

    @Override
    public void setOrgEntry(DynamicObjectCollection collection) {
        dynamicObject.set(AdministratorConstants.ORGENTRY, collection);

    }
}
