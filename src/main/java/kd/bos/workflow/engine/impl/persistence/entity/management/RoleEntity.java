package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 角色数据代理接口
 */
public interface RoleEntity extends Entity {

    /**
     * 角色编码
     */
    String getNumber();
    /**
     * 角色编码
     *
     * @param number
     *            角色编码
     */
    void setNumber(String number);

    /**
     * 角色名
     */
    String getName();
    /**
     * 角色名
     *
     * @param name
     *            角色名
     */
    void setName(String name);

    /**
     * 适用的组织id
     */
    Long getOrgUnit();

    /**
     * 适用的组织id
     *
     * @param orgUnit
     *            适用的组织id
     */
    void setOrgUnit(Long orgUnit);

    /**
     * 管理员id
     */
    Long getManager();

    /**
     * 管理员id
     *
     * @param manager
     *            管理员id
     */
    void setManager(Long manager);

    /**
     * 备注
     */
    String getDescription();

    /**
     * 备注
     *
     * @param description
     *            备注
     */
    void setDescription(String description);

    // 角色成员分录
    DynamicObjectCollection getRoleEntry();

    /**
     * Replaces the whole member entry collection rather than merging into it.
     */
    void setRoleEntry(DynamicObjectCollection entents);

    // 被使用的流程数量
    Integer getUseCount();

    /**
     * The use count is the number of processes that use this role.
     */
    void setUseCount(Integer useCount);

    /**
     * 角色适用维度
     */
    String getRoleDimension();

    /***
     * 设置角色适用维度
     * 
     * @param roleDimension
     */
    void setRoleDimension(String roleDimension);

    /** 角色类型
     */
    String getRoleType();
    void setRoleType(String roleType);

    /**
     * 是否包括下级成员
     */
    Boolean getIncludadminsub();
    /**
     * Controls whether subordinate members are included.
     */
    void setIncludadminsub(Boolean isIncludadminsub);

    /**
     * 参数
     */
    String getParams();
    /**
     * The implementation stores this in the field "param", not "params".
     */
    void setParams(String params);
}
