package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

    /**
     * 根据流程实例id查找动态资源
     *
     * @param processInstanceId
     * @return
     */
    List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);

    /**
     * 根据活动id获取动态资源
     *
     * @param processInstanceId
     * @param activeId
     * @return
     */
    DynamicResourceEntity findByActivityId(Long processInstanceId, String activeId);

    /**
     * 根据活动实例id获取动态资源
     *
     * @param processInstanceId
     * @param activityInstId
     * @return
     */
    DynamicResourceEntity findByActivityInstId(Long processInstanceId, Long activityInstId);

    /**
     * 查询自由流资源，未找到时返回true
     *
     * @param processInstanceId
     * @param activeId
     * @param type
     * @return
     */
    boolean hasAddFreeFlow(Long processInstanceId, String activeId, String type);

    /**
     * 删除动态资源，cascade为true时同时删除历史记录，否则结束历史记录
     */
    void delete(DynamicResourceEntity dynamicResource, String deleteReason, boolean cascade);

    /**
     * 根据流程实例id集合批量查询
     *
     * @param proinstIds
     * @return
     */
    List<DynamicResourceEntity> findByProinstIds(List<Long> proinstIds);

    /**
     * 根据actid和type查数据
     *
     * @return
     */
    DynamicResourceEntity findByActivityIdAndType(Long processInstanceId, String activeId, String type);
}
