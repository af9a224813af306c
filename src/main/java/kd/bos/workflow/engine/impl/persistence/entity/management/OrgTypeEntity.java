package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 组织类型.
 *
 */
public interface OrgTypeEntity extends Entity {

    /**
     * 获取编号.
     * 
     * @return 编号.
     */
    public String getNumber();

    /**
     * 设置编号.
     * 
     * @param number 编号.
     */
    public void setNumber(String number);

    /**
     * 获取名称.
     * 
     * @return 名称.
     */
    @Override
    public ILocaleString getName();

    /**
     * 设置名称.
     * 
     * @param name 名称.
     */
    public void setName(ILocaleString name);

    /**
     * 获取描述.
     * 
     * @return 描述.
     */
    @Override
    public ILocaleString getDescription();

    /**
     * 设置描述.
     * 
     * @param description 描述.
     */
    public void setDescription(ILocaleString description);

    /**
     * 获取是否启用.
     * 
     * @return 是否启用.
     */
    public Boolean isEnable();

    /**
     * 设置是否启用.
     * 
     * @param enable 是否启用.
     */
    public void setEnable(Boolean enable);
    
    /**
     * 获取组织类型单据体.
     * 
     * @return 组织类型单据体.
     */
    public List<OrgTypeEntryEntity> getOrgTypeEntryEntities();
    
    /**
     * 设置组织类型单据体.
     * 
     * @param orgTypeEntryEntities 组织类型单据体.
     */
    public void setOrgTypeEntryEntities(List<OrgTypeEntryEntity> orgTypeEntryEntities);

}
