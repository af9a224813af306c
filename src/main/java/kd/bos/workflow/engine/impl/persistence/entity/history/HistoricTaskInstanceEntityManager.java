/*
 * Declares the persistence and query operations for historic task records. These cover creation
 * from a running task and its execution, deletion by process instance, and lookups by task
 * definition key, parent task or activity. They also cover paged lists with matching counts for
 * handled, transferred and delegated tasks. List methods take paging values, an order clause, a
 * filter string and a bound parameter list. The count methods take the same filter and parameter
 * arguments without paging, so a page and its total can come from one filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public interface HistoricTaskInstanceEntityManager extends EntityManager<HistoricTaskInstanceEntity> {

    /**
     * Builds the historic record from a live task together with the execution it runs in.
     */
    HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution);

    void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId);

    HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefinitionKey, Long parentId);

    /**
     * Plural form of the lookup above, additionally narrowed by validateOperation.
     */
    List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefinitionKey, Long parentId, String validateOperation);

    /**
     * The overloads differ in argument order as well as arity. This one takes params before
     * filter. The next takes filter before params and adds toQueryProId.
     */
    DynamicObjectCollection getHandledTasksByAssigneeid(String assigneeId, String ownerId, String entityNumber, int pageIndex, int pageSize, String orderBy, List<Object> params, String filter);

    DynamicObjectCollection getHandledTasksByAssigneeid(String assigneeId,
            String ownerId, String entityNumber, int pageIndex, int pageSize,
            String orderBy, String filter, List<Object> param, String toQueryProId);
    
    /**
     * Same parameter list and order as the overload above, but a separate entry point.
     */
    DynamicObjectCollection getHandledTasksByAssigneeidForApi(String assigneeId,
            String ownerId, String entityNumber, int pageIndex, int pageSize,
            String orderBy, String filter, List<Object> param, String toQueryProId);
    
    long getHandledTasksCountByAssigneeid(String assigneeId, String ownerId, String entityNumber, String filter, List<Object> params);

    /**
     * The Union count takes the same arguments as the plain count above, so the caller must choose
     * the one that matches the list query being paged.
     */
    long getHandledTasksUnionCountByAssigneeid(String assigneeId, String ownerId, String entityNumber, String filter, List<Object> params);

    DynamicObjectCollection getHandledTaskByFolderId(long folderId, int page, int size, String orderBy, List<Object> taskIds, String filterString);

    long getHandledTaskCountByFolderId(long folderId, String filterString, List<Object> taskIds);

    DynamicObjectCollection getTransferHandledTask(String userId, int page, int size, String orderBy, List<Object> taskIds, String filter);

    /**
     * Transfer and delegate counts return int, while the handled-task counts above return long.
     */
    int getTransferHandledTaskCount(String userId, String filter, List<Object> taskIds);

    DynamicObjectCollection getDelegateHandledTask(String userId, int page, int size, String orderBy, List<Object> taskIds, String filter);

    int getDelegateHandledTaskCount(String userId, String filter, List<Object> taskIds);
    
    List<Map<String, Object>> getEntityByUser(Long userId);

    HistoricTaskInstanceEntity findEntityForMyInitiation(Long id);

    List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long parentTaskId, Long parentTaskDefId);

    List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long parentTaskId, Long parentTaskDefId);

    /**
     * Both overloads start with two ints that mean different things. Here they are offset and
     * limit. In the next overload they are searchForward and page, and that overload also takes
     * filterHidden.
     */
    DynamicObjectCollection getDelegateTasks(int offset, int limit, String orderBy, List<Object> taskIds, String filter);

    DynamicObjectCollection getDelegateTasks(int searchForward, int page, String orderBy, List<Object> taskIds, String filterString, boolean filterHidden);

    /**
     * The first parameter is named taskIds but is a String, and the list is named filterString, so
     * match arguments by position and type.
     */
    long getDelegateTasksDataCount(String taskIds, List<Object> filterString);

    long getDelegateTasksDataCount(String userId, List<Object> filterString, boolean filterHidden);

    List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date startTime, String source, int pageSize);
    
    DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String assigneeId, String ownerId, String entityNumber, int page, int size, String orderBy, String filter, List<Object> param, String toQueryBillNos);

    
    /**
     * The EntityQueryParams methods bundle paging and filtering into one object. Their counts
     * return boxed Long rather than primitive long.
     */
    DynamicObjectCollection getHandledTasks(EntityQueryParams queryParams);

    // 获取已办个数
	Long getHandledTaskCount(EntityQueryParams queryParams);
	
	// 获取转办任务列表
	DynamicObjectCollection getTransferTasks(EntityQueryParams queryParams);
	
	// 获取代办任务列表
	DynamicObjectCollection getDelegateTasks(EntityQueryParams queryParams);

	// 获取转办任务个数
	Long getTransferTaskCount(EntityQueryParams queryParams);

	// 获取代办任务个数
	Long getDelegateTaskCount(EntityQueryParams queryParams);
	
	// 根据活动获取最新的父任务
	HistoricTaskInstanceEntity findRecentlyParentTaskByActId(Long parentActinstId, String parentActId);
}
