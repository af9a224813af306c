/*
 * Defines typed accessors for an administrator record: the user, status, administrator type,
 * business app and process ids, and the collection of managed-organization entry rows, each setter
 * paired with its getter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 管理员表的实体接口.<br>
 *
 */
public interface AdministratorEntity extends Entity {

    void setStatus(String status); // 状态

    String getStatus();

    void setBusProcessId(Long busProcessId);// 业务流程

    Long getBusProcessId();

    void setBusAppId(Long busAppId); // 应用类型

    Long getBusAppId();

    void setType(String type); // 管理员类型

    String getType();

    void setUserId(Long userId); // 用户

    Long getUserId();

    DynamicObjectCollection getOrgEntry(); // 管理组织

    void setOrgEntry(DynamicObjectCollection orgEntry);
}
