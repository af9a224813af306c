/*
 * Defines the writable contract for a stored process definition, adding setters and engine-side
 * fields to the read view ProcessDefinition and to IModelModifyLog. In ProcessDefinitionEntityImpl
 * most getters and setters read and write named properties of a backing DynamicObject, so a value
 * that is set shows up in the next get and in getPersistentState. History level and variables are
 * held in plain Java fields that are not persisted. Identity links are loaded on the first call
 * and then reused.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * @description processdefinition type
 */
public interface ProcessDefinitionEntity extends ProcessDefinition, IModelModifyLog {
    /**
     * The ProcessDefinitionEntity interface serialVersionUID
     */
    public static final long serialVersionUID = 1L;

    /**
     * In the shown implementation the list is fetched once through the current command context and
     * cached, so the same instance does not see later changes to stored links.
     */
    List<IdentityLinkEntity> getIdentityLinks();

    String getCategory();

    String getKey();

    Long getResourceId();

    Long getDeploymentId();

    String getGraphName();

    /**
     * Derived rather than stored: the implementation returns TRUE only when getEnable() equals
     * "disable".
     */
    Boolean isSuspended();

    /**
     * The implementation passes the key through WfUtils.subStringForMax with a limit of 50 before
     * storing it.
     */
    void setKey(String key);

    void setName(ILocaleString name);

    void setDescription(ILocaleString description);

    void setDeploymentId(Long deploymentId);

    void setVersion(String version);

    String getVersion();

    void setResourceId(Long resourceId);

    Integer getHistoryLevel();

    void setHistoryLevel(Integer historyLevel);

    void setCategory(String category);

    void setGraphName(String graphName);

    boolean isGraphicalDefined();

    void setGraphicalDefined(boolean graphicalDefined);

    String getEnable();

    void setEnable(String enable);

    String getEngineVersion();

    void setEngineVersion(String engineVersion);

    String getEntraBillId();

    void setEntraBillId(String entraBillId);

    String getEntraBill();

    void setEntraBill(String entraBill);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);

    String getType();

    void setType(String type);

    String getOperation();

    void setOperation(String operaton);

    Long getModelId();

    void setModelId(Long modelId);

    String getVersionDesc();

    void setVersionDesc(String versionDesc);

    void setCategoryName(String categoryName);

    String getCategoryName();

    /**
     * Returns the field filled by the implementation's setVariables, which is not on this
     * interface; it is null until that method is called.
     */
    Map<String, Object> getVariables();

    void setCreateDate(Date date);

    void setCreatorId(Long creatorId);

    void setModifierId(Long modifierId);

    void setModifyDate(Date date);

    Long getModifierId();

    Long getCreatorId();

    void setParentProcId(Long parentProcId);

    Long getParentProcId();

    Long getCategoryId();

    void setCategoryId(Long categoryId);

    /**
     * get version state
     */
    public String getVersionState();

    /**
     * set version state
     *
     * @param versionstate
     */
    public void setVersionState(String versionstate);

    public void setPublishName(ILocaleString publishName);

    public ILocaleString getPublishName();

    String getApplicationId();

    void setApplicationId(String applicationId);

    String getBusinessId();

    void setBusinessId(String businessid);

    /**
     * @Description get primarysubprocess
     */
    public String getPrimarySubprocess();

    /**
     * @Description set primarysubprocess
     */
    public void setPrimarySubprocess(String primarySubprocessTag);
}
