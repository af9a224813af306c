/*
 * Manager contract for abnormal event jobs: it adds a lookup by subscription id, capped at a
 * count, and a lookup by a batch of job ids.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtAbnormalInstanceEntityManager extends EntityManager<EvtAbnormalInstanceEntity> {
    /**
     * 根据事件队列ID查找异常作业
     * @param subscriptionId
     * @param count
     * @return
     */
    public List<EvtAbnormalInstanceEntity> findJobsBySubscriptionIds(Long subscriptionId, int count);

    /**
     * 根据异常作业ID批量查找异常作业
     * @param ids
     * @return
     */
    public List<EvtAbnormalInstanceEntity> findJobsByIds(List<Long> ids);

}
