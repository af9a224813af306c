/*
 * Declares lookups over the compact history store for finished process data. They return typed
 * entities (compact records, activity instances, operation logs, identity links) or, in
 * getOperationLogList, raw DynamicObject rows filtered by QFilter conditions from the caller. The
 * interface extends EntityManager typed to HistoricProcCompactEntity. Many lookups take a
 * bizTraceNo next to the process instance, task or business key. The two deprecated find methods
 * are the forms without it, and the overloads that accept it sit directly below them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * 历史流程资源宽表管理服务
 */
public interface HistoricProcCompactEntityManager extends EntityManager<HistoricProcCompactEntity> {

    /**
     * 根据流程实例id查询 HistoricProcCompactEntity
     */
    @Deprecated
    HistoricProcCompactEntity findByProcInstId(Long procInstId);

    /**
     * 根据流程实例id集合查询 HistoricProcCompactEntity
     */
    @Deprecated
    List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds);

    /**
     * 根据流程实例id查询 HistoricProcCompactEntity
     */
    HistoricProcCompactEntity findByProcInstId(Long procInstId, String bizTraceNo);

    /**
     * 根据流程实例id集合查询 HistoricProcCompactEntity
     */
    List<HistoricProcCompactEntity> findByProcInstIds(Set<Long> procInstIds, String bizTraceNo);

    /**
     * 根据流程实例id删除宽表活动数据
     */
    void deleteHistoricActInstWideEntityByProcInstId(Long processInstanceId);

    /**
     * 从宽表中获取活动数据记录
     */
    List<HistoricActivityInstanceEntity> getEntitysFromWideByBusinessKeysAndActType(final Set<String> businessKeys, final String actType, final Set<String> activityIds);

    /**
     * 从宽表中获取活动数据记录
     */
    List<HistoricActivityInstanceEntity> getEntitysFromWide(final Long processInstanceId, final String actType);

    /**
     * 从宽表中获取活动数据记录
     */
    List<HistoricActivityInstanceEntity> getEntitysFromWideByProcInstIdsAndActType(final Set<Long> processInstanceIds, final String actType, final Set<String> activityIds);

    /**
     * 从宽表中获取活动数据记录
     */
    HistoricActivityInstanceEntity getEntitysFromWideByTaskId(Long taskId);

    /**
     * 从宽表中获取活动数据记录
     */
    HistoricActivityInstanceEntity getEntitysFromWideActivityInstId(final Long processInstanceId, final Long activityInstId);

    /**
     * 从宽表中获取活动数据记录
     */
    List<HistoricActivityInstanceEntity> getEntitysFromWideByActivityId(Long processInstanceId, String actType, String activityId);

    /**
     * 从宽表中获取活动数据记录
     */
    HistoricActivityInstanceEntity getActFromWideByBusinessKeyAndId(String businessKey, Long activityInstanceId);

    /**
     * 根据taskId和操作类型查询
     */
    List<OperationLogEntity> getOperationLogsByTaskIdAndType(Long taskId, String type, String parExecutionId);

    /**
     * 查询操作数据
     */
    List<OperationLogEntity> getOperationLogsFromWide(Long processInstanceId, String bizTraceNo);

    /**
     * 查询操作数据
     */
    List<DynamicObject> getOperationLogList(Long processInstanceId, List<QFilter> filters, String bizTraceNo);

    /**
     * 根据业务编码、操作类型查询操作数据
     */
    List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, Long operationType, String bizTraceNo);

    /**
     * 根据流程实例id和操作类型查询操作数据
     */
    List<OperationLogEntity> getOperationLogsFromWideByType(Long processInstanceId, String type, String bizTraceNo);

    /**
     * 根据业务标识查询操作数据
     */
    List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey);

    /**
     * 根据任务id查询操作数据
     */
    List<OperationLogEntity> findOperationLogByTaskId(Long taskId, Long operationType, String bizTraceNo);

    /**
     * 根据任务id查询参与者的历史数据信息
     */
    List<HistoricIdentityLinkEntity> findHistoricIdentityLinkByTaskIdAndUserId(Long taskId, Long userId, String bizTraceNo);

    /**
     * 根据流程实例id集合查询参与者的历史数据信息
     */
    List<HistoricIdentityLinkEntity> findHistoricIdentityLinkByProcInstIds(Set<Long> procInstId);

    /**
     * 根据流程实例id和身份关联类型查询并且信任名称不为空的身份关联表结果
     */
    List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long procInstId, String bizTraceNo);

    /**
     * Its name mentions a type, but besides the instance id it takes only bizTraceNo, the same
     * parameters as findByProcInstIdAndTypeAndTrustNameNotNull above.
     */
    List<HistoricIdentityLinkEntity> findByProcInstIdAndType(Long procInstId, String bizTraceNo);

    /**
     * Same pattern keyed by task id: the name mentions a type, yet only the task id and bizTraceNo
     * are passed.
     */
    List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndType(Long taskId, String bizTraceNo);

    /**
     * Here the type is an explicit String argument and no bizTraceNo is taken, unlike
     * findParticipantsByTaskIdAndType just above.
     */
    List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String type);

    /**
     * Keyed by a parent task id; the type is a Long here, whereas findParticipantsByTaskId takes
     * it as a String.
     */
    List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long type);

    /**
     * Takes one parent task id plus a List of sub-parent task ids, so duplicate ids can be passed,
     * unlike the Set used by findNotDelegateParticipantsByTaskIdsAndType.
     */
    List<HistoricIdentityLinkEntity> findParticipantsByTaskIds(final Long parentTaskId, final List<Long> subParentTaskIds);

    /**
     * Task ids arrive as a Set together with a parent task id and a String type; no bizTraceNo is
     * taken.
     */
    List<HistoricIdentityLinkEntity> findNotDelegateParticipantsByTaskIdsAndType(Long parentTaskId, final Set<Long> taskIds, String type);

    /**
     * Narrowest participant lookup: task id, owner id, user id and bizTraceNo are all passed
     * together.
     */
    List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndOwnerId(final Long taskId, Long ownerId, Long userId, String bizTraceNo);

}
