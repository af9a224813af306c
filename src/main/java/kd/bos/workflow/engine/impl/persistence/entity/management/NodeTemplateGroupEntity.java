/*
 * Declares the contract for a node template group record. Its accessors cover number,
 * locale-string name, parent group, creator and modifier ids, status, enable, initialization,
 * master id, ordering sequence and audit times. NodeTemplateGroupEntityImpl implements it over a
 * DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface NodeTemplateGroupEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    /**
     * Overrides the Entity name accessor with a locale-string return type.
     */
    @Override
    ILocaleString getName();

    void setName(ILocaleString name);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getParentId();

    void setParentId(Long parentId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getStatus();

    void setStatus(String status);

    String getEnable();

    void setEnable(String enable);

    /**
     * Initialization is a string here, whereas NodeTemplateEntity exposes it as a boolean.
     */
    String getInitialization();

    void setInitialization(String initialization);

    Long getMasterId();

    void setMasterId(Long masterId);

    int getSequence();

    void setSequence(int sequence);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    Date getModifyTime();

    void setModifyTime(Date modifyTime);
}
