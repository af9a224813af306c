package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 
 * 流程委托历史信息实体管理器
 *
 */
public interface HistoricDelegateSettingEntityManager extends EntityManager<HistoricDelegateSettingEntity> {}
