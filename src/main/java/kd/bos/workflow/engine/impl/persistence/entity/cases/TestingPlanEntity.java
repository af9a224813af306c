/*
 * Declares the accessor contract for a testing plan record as an Entity: number and localized
 * names, links to a case and schemes by Long id, business keys and a bill number, state, result
 * and error strings, start and end times, and enable, auto-test and passed flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 测试计划实体
 */
public interface TestingPlanEntity extends Entity{

	public String getNumber();

    public void setNumber(String number);
    
    public ILocaleString getName();
    
    public void setName(ILocaleString name);
    
    public ILocaleString getDescription();

    public void setDescription(ILocaleString description);
    
    public Long getCaseId();

    public void setCaseId(Long caseId);
   
    public Long getStarterId();

    public void setStarterId(Long starterId);
    
    public ILocaleString getStarterName();

    public void setStarterName(ILocaleString starterName);
    
    public String getEntityNumber();

    public void setEntityNumber(String entityNumber);
    
    public ILocaleString getEntityName();

    public void setEntityName(ILocaleString entityName);
    
    public String getPath();

    public void setPath(String path);
    
    public String getBusinesskey();

    public void setBusinesskey(String businesskey);
    
    /**
     * The Long ids here are boxed and can carry null through the interface, whereas the three
     * boolean flags are primitive and always report true or false.
     */
    public boolean isEnable();

    public void setEnable(boolean enable);
    
    public boolean isAutoTest();

    public void setAutoTest(boolean autoTest);
    
    public Long getSchemeId();

    public void setSchemeId(Long schemeId);
    
    public ILocaleString getSchemeName();

    public void setSchemeName(ILocaleString schemeName);
    
    /**
     * Creator and modifier ids are strings here, while the starter id is a Long.
     */
    public String getCreatorId();

    public void setCreatorId(String creatorId);
    
    public String getModifierId();

    public void setModifierId(String modifierId);
    
    public String getBillJson();

    public void setBillJson(String billJson);
    
    /**
     * Kept beside the scheme id as a separate property, as the new business key is beside the
     * business key, each with its own accessor pair.
     */
    public Long getNewSchemeId();

    public void setNewSchemeId(Long newSchemeId);
    
    public String getResultInfo();

    public void setResultInfo(String resultInfo);
    
    public String getNewBusinesskey();

    public void setNewBusinesskey(String newBusinesskey);
    
    public String getBillNo();

    public void setBillNo(String billNo);
    
    /**
     * State is a plain string; TestingPlanConstants in the same package declares five STATE_
     * values.
     */
    public String getState();

    public void setState(String state);
    
    public String getExpectedGraph();

    public void setExpectedGraph(String expectedGraph);
    
    public Date getStartTime();

    public void setStartTime(Date startTime);
    
    public Date getEndTime();

    public void setEndTime(Date endTime);
    
    public boolean isPassed();

    public void setPassed(boolean enable);
    
    public String getErrorInfo();

    public void setErrorInfo(String errorInfo);

    
}
