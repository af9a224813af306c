/*
 * Declares the operation-log lookups and writes that sit beside the generic EntityManager methods
 * for OperationLogEntity. They compute an int step for a process instance, run paged list queries,
 * and find records by instance, business key, task or type. They also add related persons to a
 * task at a given step.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface OperationLogEntityManager extends EntityManager<OperationLogEntity> {

	int calculateLogStep(Long procInstId);

	DynamicObjectCollection getOperationLogList(int startIndex, int pageSize, String selectAdditionalColumn, List<Object> param, String sort);

	/**
	 * Unlike getOperationLogList, this method takes typed QFilter objects instead of a raw
	 * parameter list, and a step instead of a start index.
	 */
	DynamicObjectCollection getHiOperationLogList(int step, int coordinatePageSize, String selectAdditionalColumn, List<QFilter> filters);
	
	List<OperationLogEntity> findCirculationOperationLog(Long processInstanceId, String activityId);

	List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, String type, Long procdefId, String taskId);

	List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId, String type, String nodeId);
	
	List<OperationLogEntity> findOperationLogByType(Long procInstId, String type, String nodeId, String filterType);
	
	List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String type, String nodeId);

	List<OperationLogEntity> findOperationLogByTaskId(Long taskId, Long procInstId, String type, String nodeId);

	void addProcessRelationPerson(Long taskId, List<Long> assignees,int step);
}
