/*
 * Implements ProcessDefinitionEntity as a thin wrapper over the DynamicObject held by
 * AbstractEntity. Nearly every setter writes one named property and the matching getter reads it
 * back, and id-typed getters pass their value through normalizeId. getPersistentState copies the
 * non-null properties into a map keyed by those property names, which is the snapshot handed to
 * persistence. History level and variables live only in Java fields. Identity links are fetched
 * lazily from the IdentityLinkEntityManager of the active command context and cached on the
 * instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity, Serializable {

    private static final long serialVersionUID = -780334249043523521L;

    /**
     * Kept outside the DynamicObject, so it is neither read back from storage nor included in
     * getPersistentState.
     */
    protected Integer historyLevel;
    /**
     * Plain reference that is not copied on set or get; it is null until setVariables is called.
     */
    protected Map<String, Object> variables;
    /**
     * Guards the one-time load in getIdentityLinks; it starts false on each constructed instance
     * and nothing here resets it.
     */
    protected boolean identityLinksInitialized;
    /**
     * Holds the cached identity links; the initial empty list is never returned, because
     * getIdentityLinks replaces it before its first return.
     */
    private List<IdentityLinkEntity> definitionIdentityLinkEntities = new ArrayList<IdentityLinkEntity>();

    public ProcessDefinitionEntityImpl() {
    }

    /**
     * Hands the given DynamicObject to AbstractEntity; the accessors below then read and write
     * properties through the inherited dynamicObject field.
     */
    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Builds the state map for persistence: id is always present, each other field is added only
     * when its getter returns non-null, and the finished map goes through addToCreateAndModifyDate
     * before it is returned.
     */
    @Override
    public Object getPersistentState() {
        // 23 is only the starting capacity; the map grows if more entries are added.
        Map<String, Object> persistentState = new HashMap<String, Object>(23);
        Long id = getId();
        // Put unconditionally, so the id key exists even when getId() returns null.
        persistentState.put("id", id);
        ILocaleString name = getName();
        if (name != null) {
            persistentState.put("name", name);
        }
        ILocaleString description = getDescription();
        if (description != null) {
            persistentState.put("description", description);
        }
        String key = getKey();
        if (key != null) {
            persistentState.put("key", key);
        }
        String businessId = getBusinessId();
        if (businessId != null) {
            persistentState.put("businessid", businessId);
        }
        String category = getCategory();
        if (category != null) {
            persistentState.put("category", category);
        }
        String version = getVersion();
        if (version != null) {
            persistentState.put("version", version);
        }

        Long deploymentId = getDeploymentId();
        if (deploymentId != null) {
            persistentState.put("deploymentid", deploymentId);
        }
        // The local is named resourceName but holds the id read from the resourceid property.
        Long resourceName = getResourceId();
        if (resourceName != null) {
            persistentState.put("resourceid", resourceName);
        }
        String graphName = getGraphName();
        if (graphName != null) {
            persistentState.put("graphname", graphName);
        }
        String enable = getEnable();
        if (enable != null) {
            persistentState.put("enable", enable);
        }
        String entraBill = getEntraBill();
        if (entraBill != null) {
            persistentState.put("entrabill", entraBill);
        }
        String entraBillId = getEntraBillId();
        if (entraBillId != null) {
            persistentState.put("entrabillid", entraBillId);
        }
        Long orgUnitId = getOrgUnitId();
        if (orgUnitId != null) {
            persistentState.put("orgunitid", orgUnitId);
        }
        String orgViewId = getOrgViewId();
        if (orgViewId != null) {
            persistentState.put("orgviewid", orgViewId);
        }
        Long creatorId = getCreatorId();
        if (creatorId != null) {
            persistentState.put("creatorid", creatorId);
        }
        Long modifierId = getModifierId();
        if (modifierId != null) {
            // This entry uses the mixed-case key "modifierId", while the backing property and
            // every other key here are lower case; code that reads this map must use that exact
            // spelling.
            persistentState.put("modifierId", modifierId);
        }
        String categoryName = getCategoryName();
        if (categoryName != null) {
            persistentState.put("categoryname", categoryName);
        }
        String type = getType();
        if (type != null) {
            persistentState.put("type", type);
        }
        Long parentProcId = getParentProcId();
        if (parentProcId != null) {
            persistentState.put("parentprocid", parentProcId);
        }
        String operation = getOperation();
        if (operation != null) {
            persistentState.put("operation", operation);
        }
        Long modelId = getModelId();
        if (modelId != null) {
            persistentState.put("modelid", modelId);
        }
        // isGraphicalDefined returns a primitive that is boxed here, so the null check always
        // passes and graphicaldefined is always written.
        Boolean graphicalDefined = isGraphicalDefined();
        if (graphicalDefined != null) {
            persistentState.put("graphicaldefined", graphicalDefined);
        }
        String versionDesc = getVersionDesc();
        if (versionDesc != null) {
            persistentState.put("versiondesc", versionDesc);
        }
        String versionstate = getVersionState();
        if (versionstate != null) {
            persistentState.put("versionstate", versionstate);
        }
        String applicationId = getApplicationId();
        if (applicationId != null){
            persistentState.put("applicationid", applicationId);
        }

        // engineversion, categoryid, publishname, primarysubprocess and historyLevel are not put
        // in the map; addToCreateAndModifyDate from AbstractEntity receives the map last.
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    /**
     * Needs an active command context on the first call, when Context.getCommandContext() supplies
     * the IdentityLinkEntityManager that looks links up by this definition's id. The result
     * replaces the cached list, and the flag then stops any repeat lookup, even if that result was
     * empty.
     */
    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        if (!identityLinksInitialized) {
            this.definitionIdentityLinkEntities =
                    Context.getCommandContext().getIdentityLinkEntityManager()
                           .findIdentityLinksByProcessDefinitionId(getId());
            identityLinksInitialized = true;
        }

        return this.definitionIdentityLinkEntities;
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    @SimplePropertyAttribute(name = "key")
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", WfUtils.subStringForMax(key, 50));
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    @SimplePropertyAttribute(name = "deploymentid")
    public Long getDeploymentId() {
        // Id getters read the property as a Long and pass it through normalizeId from
        // AbstractEntity, so callers get that method's form of the value rather than the raw one.
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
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
    @SimplePropertyAttribute(name = "resourceid")
    public Long getResourceId() {
        return normalizeId(dynamicObject.getLong("resourceid"));
    }

    @Override
    public void setResourceId(Long resourceName) {
        dynamicObject.set("resourceid", resourceName);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "graphname")
    public String getGraphName() {
        return dynamicObject.getString("graphname");
    }

    @Override
    public void setGraphName(String graphName) {
        dynamicObject.set("graphname", graphName);
    }

    /**
     * The property may hold either a referenced DynamicObject, whose "id" is read as a string, or
     * a plain value cast to String. A null value passes through the cast as null, and any other
     * type throws ClassCastException.
     */
    @Override
    @SimplePropertyAttribute(name = "entrabillid")
    public String getEntraBillId() {
        Object entraBill = dynamicObject.get("entrabillid");
        if (entraBill instanceof DynamicObject) {
            return ((DynamicObject)entraBill).getString("id");
        }

        return (String)entraBill;
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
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
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "parentprocid")
    public Long getParentProcId() {
        return normalizeId(dynamicObject.getLong("parentprocid"));
    }

    @Override
    public void setParentProcId(Long parentProcId) {
        dynamicObject.set("parentprocid", parentProcId);
    }

    @Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operaton) {
        dynamicObject.set("operation", operaton);
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "enable")
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    @SimplePropertyAttribute(name = "engineversion")
    public String getEngineVersion() {
        return dynamicObject.getString("engineversion");
    }

    @Override
    public void setEngineVersion(String engineVersion) {
        dynamicObject.set("engineversion", engineVersion);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabill")
    public String getEntraBill() {
        return dynamicObject.getString("entrabill");
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entrabill", entraBill);
    }

    @Override
    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        // Accepts three shapes: a referenced DynamicObject yields its "id" as a Long, a Long is
        // returned as it is, and anything else, including null or an Integer, gives null. For
        // example, a stored value of 5L returns 5, while 5 stored as an Integer returns null.
        Object orgUnit = dynamicObject.get("orgunitid");
        if (orgUnit instanceof DynamicObject) {
            return ((DynamicObject)orgUnit).getLong("id");
        } else if (orgUnit instanceof Long) {
            return (Long)orgUnit;
        }

        return null;
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    @SimplePropertyAttribute(name = "orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryname")
    public String getCategoryName() {
        return dynamicObject.getString("categoryname");
    }

    @Override
    public void setCategoryName(String categoryName) {
        dynamicObject.set("categoryname", categoryName);
    }

    @Override
    @SimplePropertyAttribute(name = "graphicaldefined")
    public boolean isGraphicalDefined() {
        return dynamicObject.getBoolean("graphicaldefined");
    }

    @Override
    public void setGraphicalDefined(boolean graphicalDefined) {
        dynamicObject.set("graphicaldefined", graphicalDefined);
    }

    @Override
    @SimplePropertyAttribute(name = "modelid")
    public Long getModelId() {
        return normalizeId(dynamicObject.getLong("modelid"));
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelid", modelId);
    }

    @Override
    @SimplePropertyAttribute(name = "versiondesc")
    public String getVersionDesc() {
        return dynamicObject.getString("versiondesc");
    }

    @Override
    public void setVersionDesc(String versionDesc) {
        dynamicObject.set("versiondesc", versionDesc);
    }

    @Override
    @SimplePropertyAttribute(name = "categoryid")
    public Long getCategoryId() {
        return normalizeId(dynamicObject.getLong("categoryid"));
    }

    @Override
    public void setCategoryId(Long categoryId) {
        dynamicObject.set("categoryid", categoryId);
    }

    @Override
    public String getVersionState() {
        return dynamicObject.getString("versionstate");
    }

    @Override
    @SimplePropertyAttribute(name = "versionstate")
    public void setVersionState(String versionstate) {
        dynamicObject.set("versionstate", versionstate);
    }

    @Override
    public void setPublishName(ILocaleString publishName) {
        dynamicObject.set("publishname", publishName);
    }

    @Override
    @SimplePropertyAttribute(name = "publishname")
    public ILocaleString getPublishName() {
        return dynamicObject.getLocaleString("publishname");
    }

    /**
     * Held only in the Java field: nothing here loads it from the backing object or writes it
     * there.
     */
    public Integer getHistoryLevel() {
        return historyLevel;
    }

    public void setHistoryLevel(Integer historyLevel) {
        this.historyLevel = historyLevel;
    }

    /**
     * Returns the stored reference itself, which is null until setVariables has been called.
     */
    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Not declared on ProcessDefinitionEntity, so it can only be called through this class type.
     */
    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Boolean isSuspended() {
        // Suspension is derived from the enable property: "disable" gives TRUE, while null,
        // "enable" or any other text gives FALSE. equals is called on the literal, so a null
        // enable does not throw.
        return "disable".equals(getEnable()) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public String toString() {
        // Shows only the id: id 100 gives ProcessDefinitionEntity[100], and
        // ProcessDefinitionEntity[null] is produced when getId returns null.
        return "ProcessDefinitionEntity[" + getId() + "]";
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
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessid", businessId);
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
    public Long getProcDefId() {
        // The definition's own id serves as its process definition id.
        return this.getId();
    }

    @Override
    public Long getSchemeId() {
        // Always null here; this entity carries no scheme id.
        return null;
    }

}
