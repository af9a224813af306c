package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程管理员特权实体管理接口
 */
public interface AdministratorEntityManager extends EntityManager<AdministratorEntity> {
    /**
     * 根据流程定义获取管理员Id
     * @param id 流程定义id
     * @return 管理员用户id集合
     */
    public Set<Long> findAdminsByProcessDefinitionId(Long id);
}
