/*
 * Keeps every bill subject model property declared here in the inherited dynamicObject row. Each
 * getter is tagged with @SimplePropertyAttribute naming its field, and the matching setter writes
 * that same field. getPersistentState reads those getters back into a new map keyed mostly by
 * field name. Extension attributes are held apart in an ExtensionAttributesImpl delegate, so they
 * never enter that map. Text fields are read with getString or getLocaleString, the two id getters
 * pass their long through normalizeId, and only the subject name setter changes its input before
 * storing it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity, HasExtensionAttributes, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Lives outside dynamicObject, so attributes added here belong to this instance only and are
	 * not part of getPersistentState.
	 */
	private ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();

	/**
	 * Wraps an existing DynamicObject row; all accessors then read and write that row directly.
	 */
	public BillSubjectModelEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	public BillSubjectModelEntityImpl() {
	}

	@Override
	@SimplePropertyAttribute(name = "entityNumber")
	public String getEntityNumber() {
		// Unlike the getString-based getters, this one calls toString on the stored value, so the
		// field must be set before it is read. The same holds for getBillId.
		return dynamicObject.get("entityNumber").toString();
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}

	@Override
	@SimplePropertyAttribute(name = "billId")
	public String getBillId() {
		return dynamicObject.get("billId").toString();
	}

	@Override
	public void setBillId(String billId) {
		dynamicObject.set("billId", billId);
	}

	@Override
	@SimplePropertyAttribute(name = "billName")
	public ILocaleString getBillName() {
		return dynamicObject.getLocaleString("billName");
	}

	@Override
	public void setBillName(ILocaleString billName) {
		dynamicObject.set("billName", billName);
	}

    @Override
    @SimplePropertyAttribute(name = "subjectShowname")
    public ILocaleString getBillSubjectName() {
		return dynamicObject.getLocaleString("subjectShowname");
	}

	@Override
	public void setBillSubjectName(ILocaleString subjectShowname) {
	    // Of all the setters in this class, only this one alters its input: the localized name
	    // goes through WfUtils.subILocaleString with 3000 before being stored in subjectShowname.
	    // getBillSubject's setter and the mobile setters store their values unchanged.
	    ILocaleString subStr = WfUtils.subILocaleString(subjectShowname, 3000);
        dynamicObject.set("subjectShowname", subStr);
	}

	@Override
	@SimplePropertyAttribute(name = "billSubject")
	public ILocaleString getBillSubject() {
		return dynamicObject.getLocaleString("billSubject");
	}

	@Override
	public void setBillSubject(ILocaleString billSubject) {
		dynamicObject.set("billSubject", billSubject);

	}

	@Override
	@SimplePropertyAttribute(name = "sample")
	public String getSample() {
		// An unset sample returns null, so getPersistentState simply omits it for such
		// rows.
		return dynamicObject.getString("sample");
	}

	@Override
	public void setSample(String sample) {
		dynamicObject.set("sample", sample);
	}

	@Override
	@SimplePropertyAttribute(name = "creatorId")
	public Long getCreatorId() {
		return normalizeId(dynamicObject.getLong("creatorId"));
	}

	@Override
	public void setCreatorId(Long creatorId) {
		dynamicObject.set("creatorId", creatorId);
	}

	@Override
	@SimplePropertyAttribute(name = "modifierId")
	public Long getModifierId() {
		return normalizeId(dynamicObject.getLong("modifierId"));
	}

	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set("modifierId", modifierId);
	}

	@Override
	@SimplePropertyAttribute(name = "formKey")
	public String getFormKey() {
		return dynamicObject.getString("formKey");
	}

	@Override
	public void setFormKey(String formKey) {
		dynamicObject.set("formKey", formKey);
	}

	@Override
	@SimplePropertyAttribute(name = "formKeyName")
	public ILocaleString getFormKeyName() {
		return dynamicObject.getLocaleString("formKeyName");
	}

	@Override
	public void setFormKeyName(ILocaleString formKeyName) {
		dynamicObject.set("formKeyName", formKeyName);

	}

    /**
     * The mobile name and subject mirror the desktop pair in their own fields, without the 3000
     * limit that setBillSubjectName applies.
     */
    @Override
    @SimplePropertyAttribute(name = "billSubjectMobName")
    public ILocaleString getBillSubjectMobName() {
        return dynamicObject.getLocaleString("billSubjectMobName");
    }

    @Override
    public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
        dynamicObject.set("billSubjectMobName", billSubjectMobName);
    }

    @Override
    @SimplePropertyAttribute(name = "billSubjectMob")
    public ILocaleString getBillSubjectMob() {
        return dynamicObject.getLocaleString("billSubjectMob");
    }

    @Override
    public void setBillSubjectMob(ILocaleString billSubjectMob) {
        dynamicObject.set("billSubjectMob", billSubjectMob);
    }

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

	@Override
	@SimplePropertyAttribute(name = "biztraceno")
	public String getBizTraceNo() {
		return dynamicObject.getString("biztraceno");
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set("biztraceno", bizTraceNo);
	}

	@Override
	@SimplePropertyAttribute(name = "biztracenodesc")
	public ILocaleString getBizTraceNoDesc() {
		return dynamicObject.getLocaleString("biztracenodesc");
	}

	@Override
	public void setBizTraceNoDesc(ILocaleString bizTraceNoDesc) {
		dynamicObject.set("biztracenodesc", bizTraceNoDesc);
	}

	@Override
	@SimplePropertyAttribute(name = "pushstatusplugin")
	public String getPushStatusPlugin() {
		return dynamicObject.getString("pushstatusplugin");
	}

	@Override
	public void setPushStatusPlugin(String pushStatusPlugin) {
		dynamicObject.set("pushstatusplugin", pushStatusPlugin);
	}

	@Override
	@SimplePropertyAttribute(name = "permissionsplugin")
	public String getPermissionsPlugin() {
		return dynamicObject.getString("permissionsplugin");
	}

	@Override
	public void setPermissionsPlugin(String permissionsPlugin) {
		dynamicObject.set("permissionsplugin", permissionsPlugin);
	}

	@Override
	public Object getPersistentState() {
		// Most keys are added only when their value is non-null, so unset fields are left out
		// rather than mapped to null. With every field set, up to 24 entries are put.
		Map<String, Object> persistentState = new HashMap<String, Object>(22);
		// id is put whatever getId returns, null included.
		persistentState.put("id", getId());
		String billId = getBillId();
		if (billId != null) {
			persistentState.put("billId", billId);
		}
		
		ILocaleString billName = getBillName();
		if (billName != null) {
			persistentState.put("billName", billName);
		}
		
		ILocaleString billSubjectName = getBillSubjectName();
		if (billSubjectName != null) {
			persistentState.put("subjectShowname", billSubjectName);
		}
		
		ILocaleString billSubject = getBillSubject();
		if (billSubject != null) {
			persistentState.put("billSubject", billSubject);
		}
		
		String sample = getSample();
		if (sample != null) {
			persistentState.put("sample", sample);
		}
		
		String entityNumber = getEntityNumber();
		if (entityNumber != null) {
			persistentState.put("entityNumber", entityNumber);
		}
		
		String formKey = getFormKey();
		if (formKey != null) {
			// The key here is formkey, while the accessors use the field name formKey, so code
			// reading this map must use the lowercase key.
			persistentState.put("formkey", formKey);
		}
		
		ILocaleString formKeyName = getFormKeyName();
		if (formKeyName != null) {
			persistentState.put("formKeyName", formKeyName);
		}
		
		// These dates come through the accessors inherited from AbstractEntity, since this class
		// declares none for them.
		Date createDate = getCreateDate();
		if (createDate != null) {
			persistentState.put("createDate", createDate);
		}
		
		Date modifyDate = getModifyDate();
		if (modifyDate != null) {
			persistentState.put("modifyDate", modifyDate);
		}
		
		// Relies on normalizeId inside getCreatorId: whenever that yields null, creatorId is kept
		// out of the map, and modifierId below works the same way.
		Long creatorId = getCreatorId(); 
		if (creatorId != null) {
			persistentState.put("creatorId", creatorId);
		}
		
		Long modifierId = getModifierId();
		if (modifierId != null) {
			persistentState.put("modifierId", modifierId);
		}
		
		ILocaleString billSubjectMobName = getBillSubjectMobName();
		if (billSubjectMobName != null) {
			persistentState.put("billSubjectMobName", billSubjectMobName);
		}
		
		ILocaleString billSubjectMob = getBillSubjectMob();
		if (billSubjectMob != null) {
			persistentState.put("billSubjectMob", billSubjectMob);
		}
		
		String mainField = getMainField();
		if (mainField != null) {
			persistentState.put(mainField, mainField);
		}
		// These four entries, like the last two before the return, are put even when the value is
		// null, so the map always contains their keys.
		persistentState.put("biztraceno", getBizTraceNo());
		persistentState.put("biztracenodesc", getBizTraceNoDesc());
		persistentState.put("pushstatusplugin", getPushStatusPlugin());
		persistentState.put("permissionsplugin", getPermissionsPlugin());
		
		String mobileFormKey = getMobileFormKey();
		if (mobileFormKey != null) {
			persistentState.put("mobileFormkey", mobileFormKey);
		}
		ILocaleString mobileFormKeyName = getMobileFormKeyName();
		if (mobileFormKeyName != null) {
			persistentState.put("mobileFormKeyName", mobileFormKeyName);
		}

		// These keys match the field names used by the plugin accessors below. referOrganization
		// and businessFieldMappingInfo get no entry in this map.
		persistentState.put("viewchatflowpermplugin", getViewChatFlowPermPlugin());
		persistentState.put("filterapprovalrecordplg", getFilterApprovalRecordPlugin());

		// A fresh map is built on each call, so adding or removing its entries does not change
		// dynamicObject.
		return persistentState;
	}

    @Override
    @SimplePropertyAttribute(name = "mainfield")
    public String getMainField() {
        return dynamicObject.getString("mainfield");
    }

    @Override
    public void setMainField(String mainField) {
        dynamicObject.set("mainfield", mainField);
    }

	@Override
	@SimplePropertyAttribute(name = "mobileFormkey")
	public String getMobileFormKey() {
		return dynamicObject.getString("mobileFormkey");
	}

	@Override
	public void setMobileFormKey(String mobileFormKey) {
		dynamicObject.set("mobileFormkey", mobileFormKey);
	}

	@Override
	@SimplePropertyAttribute(name = "mobileFormKeyName")
	public ILocaleString getMobileFormKeyName() {
		return dynamicObject.getLocaleString("mobileFormKeyName");
	}

	@Override
	public void setMobileFormKeyName(ILocaleString mobileFormKeyName) {
		dynamicObject.set("mobileFormKeyName", mobileFormKeyName);
	}

	@Override
	@SimplePropertyAttribute(name = "referOrganization")
	public String getReferOrganization() {
		return dynamicObject.getString("referOrganization");
	}

	@Override
	public void setReferOrganization(String referOrganization) {
		dynamicObject.set("referOrganization", referOrganization);
	}

	@Override
	@SimplePropertyAttribute(name = "businessFieldMappingInfo")
	public String getBusinessFieldMappingInfo() {
		return dynamicObject.getString("businessFieldMappingInfo");
	}

	@Override
	public void setBusinessFieldMappingInfo(String businessFieldMappingInfo) {
		dynamicObject.set("businessFieldMappingInfo", businessFieldMappingInfo);
	}

	@Override
	@SimplePropertyAttribute(name = "viewchatflowpermplugin")
	public String getViewChatFlowPermPlugin() {
		return dynamicObject.getString("viewchatflowpermplugin");
	}

	@Override
	public void setViewChatFlowPermPlugin(String plugin) {
		dynamicObject.set("viewchatflowpermplugin", plugin);
	}

	@Override
	@SimplePropertyAttribute(name = "filterapprovalrecordplg")
	public String getFilterApprovalRecordPlugin() {
		return dynamicObject.getString("filterapprovalrecordplg");
	}

	@Override
	public void setFilterApprovalRecordPlugin(String plugin) {
		dynamicObject.set("filterapprovalrecordplg", plugin);
	}
}
