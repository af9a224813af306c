/*
 * Declares the accessors of a node template log record, which keeps the old and new value of a
 * change together with its operation, status, audit users and times and the id of the node
 * template involved. Group, creator and modifier are exposed as Long ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface NodeTemplateLogEntity extends Entity {
    public String getNumber();

    public void setNumber(String number);

    public ILocaleString getName();

    public void setName(ILocaleString name);

    public Long getGroupId();

    public void setGroupId(Long groupId);

    public String getOldValue();

    public void setOldValue(String oldValue);

    /**
     * This detail value setter and setDetailNewValue below have no matching getter, so through
     * this interface the detail fields can only be written.
     */
    public void setDetailOldValue(String oldval);

    public String getNewValue();

    public void setNewValue(String newValue);

    public void setDetailNewValue(String newValue);

    public String getOperation();

    public void setOperation(String operation);

    public String getStatus();

    public void setStatus(String status);
    
    public Long getCreatorId();

    public void setCreatorId(Long creatorId);
    
    public String getEnable();

    public void setEnable(String enable);

    public Long getMasterId();

    public void setMasterId(Long masterId);

    public Long getModifierId();

    public void setModifierId(Long modifierId);

    public Date getCreateTime();

    public void setCreateTime(Date createTime);

    public Date getModifyTime();

    public void setModifyTime(Date modifyTime);

    public Long getNodeTemplateId();

    public void setNodeTemplateId(Long nodeTemplateId);
    
}
