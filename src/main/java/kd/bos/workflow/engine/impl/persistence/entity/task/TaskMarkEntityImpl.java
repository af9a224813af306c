/*
 * A task mark record backed by a DynamicObject of type wf_taskmark. Each getter and setter reads
 * or writes one property of that object, under the key given by the matching constant.
 * getPersistentState builds a snapshot map of the id, the user and whichever descriptive fields
 * are set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskMarkEntityImpl extends AbstractEntity implements TaskMarkEntity, Serializable {
	
	private static final long serialVersionUID = 5683532325301465184L;

	/**
	 * The getters' SimplePropertyAttribute names reuse these constants, so renaming one changes
	 * both the stored key and the declared property.
	 */
	public static final String USERID = "userid";
	
	public static final String NAME = "name";
	
	public static final String NUMBER = "number";
	
	public static final String CATEGORYNAME = "categoryname";
	
	public static final String CATEGORYNUMBER = "categorynumber";
	
	public static final String COLOR = "color";
	
	public static final String ICON = "icon";
	
	public static final String VALUE = "value";

	/**
	 * Known values of the number property, for urgency and importance marks.
	 */
	public static final String NUMBER_URGENCY = "urgency";
	public static final String NUMBER_IMPORTANT = "important";

	/**
	 * Known value of the categorynumber property, for priority marks.
	 */
	public static final String CATEGORYNUMBER_PRIORITY = "priority";

	public TaskMarkEntityImpl() {
    }
	/**
	 * Wraps an existing dynamic object, so every accessor below reads and writes it directly.
	 */
	public TaskMarkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
	
	@Override
	public String getDynObjTypeName() {
		// Matches the entity name that the mark manager queries, wf_taskmark.
		return "wf_taskmark";
	}
	   
	
	@Override
	@SimplePropertyAttribute(name = USERID)
	public Long getUserid() {
		return dynamicObject.getLong(USERID);
	}
	
	@Override
	public void setUserid(Long userId) {
		dynamicObject.set(USERID, userId);
	}
	
	@Override
	@SimplePropertyAttribute(name = NAME)
	public ILocaleString getName() {
		return dynamicObject.getLocaleString(NAME);
	}
	
	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set(NAME, name);
	}
	
	@Override
	@SimplePropertyAttribute(name = NUMBER)
	public String getNumber() {
		return dynamicObject.getString(NUMBER);
	}
	
	@Override
	public void setNumber(String number) {
		dynamicObject.set(NUMBER, number);
	}
	
	@Override
	@SimplePropertyAttribute(name = CATEGORYNAME)
	public ILocaleString getCategoryname() {
		return dynamicObject.getLocaleString(CATEGORYNAME);
	}
	
	@Override
	public void setCategoryname(ILocaleString categoryname) {
		dynamicObject.set(CATEGORYNAME, categoryname);
	}
	
	@Override
	@SimplePropertyAttribute(name = CATEGORYNUMBER)
	public String getCategorynumber() {
		return dynamicObject.getString(CATEGORYNUMBER);
	}
	
	@Override
	public void setCategorynumber(String categorynumber) {
		dynamicObject.set(CATEGORYNUMBER, categorynumber);
	}
	
	@Override
	@SimplePropertyAttribute(name = COLOR)
	public String getColor() {
		return dynamicObject.getString(COLOR);
	}
	
	@Override
	public void setColor(String color) {
		dynamicObject.set(COLOR, color);
	}
	
	@Override
	@SimplePropertyAttribute(name = ICON)
	public String getIcon() {
		return dynamicObject.getString(ICON);
	}
	
	@Override
	public void setIcon(String icon) {
		dynamicObject.set(ICON, icon);
	}
	
	@Override
	@SimplePropertyAttribute(name = VALUE)
	public String getValue() {
		return dynamicObject.getString(VALUE);
	}
	
	@Override
	public void setValue(String value) {
		dynamicObject.set(VALUE, value);
	}
	
	@Override
	public Object getPersistentState() {
		// id and userid are always put, even when null, but the other fields appear only when
		// non-null, so an unset field leaves its key out. Example: a mark with only name and color
		// set yields id, userid, name and color.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		
		persistentState.put("id", this.getId());
		persistentState.put(USERID, this.getUserid());
		
		ILocaleString name = this.getName();
		if (name != null) {
			persistentState.put(NAME, name);
		}
		
		String number = this.getNumber();
		if (number != null) {
			persistentState.put(NUMBER, number);
		}
		
		ILocaleString categoryname = this.getCategoryname();
		if (categoryname != null) {
			persistentState.put(CATEGORYNAME, categoryname);
		}
		
		String categorynumber = this.getCategorynumber();
		if (categorynumber != null) {
			persistentState.put(CATEGORYNUMBER, categorynumber);
		}
		
		String color = this.getColor();
		if (color != null) {
			persistentState.put(COLOR, color);
		}
		
		String icon = this.getIcon();
		if (icon != null) {
			persistentState.put(ICON, icon);
		}
		
		String value = this.getValue();
		if (value != null) {
			persistentState.put(VALUE, value);
		}
		
		return persistentState;
	}
}
