/*
 * Implements the node template log accessors by reading and writing fields of the DynamicObject
 * inherited from AbstractEntity; each getter names its field through SimplePropertyAttribute.
 * Group, creator and modifier are written as raw Long ids but read back as referenced objects
 * whose id is returned. Before storage, the summary old and new values pass through
 * WfUtils.subStringForMax with a limit of 255, while the detail variants go unchanged into
 * separate tag fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 节点模板日志
 */
public class NodeTemplateLogEntityImpl extends AbstractEntity implements NodeTemplateLogEntity {

	private static final long serialVersionUID = 4459764650609998552L;

	public NodeTemplateLogEntityImpl() {
		
	}

	/**
	 * Wraps the given data object; every accessor below reads and writes it directly.
	 */
	public NodeTemplateLogEntityImpl(DynamicObject dynamicObject) {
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
    @SimplePropertyAttribute(name = "group")
    public Long getGroupId() {
        // Reads the group reference object and returns null when the field holds no object,
        // otherwise that object's id field.
        DynamicObject group = dynamicObject.getDynamicObject("group");
        if (group != null) {
            return group.getLong("id");
        }
        return null;
    }

	@Override
    public void setGroupId(Long groupId) {
    	// Stores the id itself in the reference field, while getGroupId expects the field to yield
    	// an object carrying an id.
    	dynamicObject.set("group", groupId);
    }

	@Override
    @SimplePropertyAttribute(name = "oldvalue")
    public String getOldValue() {
        return dynamicObject.getString("oldvalue");
    }

	@Override
    public void setOldValue(String oldValue) {
		// A null value skips the length step and is stored as null; any other value passes through
		// WfUtils.subStringForMax with 255 first.
		if (oldValue != null) {
			oldValue = WfUtils.subStringForMax(oldValue, 255);
		}
    	dynamicObject.set("oldvalue", oldValue);
    }

	@Override
    public void setDetailOldValue(String oldval) {
    	// The value goes to oldvalue_tag as given, without the 255 step that setOldValue applies.
    	dynamicObject.set("oldvalue_tag", oldval);
    }

	@Override
    @SimplePropertyAttribute(name = "newvalue")
    public String getNewValue() {
        return dynamicObject.getString("newvalue");
    }

	@Override
    public void setNewValue(String newValue) {
		// Same handling as setOldValue: null is stored directly, and other values pass through
		// WfUtils.subStringForMax with 255.
		if (newValue != null) {
			newValue = WfUtils.subStringForMax(newValue, 255);
		}
    	dynamicObject.set("newvalue", newValue);
    }

	@Override
	public void setDetailNewValue(String newValue) {
		// Stored in newvalue_tag unchanged.
		dynamicObject.set("newvalue_tag", newValue);
	}

	@Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

	@Override
    public void setOperation(String operation) {
    	dynamicObject.set("operation", operation);
    }

	@Override
    @SimplePropertyAttribute(name = "status")
    public String getStatus() {
        return dynamicObject.getString("status");
    }

	@Override
    public void setStatus(String status) {
    	dynamicObject.set("status", status);
    }
	
	@Override
    @SimplePropertyAttribute(name = "creator")
    public Long getCreatorId() {
        // Same pattern as getGroupId: null when there is no creator object, otherwise its id.
        DynamicObject creator = dynamicObject.getDynamicObject("creator");
        if (creator != null) {
            return creator.getLong("id");
        }
        return null;
    }

	@Override
    public void setCreatorId(Long creatorId) {
    	dynamicObject.set("creator", creatorId);
    }
	
	@Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

	@Override
    public void setEnable(String enable) {
    	dynamicObject.set("enable", enable);
    }

	@Override
    @SimplePropertyAttribute(name = "masterid")
    public Long getMasterId() {
        // masterid is read as a plain Long field, not as a reference object like creator and
        // modifier.
        return dynamicObject.getLong("masterid");
    }

	@Override
    public void setMasterId(Long masterId) {
    	dynamicObject.set("masterid", masterId);
    }

	@Override
    @SimplePropertyAttribute(name = "modifier")
    public Long getModifierId() {
        // Null when there is no modifier object, otherwise its id.
        DynamicObject modifier = dynamicObject.getDynamicObject("modifier");
        if (modifier != null) {
            return modifier.getLong("id");
        }
        return null;
    }

	@Override
    public void setModifierId(Long modifierId) {
    	dynamicObject.set("modifier", modifierId);
    }

	@Override
    @SimplePropertyAttribute(name = "createtime")
    public Date getCreateTime() {
        return dynamicObject.getDate("createtime");
    }

	@Override
    public void setCreateTime(Date createTime) {
    	dynamicObject.set("createtime", createTime);
    }

	@Override
    @SimplePropertyAttribute(name = "modifytime")
    public Date getModifyTime() {
        return dynamicObject.getDate("modifytime");
    }

	@Override
    public void setModifyTime(Date modifyTime) {
    	dynamicObject.set("modifytime", modifyTime);
    }
	
	@Override
    @SimplePropertyAttribute(name = "nodetemplateid")
    public Long getNodeTemplateId() {
        // nodetemplateid is a plain Long field, read without a reference lookup.
        return dynamicObject.getLong("nodetemplateid");
    }

	@Override
    public void setNodeTemplateId(Long nodeTemplateId) {
    	dynamicObject.set("nodetemplateid", nodeTemplateId);
    }
    
}
