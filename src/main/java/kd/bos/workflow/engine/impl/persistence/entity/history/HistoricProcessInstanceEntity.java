/*
 * Adds to the read side of HistoricProcessInstance and HistoricScopeInstanceEntity the setters
 * needed to fill a history process instance. It also adds fields such as bill, scheme,
 * organisation, testing plan and bizTraceNo. Getters such as getProcessDefinitionKey are
 * redeclared with @Override beside their new setters. Names, subject, bill name and activity name
 * are typed as ILocaleString. User, org and instance ids are Long, while orgViewId, businessId and
 * the activity ids are Strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricProcessInstance;

/**
 * 历史流程实例接口
 */
public interface HistoricProcessInstanceEntity extends HistoricScopeInstanceEntity, HistoricProcessInstance {

    void setEndActivityId(String endActivityId);

    void setBusinessKey(String businessKey);

    void setStartUserId(Long startUserId);

    void setStartName(ILocaleString startName);

    ILocaleString getStartName();

    void setStartActivityId(String startActivityId);

    void setSuperProcessInstanceId(Long superProcessInstanceId);

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    Long getRootProcessInstanceId();

    void setName(ILocaleString name);

    void setDescription(ILocaleString description);

    @Override
    String getProcessDefinitionKey();

    void setProcessDefinitionKey(String processDefinitionKey);

    @Override
    String getProcessDefinitionName();

    void setProcessDefinitionName(String processDefinitionName);

    @Override
    Integer getProcessDefinitionVersion();

    void setProcessDefinitionVersion(Integer processDefinitionVersion);

    @Override
    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    String getBillNo();

    void setBillNo(String billNo);

    /**
     * Uses the spelling Entitynumber with a lower-case n in both accessors, and implementations
     * must match it exactly to override them.
     */
    void setEntitynumber(String entitynumber);

    String getEntitynumber();

    void setActivityName(ILocaleString activityName);

    ILocaleString getActivityName();

    void setSubject(ILocaleString subject);

    ILocaleString getSubject();

    void setEntraBillName(ILocaleString entraBillName);

    ILocaleString getEntraBillName();

    void setSchemeId(Long schemeId);

    Long getSchemeId();

    void setMainOrgId(Long mainOrgId);

    Long getMainOrgId();

    void setOrgViewId(String orgViewId);

    String getOrgViewId();

    void setTestingPlanId(Long testingPlanId);

    Long getTestingPlanId();

    void setModifierId(Long modifierId);

    Long getModifierId();

    void setCreatorId(Long creatorId);

    Long getCreatorId();

    void setEndType(String endType);

    String getEndType();

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    String getBillType();

    void setBillType(String BillType);

    String getBusinessId();

    void setBusinessId(String businessId);

    String getProcessType();

    void setProcessType(String processType);

    void setStarUserNameFormat(ILocaleString starUserNameFormat);

    ILocaleString getStarUserNameFormat();
    
    /**
     * Returns null unless an implementation overrides it, so the default exposes no priority
     * value.
     */
    default String getPriorityShow() {
    	return null;
    }
    
    /**
     * The default body discards its argument; with the default getter, a value set here reads back
     * as null unless both methods are overridden.
     */
    default void setPriorityShow(String priorityShow) {
    	
    }

}
