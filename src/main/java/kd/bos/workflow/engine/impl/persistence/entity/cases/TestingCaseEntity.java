/*
 * Declares the accessor contract for a testing case record as an Entity: a localized name, several
 * plain strings, an enable flag and two boxed process definition ids, each with a getter and a
 * setter. TestingCaseEntityImpl backs every pair with one DynamicObject property, and the case
 * entity manager is typed on this interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TestingCaseEntity extends Entity{

    /**
     * Redeclares the name accessor inherited from Entity and fixes its type here as ILocaleString.
     */
    @Override
    public ILocaleString getName();

    public void setName(ILocaleString name);

    public String getNumber();

    public void setNumber(String number);
    
    public String getScene();

    public void setScene(String scene);

    public String getKeywords();

    public void setKeywords(String keywords);

    public String getMainpoint();

    public void setMainpoint(String mainpoint);

    public String getTestpoint();

    public void setTestpoint(String testpoint);

    public boolean isEnable();

    public void setEnable(boolean enable);
    
    public String getSchemeMapJson();

    public void setSchemeMapJson(String schemeMapJson);

    public Long getProcDefId();

    public void setProcDefId(Long procDefId);

    public String getCreater();

    public void setCreater(String creater);

    public String getModifier();

    public void setModifier(String modifier);

    public String getProcessResource();
    
    public void setProcessResource(String processResource);
    
    public Long getNewProcdefId();
    
    public void setNewProcdefId(Long newProcdefId);
    
}
