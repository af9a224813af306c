/*
 * Wraps a workflow process-model record held in a DynamicObject and exposes its fields through
 * typed getters and setters. Every accessor reads or writes the inherited dynamicObject directly
 * under a field key, so setters change the wrapped record at once. Reference fields such as
 * categoryid, orgunitid, entrabillid and template may hold either a loaded DynamicObject or a raw
 * value, and their getters resolve each form. getPersistentState gathers those getter results into
 * a key-to-value map, and a group of alias getters at the end maps generic interface names onto
 * the model's own fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelEntityImpl extends AbstractEntity implements ModelEntity, Serializable {

    private static final long serialVersionUID = -8864015323931997317L;

    public ModelEntityImpl(){
    }

    /**
     * Wraps an existing record; every accessor below works on this same object, so it must hold
     * the field keys used here.
     */
    public ModelEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
    public Object getPersistentState() {
        // The id is put even when null, while most other fields are added only when their getter
        // returns a non-null value, so an absent field leaves no key at all.
        Map<String, Object> persistentState = new HashMap<String, Object>(32);

        Long id = getId();
        persistentState.put("id", id);

        ILocaleString name = getName();
        // Names and descriptions are kept only when WfUtils.isNotEmpty accepts them, not merely
        // when they are non-null.
        if (WfUtils.isNotEmpty(name))
            persistentState.put("name", name);

        String key = getKey();
        if (key != null)
            persistentState.put("key", key);

        String bid = getBusinessId();
        if (bid != null)
            persistentState.put("businessid", bid);

        // getCategory_2 returns a primitive long boxed to Long, so it is never null and categoryid
        // is always written, as 0 when no category is set.
        Long categoryId_2 = getCategory_2();
        if (categoryId_2 != null)
            persistentState.put("categoryid", categoryId_2);

        String version = getVersion();
        if (version != null)
            persistentState.put("version", version);

        Long deploymentId = getDeploymentId();
        if (deploymentId != null)
            persistentState.put("deploymentid", deploymentId);

        Long xmlId = getBPMNXMLID();
        if (xmlId != null)
            persistentState.put("bpmnxmlid", xmlId);

        Long pngId = getPNGID();
        if (pngId != null)
            persistentState.put("pngid", pngId);

        Long graphId = getGraphId();
        if (graphId != null)
            persistentState.put("graphid", graphId);

        ILocaleString iLocaleStringDescrip = getDescription();
		if (WfUtils.isNotEmpty(iLocaleStringDescrip))
			persistentState.put("description", iLocaleStringDescrip);

		String entrabill = getEntraBill();
		if (entrabill != null)
			persistentState.put("entrabill", entrabill);

		String entrabillid = getEntraBillId();
		if (entrabillid != null)
			persistentState.put("entrabillid", entrabillid);

		Long orgunitid = getOrgUnitId();
		if (orgunitid != null)
			persistentState.put("orgunitid", orgunitid);

		String orgviewid = getOrgViewId();
		if (orgviewid != null)
			persistentState.put("orgviewid", orgviewid);

		String type = getType();
		if (type != null)
			persistentState.put("type", type);

		String operation = getOperation();
		if (operation != null)
			persistentState.put("operation", operation);

		Long parentProcId = getParentprocid();
		if (parentProcId != null)
			persistentState.put("parentprocid", parentProcId);

		// isPublish returns a primitive boolean, so this check always passes and publish is always
		// present, false by default.
		Boolean ispublish = isPublish();
        if (ispublish != null)
        	persistentState.put("publish", ispublish);

        String applicationId = getApplicationId();
        if (applicationId != null)
        	persistentState.put("applicationid", applicationId);

        Long template_id = getTemplateId();
        if(template_id != null) {
        	persistentState.put("template", template_id);
        }
        String template_number = getTemplateNumber();
        if(template_number != null) {
        	persistentState.put("templatenumber", template_number);
        }

        // templateversion is put unconditionally because the getter returns a primitive int.
        persistentState.put("templateversion", getTemplateVersion());

        // The date entries are added last, after all field entries are in the map.
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "key")
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    public ProcessCategoryEntity getCategoryEntity() {
        // Only a loaded reference object is wrapped; a raw id or null yields null.
        Object procCat = dynamicObject.get("categoryid");
        if (procCat instanceof DynamicObject)
            return new ProcessCategoryEntityImpl((DynamicObject) procCat);
        else
            return null;
    }

    @Override
    @SimplePropertyAttribute(name = "categoryid")
    public Long getCategory_2() {
        // Resolves the category id from either form: a DynamicObject whose id is 42 gives 42, a
        // stored Long 42 gives 42, and null or any other type gives 0.
        Object procCat = dynamicObject.get("categoryid");
        long procCatId = 0L;
        if (procCat instanceof DynamicObject)
            procCatId = ((DynamicObject)procCat).getLong("id");
        else
            if ( procCat instanceof Long)
                procCatId = (Long)procCat;
        return procCatId;
    }

    @Override
    public void setCategory(Long category) {
        dynamicObject.set("categoryid", category);
    }

    @Override
    @SimplePropertyAttribute(name = "version")
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    @SimplePropertyAttribute(name = "bpmnxmlid")
    public Long getBPMNXMLID() {
        return normalizeId(dynamicObject.getLong("bpmnxmlid"));
    }

    @Override
    public void setBPMNXMLID(Long BPMNXMLID) {
        dynamicObject.set("bpmnxmlid", BPMNXMLID);
    }

    @Override
    @SimplePropertyAttribute(name = "pngid")
    public Long getPNGID() {
        return normalizeId(dynamicObject.getLong("pngid"));
    }

    @Override
    public void setPNGID(Long PNGID) {
        dynamicObject.set("pngid", PNGID);
    }

    @Override
    public boolean hasBPMNXMLID() {
        // Checks the raw stored value rather than the normalized getBPMNXMLID result, so any
        // non-null value, including a reference object, counts as present.
        Object obj = dynamicObject.get("bpmnxmlid");
        return obj != null ? true : false;

    }

    @Override
    public boolean hasPNGID() {
        // Like hasBPMNXMLID, this tests the raw pngid value rather than the normalized getter.
        Object obj = dynamicObject.get("pngid");
        return obj != null ? true : false;
    }


    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }


    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
       dynamicObject.set("modifierid", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "graphid")
    public Long getGraphId() {
        return normalizeId(dynamicObject.getLong("graphid"));
    }

    @Override
    public void setGraphId(Long graphId) {
        dynamicObject.set("graphid", graphId);
    }


    @Override
    @SimplePropertyAttribute(name = "entrabill")
    public String getEntraBill() {
        return dynamicObject.getString("entrabill");
    }

    @Override
    public void setEntraBill(String entrabill) {
        dynamicObject.set("entrabill", entrabill);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
    	// Accepts three stored forms: a reference object yields its id as a string, a Long 123
    	// yields "123", a String is returned as is, and anything else, including null, gives null.
    	Object entraBillObj = dynamicObject.get("entrabillid");
    	String entraBillId = null;
    	if(entraBillObj instanceof DynamicObject) {
    		entraBillId = ((DynamicObject) entraBillObj).getString("id");
		} else if (entraBillObj instanceof Long) {
			entraBillId = String.valueOf(entraBillObj);
		} else if(entraBillObj instanceof String) {
			entraBillId = (String) entraBillObj;
		}
        return entraBillId;
    }

    @Override
    public void setEntraBillId(String entrabillid) {
        dynamicObject.set("entrabillid", entrabillid);
    }


    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        // Unlike getCategory_2, an unset or unrecognized value gives null here rather than 0.
        Object procCat = dynamicObject.get("orgunitid");
        if (procCat instanceof DynamicObject)
            return ((DynamicObject) procCat).getLong("id");
        else if (procCat instanceof Long)
        	return (Long) procCat;
        else
            return null;
    }

    @Override
    public void setOrgUnitId(Long orgunitid) {
        dynamicObject.set("orgunitid", orgunitid);
    }


    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String orgviewid) {
        dynamicObject.set("orgviewid", orgviewid);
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
    @SimplePropertyAttribute(name = "parentprocid")
    public Long getParentprocid() {
        return normalizeId(dynamicObject.getLong("parentprocid"));
    }

    @Override
    public void setParentprocid(Long parentProcId) {
    	dynamicObject.set("parentprocid", parentProcId);
    }


	@Override
	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public void setType(String type) {
		dynamicObject.set("type", type);
	}

    @Override
    @SimplePropertyAttribute(name = "publish")
    public boolean isPublish() {
        // Read as a primitive boolean, so callers cannot tell an unset flag from false.
        return dynamicObject.getBoolean("publish");
    }

    @Override
    public void setPublish(boolean publish)  {
    	dynamicObject.set("publish", publish);
    }

    @Override
    public void setDiscard(boolean discard) {
		dynamicObject.set("discard", discard);
	}

    @Override
    @SimplePropertyAttribute(name = "discard")
    public boolean isDiscard() {
        return dynamicObject.getBoolean("discard");
    }

    @Override
    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = "businessid")
    public String getBusinessId() {
        return dynamicObject.getString("businessid");
    }

    @Override
    public void setBusinessId(String businessid) {
        dynamicObject.set("businessid", businessid);
    }

    @Override
    @SimplePropertyAttribute(name = "template")
	public Long getTemplateId() {
    	// Only a loaded reference object yields an id; a raw value such as the Long stored by
    	// setTemplateId yields null.
    	Object templateObj = dynamicObject.get("template");
    	if(templateObj instanceof DynamicObject) {
    		return ((DynamicObject) templateObj).getLong("id");
    	} else {
    		return null;
    	}
	}

	@Override
	public void setTemplateId(Long templateId) {
		dynamicObject.set("template", templateId);
	}

    @Override
	@SimplePropertyAttribute(name = "templatenumber")
	public String getTemplateNumber() {
		return dynamicObject.getString("templatenumber");
	}

	@Override
	public void setTemplateNumber(String templateNumber) {
		dynamicObject.set("templatenumber", templateNumber);
	}

	@Override
    @SimplePropertyAttribute(name = "primarysubprocess")
	public String getPrimarySubprocess() {
		return dynamicObject.getString("primarysubprocess");
	}

	@Override
	public void setPrimarySubprocess(String primarySubprocessTag) {
		dynamicObject.set("primarysubprocess", primarySubprocessTag);
	}

	@Override
	@SimplePropertyAttribute(name = "templateversion")
	public int getTemplateVersion() {
		// Returned as a primitive int, so an unset version reads as 0.
		return dynamicObject.getInt("templateversion");
	}

	@Override
	public void setTemplateVersion(int templateVersion) {
		dynamicObject.set("templateversion", templateVersion);
	}
    
	@Override
	public String getNumber() {
		// The generic number of the model is its key.
		return getKey();
	}

	@Override
	public String getEntityId() {
		// Maps the generic entity id onto the bill id, so it inherits the three-form resolution of
		// getEntraBillId.
		return getEntraBillId();
	}

	@Override
	public String getEntityNumber() {
		return getEntraBill();
	}

	@Override
	public Long getResourceId() {
		// The resource id is the BPMN XML id.
		return getBPMNXMLID();
	}

	@Override
	public Long getOrgId() {
		// The organization id is the org unit id, null when unset.
		return getOrgUnitId();
	}

	@Override
	public String getIdentification() {
		// The identification is the business id.
		return getBusinessId();
	}
	

}
