/*
 * Declares queries over historic activity instance records beyond the generic EntityManager
 * operations, plus one bulk delete by process instance id. Many lookups take a process instance id
 * and narrow by activity id, source or target element, join flag, business key or activity type,
 * returning either a list or a single entity. Others start from a task id, an execution, or a
 * business key with entity number. Only signatures are declared, so result order and the result
 * when nothing matches are left to the implementing class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {

    /**
     * Returns a list, leaving room for several unfinished instances with the same execution and
     * activity id.
     */
    List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(
        Long executionId, String activityId);

    List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByProcessInstanceId(
        Long processInstanceId);

    void deleteHistoricActivityInstancesByProcessInstanceId(Long processInstanceId);

    List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId);

    List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId);

    /**
     * Overload of findByActivityId that also takes activityType and joinFlag.
     */
    List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId,
        String activityType, String joinFlag);

    List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstId,
        String activityId, String businessKey);

    List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId);

    HistoricActivityInstanceEntity findActivityByTaskId(Long taskId);

    HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution);

    /**
     * Returns a Long rather than an entity.
     */
    Long findActivityIdByTask(Long taskId);

    List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId);

    /**
     * The assignee filter is a Long id, not a name.
     */
    List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag,
        Long assignee);

    List<HistoricActivityInstanceEntity> findByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long yzjAuditParentTaskId);

    /**
     * Takes a set of activity ids and a list of business keys, so one call covers several
     * activities and business keys.
     */
    List<HistoricActivityInstanceEntity> findUnTargetBillTaskActInstance(Long processInstId, Set<String> actIdSet,
        List<String> businessKeys);

    HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstId, String actId);

    HistoricActivityInstanceEntity findByActivityInstId(Long processInstId, Long activityInstId);

    // 根据流程实例和节点类型查询节点实例
    List<HistoricActivityInstanceEntity> findByActivityType(Set<Long> procInstIds, String actType, String actGroup,
        String executiontype);

    // 根据业务主键和节点类型查询节点实例
    List<HistoricActivityInstanceEntity> findByBusinessKeysAndActType(Set<String> businessKeys, String assigneeName,
        String actType, String executionType);

    // 根据bizkey 查询流程实例id
    Long getProcInstIdFromHistoricActivityByBusinessKey(String businessKey, String entityNumber);

    /**
     * Unlike findByActivityInstId, this pairs the activity instance id with a business key instead
     * of a process instance id.
     */
    HistoricActivityInstanceEntity findByBusinessKeyAndActivityInstId(String siBusinessKey, Long siActInstId);

}
