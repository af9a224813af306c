/*
 * Declares the persistence operations for workflow executions. It creates root process-instance,
 * child and subprocess executions; looks them up by process instance, parent, super execution,
 * business key, activity or source bill; deletes them along with their related data; and runs
 * paged queries that return DynamicObjectCollection rows. Because it extends
 * EntityManager<ExecutionEntity>, these operations come on top of that base type's generic entity
 * operations. Several methods come in pairs, either a paged list with a matching count or two
 * delete overloads. When a signature in a pair changes, its partner usually needs the same change.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * A {@link EntityManager} responsible for {@link ExecutionEntity} instances.
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {
    /**
     * The process instance id and the hierarchy id are passed in by the caller, along with the
     * bill's entity number and id, the organisation and the starting user. The method returns the
     * new root execution.
     */
    ExecutionEntity createProcessInstanceExecution( ProcessDefinition processDefinition, String businessKey, String entityNumber,
            String bill_id, Long orgId, Long startUserId, Long procInstId, Long processInstanceHierarchyId );

    /**
     * Receives only the parent execution, so nothing about the child besides that parent is passed
     * in.
     */
    ExecutionEntity createChildExecution( ExecutionEntity execution );

    /**
     * Takes no organisation, user or ids, unlike createProcessInstanceExecution. The new instance
     * is tied to the calling execution given as superExecution.
     */
    ExecutionEntity createSubprocessInstance( ProcessDefinition processDefinition, ExecutionEntity superExecution, String businessKey );
    
    ExecutionEntity findByRootProcessInstanceId( Long procInstId );

    /**
     * Returns a single execution, while findChildExecutionsBySuperExecId below takes the same kind
     * of id and returns a list.
     */
    ExecutionEntity findSubProcessInstanceBySuperExecutionId( Long superExecutionId );

    List<ExecutionEntity> findChildExecutionsByParentExecutionId( Long id );
    
    List<ExecutionEntity> findChildExecutionsBySuperExecId( Long id );

    List<ExecutionEntity> findChildExecutionsByProcessInstanceId( Long processInstanceId );

    List<ExecutionEntity> findExecutionsByParentExecutionAndActivityIds( Long parentExecutionId, Collection<String> activityIds );

    /**
     * Both inactive-execution finders return a Collection rather than a List, so the signature
     * gives callers no index access and no ordering contract.
     */
    Collection<ExecutionEntity> findInactiveExecutionsByProcessInstanceId( Long processInstanceId );

    Collection<ExecutionEntity> findInactiveExecutionsByActivityIdAndProcessInstanceId( String activityId, Long processInstanceId );

    List<ExecutionEntity> collectChildren( ExecutionEntity executionEntity );

    ExecutionEntity findFirstScope( ExecutionEntity executionEntity );
    
    ExecutionEntity findFirstMultiInstanceRoot(ExecutionEntity execEntity);

    /**
     * Returns a String instead of void, so the caller gets a key value back from the update.
     */
    String updateProcessInstanceBusinessKey( ExecutionEntity processInstance, String businessKey );

    void deleteProcessInstancesByProcessDefinition( Long processDefinitionId, String deleteReason, boolean cascade );

    void deleteProcessInstance( Long processInstanceId, String deleteReason, boolean cascade );

    /**
     * Extends deleteProcessInstance with the entity number and two more flags, cancel and
     * isSubProcess. Keep the argument order straight, since cascade, cancel and isSubProcess are
     * three booleans side by side.
     */
    void deleteProcessInstanceExecutionEntity( Long processInstanceId, String deleteReason, String entityNumber, 
            boolean cascade, boolean cancel, boolean isSubProcess);

    void deleteChildExecutions( ExecutionEntity executionEntity, String deleteReason, boolean cascade );

    void deleteChildrenExecutions( Long id );

    /**
     * Two overloads of this delete exist; the second adds the isCleanAll flag.
     */
    void deleteExecutionAndRelatedData( ExecutionEntity executionEntity, String deleteReason, boolean cascade );
    
    void deleteExecutionAndRelatedData( ExecutionEntity executionEntity, String deleteReason, boolean cascade, boolean isCleanAll );

    /**
     * Paired with clearProcessInstanceLockTime. Both take only the instance id, so the caller
     * never supplies a lock time value.
     */
    void updateProcessInstanceLockTime( Long processInstanceId );

    void clearProcessInstanceLockTime( Long processInstanceId );

    ExecutionEntity findProcessInstanceById(Long procInstId);

    /**
     * Filters through a kd.bos.orm QFilter that the caller builds, and returns a primitive long.
     */
    long getProcessInstanceCount(QFilter filter);
    
    String inProcess(String businessKey);

	void freezeExecutionAndRelatedData(final ExecutionEntity execution, String entityNumber);
	
	void setProcessInstanceState(Long procInstId, SuspensionState suspensionState);
	
	/**
	 * Paged listing that pairs with getRootProinstancesByStartuserid's count below. The count
	 * drops start, limit and sort, and takes appId before filterNumbers, the reverse of the order
	 * here.
	 */
	DynamicObjectCollection getRootProinstancesByStartuserid(String startUserId, String keyWord, String entityNumber, 
			 int start, int limit, String sort, List<Object> filterNumbers, String appId);
	
	long getRootProinstancesCountByStartuserid(String startUserId, String keyWord, String entityNumber,
			String appId, List<Object> filterNumbers);

	List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long expandProcInstId);
	
	List<ExecutionEntity> findActiveExecutionsByProcessInstanceIdExceptedBusinessKey(Long expandProcInstId, String businessKey);
	
	List<ExecutionEntity> findProcessInstanceByBusinessKey(String businesskey);
	
	List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businesskey);
	
	List<String> getInProcessBusinessKeys(List<String> businesskeys, String extendAttr);

	ILocaleString getProcessName(Long procInstId, Long procDefId, String entityNumber);

	List<Map<String, Object>> getEntityByUser(Long formId);

    /**
     * 根据业务主键和节点id查找活动的执行实例。
     */
    ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String id, String id2);
    
    List<Long> getInProcessProcessDefinitionIds();

    long countExecutionsByProcDefId(Long id);

	/**
	 * Takes an execution id and a primary key string, and may return several executions.
	 */
	List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String pk);
	List<ExecutionEntity> findActiveExecutionsByRootProcessInstanceId(Long rootProcInstId);

    List<ExecutionEntity> findBillExecutionByBusinesskey(String businessKey);

    boolean existActiveExecutionsByBusinessKey(String businesskey);

    /**
     * The bills argument is a single String, not a collection.
     */
    boolean existActiveExecutionsByEntityNumberAndPkAndProcDefId(String entityNumber, String bills, Long definitionId);

    /**
     * Returns bill execution states for one process instance, keyed by String.
     */
    Map<String, BillExecutionState> findAllBillExecution(Long processInstanceId);

    /**
     * 获取源单为srcBillIds 的流程.
     *
     * @param srcBillIds Ids
     * @return the bizflow by src bill id
     */
    List<ExecutionEntity> findBizFlowBySrcBillId(Set<String> srcBillIds);
    
    List<ExecutionEntity> findActiveBillExecutionBySourceBill(Long sourceBillExecutionId, Set<String> billIds);

    List<ExecutionEntity> findBizActivitySubExecutions(Long bizActivityExecutionId);
    
    /**
     * 校验流程是否同流程
     *
     * @param businessKey the business key
     * @param bill_id process instance id
     * @return in process
     */
    String inSameProcess(String businessKey, Long bill_id);
    
    /**
     * 空运行时清除数据
     *
     * @param executionEntity the process execution entity
     * @param deleteReason the delete reason
     * @param cascade flag to cascade end (for subprocesses initiated by call activities)
     */
    void deleteDataForExecution(ExecutionEntity executionEntity, String deleteReason, boolean cascade, boolean skipCustomListeners);

    /**
     * Takes the same parameters, in the same order, as getRootProinstancesByStartuserid.
     */
    DynamicObjectCollection getNoCodeFlowRootProinstancesByStartuserid(String startUserId, String keyWord, String entityNumber, 
			 int start, int limit, String sort, List<Object> filterNumbers, String appId);

	/**
	 * Pairs with getToApplyProcessCount, and both read one EntityQueryParams object. The count
	 * returns a boxed Long, unlike the primitive long of getProcessInstanceCount and
	 * getRootProinstancesCountByStartuserid.
	 */
	DynamicObjectCollection getToApplyProcess(EntityQueryParams params);

	Long getToApplyProcessCount(EntityQueryParams params);

    /**
     * Takes a list of process instance ids and returns a list of ids.
     */
    List<Long> getProcessInstanceIdsWithSubProcTag(List<Long> ids);
}
