/*
 * Adds two lookups to the generic entity manager for third-party relation records: one by relation
 * value and type, one by process instance and activity instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TrdProcRelationEntityManager extends EntityManager<TrdProcRelationEntity> {
    /**
     * 通过关联数据、类型查询第三方关联表数据
     * 
     * @param relationValue 关联数据
     * @param type 类型
     * @return List<TrdProcRelationEntity> 查询到的第三方关联表数据
     */
    List<TrdProcRelationEntity> findTrdProcRelationByRelationValAndType(String relationValue, String type);

    List<TrdProcRelationEntity> findTrdProcRelationByProcInstIdAndActInstId(Long  procInstId,Long actInstId);
}
