/*
 * Declares the storage operations for historic process instance entities. These are creation from
 * a running ExecutionEntity, deletion by process definition, and lookups of the latest instance by
 * business key, entity number, bill pk or definition. It also declares paged list queries that
 * return DynamicObjectCollection rows, each with a count method that takes matching filter
 * arguments. Paged methods take a page size, page index, order clause, bound parameter list and a
 * select field list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

	/**
	 * Builds the history entity from a running process instance, matching the
	 * HistoricProcessInstanceEntityImpl constructor that copies fields from an ExecutionEntity.
	 */
	HistoricProcessInstanceEntity create(ExecutionEntity processInstance);

	/**
	 * Removes the history records belonging to one process definition id.
	 */
	void deleteHistoricProcessInstanceByProcessDefinitionId(Long processDefinitionId);

	HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey);

	// 获取最后提交流程的表单单据历史流程
	HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

	// 获取相同单据同一个流程的历史流程
	HistoricProcessInstance findLatestHiprocinstByEntityNumberAndPkAndProcDefId(String entityNumber, String pk, Long processDefinitionId);

	// 获取最后发起工作流的表单单据历史流程
	HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

	/**
	 * Returns a list rather than a single instance; the Boolean chooses whether sub-process
	 * instances are included.
	 */
	List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey, Boolean includeSubProcess);


	/*
	 * 发起人拥有的流程实例
	 */
	DynamicObjectCollection getHiProinstanceByStartuserid(String listType, String userId, String entityNumber, int pageRow, int pageIndex, String orderBy,
			List<Object> params, String selectFields);
	
	/*
	 * 发起人拥有的流程实例,只返回查询个数
	 */
	long getHiProinstanceCountByStartuserid(String viewType, String userId, String entityNumber, String selectFields,
			List<Object> params);

	/**
	 * Same arguments as getHiProinstanceCountByStartuserid, returning a count for the union
	 * variant of that query.
	 */
	long getHiProinstanceUnionCountByStartuserid(String viewType, String userId, String entityNumber, String selectFields,
			List<Object> params);

	
	/**
	 * isTestingPlanQuery toggles whether the lookup targets testing-plan instances; the matching
	 * count overload takes the same flag.
	 */
	DynamicObjectCollection getHiProinstances(String processDefinitionKey, String startUserId, int pageRow, int pageIndex, String orderBy,
			List<Object> params, String selectFields, boolean isTestingPlanQuery);

	/**
	 * Reads bill rows from the named table for one entity and field; getViewBillsCount counts over
	 * the same table with an explicit where clause and parameters.
	 */
	DynamicObjectCollection getViewBillsData(String entityName, String fieldName, int pageRow, int pageIndex, String orderBy,
			List<Object> params, String tableName);

	long getViewBillsCount(String tableName, String whereSql, List<Object> params);
	/*
	 * 发起人拥有的流程实例,只返回查询个数
	 */
	long getHiProinstanceCount(String processDefinitionKey, String startUserId, String selectFields, List<Object> params);
	/*
	 * 发起人拥有的流程实例,只返回查询个数
	 */
	long getHiProinstanceCount(String processDefinitionKey, String startUserId, String selectFields, List<Object> params, boolean isTestingPlanQuery);
	
	/**
	 * Looks up history entities linked to the given process instance id.
	 */
	List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

	/**
	 * 查询对指定用户有权限的实体
	 * 
	 * @param userId
	 */
	List<Map<String, Object>> getEntityByUser(Long userId);
	
	/**
	 * 根据businesskey查询未结束的历史流程实例
	 * @param businessKey
	 */
	List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businessKey);
    
    /**
     * 根据 businesskey 查询自主业务流程实例
     * @param businessKey
     */
    HistoricProcessInstanceEntity findLatestAuditflowInstanceByBusinessKey(String businessKey);
    
    /**
     * 根据 procInstId查询自主业务流程实例
     * @param procInstId
     */
    HistoricProcessInstanceEntity findLatestAuditflowInstanceByProcessInstanceId(Long procInstId);

	/**
	 * Paged query driven by one EntityQueryParams object; getApplyedProcessCount takes the same
	 * object to count the rows.
	 */
	DynamicObjectCollection getApplyedProcess(EntityQueryParams queryParams);

	Long getApplyedProcessCount(EntityQueryParams queryParams);
}
