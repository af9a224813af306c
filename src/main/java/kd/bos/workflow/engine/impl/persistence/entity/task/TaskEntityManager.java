/*
 * Declares the task persistence operations beyond the generic EntityManager. These cover inserting
 * a task with its execution, changing assignee, owner or execution type, finding and deleting
 * tasks by execution, process instance, parent task or business key, recovering a task from a
 * historic record, and paged to-handle, transfer, delegate and in-transit queries. The paged
 * queries come in two styles: raw SQL fragments with positional params, or an EntityQueryParams
 * object. Most paged list methods have a count method that takes the same filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface TaskEntityManager extends EntityManager<TaskEntity> {

    /**
     * Overloads the inherited insert with the execution the task belongs to.
     */
    void insert(TaskEntity task, ExecutionEntity execution);

    void changeTaskAssignee(TaskEntity task, Long assigneeId, ILocaleString assigneeName);

    /**
     * The owner name is a plain String, whereas changeTaskAssignee takes an ILocaleString.
     */
    void changeTaskOwner(TaskEntity task, Long ownerId, String ownerName);

    List<TaskEntity> findTasksByExecutionId(Long executionId);

    List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId);

    List<TaskEntity> findTasksByParentTaskId(Long parentTaskId);

    /**
     * Deletion by id comes with or without fireEvent; the overload at 476 takes the entity itself,
     * and every variant takes a cascade flag.
     */
    void deleteTask(Long taskId, String deleteReason, boolean cascade);

    void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean fireEvent);

    void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade);

    void deleteTask(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean fireEvent);

    List<TaskEntity> findTasksByBusinessKey(String businessKey);

    List<TaskEntity> findTasksByBusinessKeyOrderBySuperExec(String businessKey);

    void changeTaskExecutionType(TaskEntity taskEntity, String executionType);

    TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask);

    /**
     * from, join, where, select and orderBy are SQL text, params fill the where placeholders in
     * order, and limit and offset page the rows.
     */
    DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String from, String join, String where, int limit,
        int offset, String orderBy, String select, List<Object> params, String countField);

    DynamicObjectCollection getToHandleTasksByParticipantId(String from, String join, String where, int limit, int offset,
        String orderBy, String select, List<Object> params, String countField);

    /**
     * Uses the same from, join, where and params as the list queries, returning the total as a
     * long.
     */
    long getToHandleTasksCountByParticipantId(String from, String join, String where, String field, List<Object> params);

    /**
     * The flag argument is also taken by getToHandleTasksCount, so both calls need the same value
     * for the count to match the list.
     */
    DynamicObjectCollection getToHandleTasks(int limit, int offset, String where, List<Object> params, String orderBy,
        boolean flag);

    long getToHandleTasksCount(String where, List<Object> params, boolean flag);

    DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int limit, int offset, String where, List<Object> params,
        String orderBy);

    long getToHandleTaskCountByFolderId(long folderId, String where, List<Object> params);

    /**
     * The user id is a String here, while most other methods take a Long.
     */
    DynamicObjectCollection getTransferToHandleTask(String userId, int limit, int offset, String where, List<Object> params,
        String orderBy);

    /**
     * The transfer and delegate counts return int, unlike the long counts above.
     */
    int getTransferToHandleTaskCount(String userId, String where, List<Object> params);

    DynamicObjectCollection getDelegateToHandleTask(String userId, int limit, int offset, String where, List<Object> params,
        String orderBy);

    int getDelegateToHandleTaskCount(String userId, String where, List<Object> params);

    Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    /**
     * Returns one id, not a list, for the given process instance, activity and user.
     */
    Long findTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId);

    DynamicObjectCollection getTasksForMsgByUid(Long userId, Integer count);

    DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds);

    Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long processInstanceId, String userId);

    void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object oldValue, Object newValue);

    void updateYzjTaskMemberInfoVariablesForAuto(CommandContext commandContext, TaskEntity task, Object oldValue,
                                                 Object newValue);

    List<Map<String, Object>> getEntityByUser(Long userId);

    void updateTaskParticipantName(Long executionId, Long taskId, Long userId);
    
    /**
     * The array overload takes an isPending flag; the list overload at 535 does not.
     */
    List<TaskEntity> findByTaskIds(Long[] taskIds, boolean isPending);

    List<TaskEntity> findByTaskIds(List<Long> taskIds);
    
    List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long batchId, Long userId);
    
    List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId);
    
    List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businessKey, String nodeId);

    DynamicObjectCollection getTaskInTransitsListData(int limit, int offset, String whereClause, List<Object> params, String orderBy);

    /**
     * The in-transit count is a boxed Integer and takes the same where clause and params as the
     * list above.
     */
    Integer getTaskInTransitsListDataCount(String whereClause, List<Object> params);

    /**
     * businessNumber is an int here, although TaskEntity holds its business numbers as double.
     */
    List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date businessDate, String bussinesStr1, int businessNumber);

	public DynamicObjectCollection getNoCodeFlowToHandleTasksByParticipantId(String from, String join, String where,
			int limit, int offset, String orderBy, String select, List<Object> params, String countField);
	
	/**
	 * The EntityQueryParams style: each list method has a count method taking the same params
	 * object and returning a boxed Long.
	 */
	public DynamicObjectCollection getToHandleTasks(EntityQueryParams queryParams);

	public Long getToHandleTaskCount(EntityQueryParams queryParams);

	public DynamicObjectCollection getTransferTasks(EntityQueryParams queryParams);

	public Long getTransferTaskCount(EntityQueryParams queryParams);

	public DynamicObjectCollection getDelegateTasks(EntityQueryParams queryParams);

	public Long getDelegateTaskCount(EntityQueryParams queryParams);

}
