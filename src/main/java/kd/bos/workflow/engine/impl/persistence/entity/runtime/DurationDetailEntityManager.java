package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 	流程/任务时长明细表 DataManager interface
 */
public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

    /**
     * 通过TaskId插入数据，这里的taskId是当前挂起的那个
     * @param taskId 当前挂起的任务id
     * @param processInstanceId 流程实例id
     * @param suspendReason 挂起原因
     * @param suspendType 挂起类型
     */
    void insertDurationDetailByTaskId(Long taskId,Long processInstanceId,ILocaleString suspendReason,String suspendType);

    /**
     * 通过ProcInstId插入数据，会把所有的任务都生成一份数据
     * @param processInstanceId 流程id
     * @param suspendReason 挂起原因
     * @param suspendType 挂起类型
     * @param errorType 挂起异常类型
     */
    void insertDurationDetail(Long processInstanceId,ILocaleString suspendReason,String suspendType,String errorType);

    /**
     * 通过流程实例ID获取挂起详情
     * @param processInstanceId 流程实例ID
     */
    List<DurationDetailEntity> getDurationDetailsByProcessInstanceId(Long processInstanceId);

    /**
     * 通过任务ID获取挂起详情
     * @param taskId 任务ID
     */
    List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId);

    /**
     * 通过流程实例 ID和节点查找挂起详情
     * @param processInstanceId 流程实例ID
     * @param actId actId
     */
    List<DurationDetailEntity> getDurationDetailByProcInstIdAndActId(Long processInstanceId,String actId);

    /**
     * 通过流程实例ID获取已撤销挂起时长
     * @param processInstanceId 流程实例ID
     */
    long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId);

    /**
     * 通过流程实例ID获取此次挂起时长
     * @param processInstanceId 流程实例ID
     */
    long getSuspendDurationForSuspendedByProcInstId(Long processInstanceId);

    /**
     * 通过任务ID获取已撤销挂起时长
     * @param taskId
     */
    long getSuspendDurationForUndoSuspendedByTaskId(Long taskId);

    /**
     * 通过活动ID获取已撤销挂起时长
     * @param activityInstId
     */
    Long getSuspendDurationForUndoSuspendedByActivityInstId(Long activityInstId);

    /**
     * 根据任务id获取手动挂起次数
     * @param taskId 任务ID
     */
    Long getManualSuspendDurationsCountByTaskId(Long taskId);

    /**
     * 根据流程id获取手动挂起的节点 ID
     * @param processInstanceId 流程实例ID
     * @return 手动挂起的节点ID和错误类型,key:节点ID,value:错误类型
     */
    Map<String,String> getManualHangUpNodeIdsByProcInstId(Long processInstanceId);

}
