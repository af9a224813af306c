package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;

/**
 * @Description: 流程运行时动态资源历史数据实体接口
 * @see IDynamicResourceItem 动态资源接口
 * @see HistoricScopeInstanceEntity 流程运行历史相关接口
 */
public interface HistoricDynamicResourceEntity extends HistoricScopeInstanceEntity, IDynamicResourceItem {

    /**
     * 设置动态资源内容
     * 
     * @param content
     *            动态资源内容 {@link ILocaleString}
     */
    public void setContent(ILocaleString content);

    /**
     * 获取动态资源内容
     * 
     * @return {@link ILocaleString} 动态资源内容
     * 
     */
    @Override
    public ILocaleString getContent();

    /**
     * 获取动态资源名称
     * 
     * @return {@link String} 资源名称
     */
    public String getName_2();

    /**
     * 获取节点id
     * 
     * @return {@link String} 节点id
     */
    public String getActivityId();

    /**
     * 设置节点id
     * 
     * @param activityId
     *            节点id
     */
    public void setActivityId(String activityId);

    /**
     * 获取节点实例id
     * 
     * @return {@link Long} 节点实例id
     */
    public Long getActivityInstanceId();

    /**
     * 设置节点实例id
     * 
     * @param activityInstanceId
     *            节点实例id
     */
    public void setActivityInstanceId(Long activityInstanceId);

    /**
     * 获取类型
     * 
     * @return {@link String} 类型
     */
    @Override
    public String getType();

    /**
     * 设置类型
     * 
     * @param type
     *            类型
     */
    public void setType(String type);

    /**
     * 获取ownerId
     * 
     * @return {@link Long} ownerId
     */
    public Long getOwnerId();

    /**
     * 设置ownerId
     * 
     * @param ownerId
     *            ownerId
     */
    public void setOwnerId(Long ownerId);

    /**
     * 获取任务id
     * 
     * @return {@link Long} 任务id
     */
    public Long getTaskId();

    /**
     * 设置任务id
     * 
     * @param taskId
     *            任务id
     */
    public void setTaskId(Long taskId);

}
