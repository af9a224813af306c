/*
 * Declares the history dynamic resource operations: building a history record from a runtime
 * resource, and finding records by process instance, or by process instance plus activity
 * instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public interface HistoricDynamicResourceEntityManager extends EntityManager<HistoricDynamicResourceEntity> {

    /**
    * @Description: 生成动态资源历史数据
    * @param dynamicResource 输入参数：运行时动态资源数据
     */
    HistoricDynamicResourceEntity create(DynamicResourceEntity dynamicResource);

    List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);
    
    HistoricDynamicResourceEntity findByActivityInstId(Long processInstId, Long actInstId);
}
