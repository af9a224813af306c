/*
 * A grouping record for to-do tasks, backed by a DynamicObject of type wf_tohandlegroup, whose
 * accessors read and write its number, name and rule properties directly on that object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskToDoGroupEntityImpl extends AbstractEntity implements TaskToDoGroupEntity, Serializable {
	/**
	 * 待办分组类型
	 */
	public final static String TASK_TOHANDLEGROUP = "wf_tohandlegroup";
	
	private static final long serialVersionUID = -7949773395149786074L;
	
	/**
	 * The group number is stored under the property key number, not groupnumber.
	 */
	public static final String GROUPNUMBER = "number";
	
	public static final String NAME = "name";
	
	public static final String RULE = "rule";
	
	public TaskToDoGroupEntityImpl() {
	
	}
	
	/**
	 * Wraps an existing dynamic object, so the accessors below read and write it directly.
	 */
	public TaskToDoGroupEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	

	@Override
	public String getDynObjTypeName() {
		return TASK_TOHANDLEGROUP;
	}
	
	@Override
	@SimplePropertyAttribute(name = GROUPNUMBER)
	public Long getGroupNumber() {
		return this.dynamicObject.getLong(GROUPNUMBER);
	}
	
	@Override
	public void setGroupNumber(Long groupNumber) {
		this.dynamicObject.set(GROUPNUMBER, groupNumber);
	}
	
	@Override
	@SimplePropertyAttribute(name = NAME)
	public ILocaleString getName() {
		return this.dynamicObject.getLocaleString(NAME);
	}
	
	@Override
	public void setName(ILocaleString name) {
		this.dynamicObject.set(NAME, name);
	}
	
	@Override
	@SimplePropertyAttribute(name = RULE)
	public String getRule() {
		return this.dynamicObject.getString(RULE);
	}
	
	@Override
	public void setRule(String rule) {
		this.dynamicObject.set(RULE, rule);
	}
	
}
