/*
 * Declares the accessors for an extension record that ties a process definition id to an info JSON
 * id, an entity number, an actId and an operation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程定义扩展信息表
 */
public interface ProcessDefinitionInfoEntity extends Entity {

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getInfoJsonId();

    void setInfoJsonId(String infoJsonId);

    void setEntityNumber(String entityName);

    String getEntityNumber();

    public void setActId(String actId);

    public String getActId();

    public void setOperation(String operation);

    public String getOperation();

}
