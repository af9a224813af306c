/*
 * Exposes one bill page field-attribute configuration record as typed getters and setters over the
 * wrapped dynamicObject. The record is keyed by process definition id, task definition key, page
 * number and field number, and also carries hide and modify flags. Each getter reads the property
 * named in its SimplePropertyAttribute, and each setter writes that same name back, so these
 * values are not held in fields of this class. Extension attributes are the exception: they sit in
 * a separate in-memory holder and are left out of getPersistentState. getDynObjTypeName gives the
 * entity type name that the manager also uses for its queries.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

@Deprecated
public class BillPageAttributeConfigEntityImpl extends AbstractEntity implements BillPageAttributeConfigEntity, Serializable, HasExtensionAttributes {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the extension attributes used by the four HasExtensionAttributes methods below. Unlike
	 * every other property, it is not kept in dynamicObject, so its contents never reach
	 * getPersistentState.
	 */
	private ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();
	
	/**
	 * No backing record is supplied here, but every accessor below dereferences dynamicObject, so
	 * it has to be non-null before any of them is called.
	 */
	public BillPageAttributeConfigEntityImpl() {
		
	}
	
	public BillPageAttributeConfigEntityImpl(DynamicObject dynamicObject) {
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
	@SimplePropertyAttribute(name = "pagenumber")
	public String getPagenumber() {
		return dynamicObject.getString("pagenumber");
	}

	@Override
	public void setPagenumber(String pagenumber) {
		dynamicObject.set("pagenumber", pagenumber);		
	}
	
	@Override
	@SimplePropertyAttribute(name = "fieldnumber")
	public String getFieldnumber() {
		return dynamicObject.getString("fieldnumber");
	}

	@Override
	public void setFieldnumber(String fieldnumber) {
		dynamicObject.set("fieldnumber", fieldnumber);
	}
	
	/**
	 * The raw long goes through normalizeId before it is returned, and getPersistentState
	 * null-checks this boxed result.
	 */
	@Override
	@SimplePropertyAttribute(name = "processdefinitionid")
	public Long getProcessdefinitionid() {
		return normalizeId(dynamicObject.getLong("processdefinitionid"));
	}

	@Override
	public void setProcessdefinitionid(Long processdefinitionid) {
		dynamicObject.set("processdefinitionid", processdefinitionid);
	}

	@Override
	@SimplePropertyAttribute(name = "taskdefinitionkey")
	public String getTaskdefinitionkey() {
		return dynamicObject.getString("taskdefinitionkey");
	}

	@Override
	public void setTaskdefinitionkey(String taskdefinitionkey) {
		dynamicObject.set("taskdefinitionkey", taskdefinitionkey);
	}
	
	/**
	 * Paired with setName below for the name property; getPersistentState also reads the name
	 * through this getter.
	 */
	@Override
	@SimplePropertyAttribute(name = "name")
	public String getName_2() {
		return dynamicObject.getString("name");
	}

	@Override
	public void setName(String name) {
		dynamicObject.set("name", name);
	}
	
	@Override
	@SimplePropertyAttribute(name = "pagename")
	public String getPagename() {
		return dynamicObject.getString("pagename");
	}

	@Override
	public void setPagename(String pagename) {
		dynamicObject.set("pagename", pagename);		
	}
	
	@Override
	@SimplePropertyAttribute(name = "fieldname")
	public String getFieldname() {
		return dynamicObject.getString("fieldname");
	}

	@Override
	public void setFieldname(String fieldname) {
		dynamicObject.set("fieldname", fieldname);
	}

	@Override
	@SimplePropertyAttribute(name = "creatorid")
	public Long getCreatorid() {
		return normalizeId(dynamicObject.getLong("creatorid"));
	}

	@Override
	public void setCreatorid(Long creatorid) {
		dynamicObject.set("creatorid", creatorid);
	}

	@Override
	@SimplePropertyAttribute(name = "modifierid")
	public Long getModifierid() {
		return normalizeId(dynamicObject.getLong("modifierid"));
	}

	@Override
	public void setModifierid(Long modifierid) {
		dynamicObject.set("modifierid", modifierid);
	}
	
	/**
	 * Primitive flag; getPersistentState records hide only when it is true, so a false value is
	 * simply absent from the map.
	 */
	@Override
	@SimplePropertyAttribute(name = "hide")
	public boolean isHide() {
		return dynamicObject.getBoolean("hide");
	}

	@Override
	public void setHide(boolean hide) {
		dynamicObject.set("hide", hide);
	}

	@Override
	@SimplePropertyAttribute(name = "modify")
	public boolean isModify() {
		return dynamicObject.getBoolean("modify");
	}

	@Override
	public void setModify(boolean modify) {
		dynamicObject.set("modify", modify);
	}

	/**
	 * The four extension-attribute methods pass calls unchanged to extensionAttributesImpl.
	 */
	@Override
	public Map<String, List<ExtensionAttribute>> getAttributes() {
		return extensionAttributesImpl.getAttributes();
	}

	@Override
	public String getAttributeValue(String namespace, String name) {
		return extensionAttributesImpl.getAttributeValue(namespace, name);
	}

	@Override
	public void addAttribute(ExtensionAttribute attribute) {
		extensionAttributesImpl.addAttribute(attribute);
	}

	@Override
	public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
		extensionAttributesImpl.setAttributes(attributes);
	}

	/**
	 * Builds a fresh map on each call. id is always present; the text fields and
	 * processdefinitionid appear only when non-null; creatorid and modifierid appear only when
	 * greater than zero; the two flags appear only when true. For example, a record with number
	 * set, creatorid 0 and hide false yields id and number, plus whatever addToCreateAndModifyDate
	 * adds.
	 */
	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		if (getNumber() != null) {
			persistentState.put("number", getNumber());
		}
		if(getPagenumber() != null) {
			persistentState.put("pagenumber", getPagenumber());
		}
		if(getFieldnumber() != null) {
			persistentState.put("fieldnumber", getFieldnumber());
		}
		if(getProcessdefinitionid() != null) {
			persistentState.put("processdefinitionid", getProcessdefinitionid());
		}
		if (getTaskdefinitionkey() != null) {
			persistentState.put("taskdefinitionkey", getTaskdefinitionkey());
		}
		if (getName_2() != null) {
			persistentState.put("name", getName_2());
		}
		if (getPagename() != null) {
			persistentState.put("pagename", getPagename());
		}
		if(getFieldname() != null) {
			persistentState.put("fieldname", getFieldname());
		}
		if(getCreatorid() != null && getCreatorid() > 0) {
			persistentState.put("creatorid", getCreatorid());
		}
		if(getModifierid() != null && getModifierid() > 0) {
			persistentState.put("modifierid", getModifierid());
		}
		if(isHide()) {
			persistentState.put("hide", isHide());
		}
		if(isModify()) {
			persistentState.put("modify", isModify());
		}
		// Called after the field checks, so the entries it adds go into the same map that is
		// returned.
		addToCreateAndModifyDate(persistentState);
		return persistentState;
	}

	/**
	 * Must match the entity name in BillPageAttributeConfigEntityManagerImpl, which queries and
	 * deletes under this same type name.
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_billpageattrcfgmodel";
	}
}
