/*
 * Declares the contract for reading and maintaining historic workflow data. It offers query
 * builders for historic process, activity, task and variable records, direct lookups keyed by
 * process instance, activity, task or business key, copying finished process data into a wide
 * table and back, deletion of archived and event run data, and paged bill and process listings.
 * Each paged listing has count methods that take the same entity number, business key and key list
 * filters, without the paging and field arguments.
 */
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.clean.model.EntityCompactConfigParam;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

/**
 * 
 * 获取历史数据接口
 * 
 */
public interface HistoryService {

	/**
	 * The four create methods differ only in the entity type that the returned EntityQueryBuilder
	 * yields; none of them takes filter arguments.
	 */
	EntityQueryBuilder<HistoricProcessInstanceEntity> createHistoricProcessInstanceQuery();

	EntityQueryBuilder<HistoricActivityInstanceEntity> createHistoricActivityInstanceQuery();

	EntityQueryBuilder<HistoricTaskInstanceEntity> createHistoricTaskInstanceQuery();

	EntityQueryBuilder<HistoricVariableInstanceEntity> createHistoricVariableInstanceQuery();

	/**
	 * Returns a single entity, not a list, for the given process instance, task and link type.
	 */
	HistoricIdentityLinkEntity getHistoricIdentityLink(Long procId, Long taskId, String type);

	List<HistoricVariableInstanceEntity> getHistoricVariableInstanceEntityByTaskId(Long historicTaskInstanceId);

	HistoricProcessInstanceEntity getHistoricProcessInstance(Long procInstId);

	List<HistoricProcessInstanceEntity> getSameRootHistoricProcessInstance(Long procInstId);

	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long procInstId);

	List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(Long procInstId,
			String activityId);

	/**
	 * These two lookups return one activity by its activity instance id, scoped either by process
	 * instance id or by business key.
	 */
	HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(Long procInstId,
			Long activityInstanceId);

	HistoricActivityInstanceEntity getHistoricActivityByBusinessKeyAndActivityInstId(String businessKey,
			Long activityInstanceId);

	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeyAndEntityNubmer(String businessKey,
			String entityNumber);

	/**
	 * Takes a set of business keys, so one call can cover many bills, with entity number, activity
	 * type and status as further filters.
	 */
	List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
			String entityNumber, String activityType, String status);

	
	List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> procInstIds, String activityId,String status, String orderBy);
	
	HistoricActivityInstanceEntity getHistoricActivityByTaskId(Long taskId);

	/**
	 * Yields only the process instance id rather than an activity entity.
	 */
	Long getProcInstIdFromHistoricActivityByBusinessKey(String businessKey,String entityNumber);

	/**
	 * 数据归档后，单据再次运行要将数据拷贝到主表
	 * 
	 * @param procInstId 流程实例id
	 */
	void recoverProcDataFromWide(List<Long> procInstId);

	/**
	 * 将所有的流程数据制作成一个宽表保存
	 */
	@Deprecated
	void compactFinishedProcessDatas(List<Long> procInstId);
	/**
	 * Overload that adds an EntityCompactConfigParam; the single-list form above is marked
	 * deprecated.
	 */
	void compactFinishedProcessDatas(List<Long> procInstId,EntityCompactConfigParam param);
	/**
	 * 本地任务历史数据状态查询
	 */
	String getLatestTaskHandleState(Long taskId, String entityNumber);

	/**
	 * 删除归档后的流程数据
	 * 
	 */
	void deleteFinishedProcessDatas();
	
	/**
	 * 删除事件运行过程中的数据
	 */
	void deleteEventFinishedDatas();

	/**
	 * pageIndex and pageSize pick the page and fieldSetup picks the fields. This method puts
	 * fieldSetup before entityNumber while getViewBillsData puts it after, so argument order must
	 * be checked at call sites.
	 */
	DynamicObjectCollection getHistoricalProcessesData(int pageIndex, int pageSize, String fieldSetup,
			String entityNumber, List<Object> pkId, String businessKey, boolean isLuceneDB);

	DynamicObjectCollection getViewBillsData(int pageIndex, int pageSize, String entityNumber, String fieldSetup,
			List<Object> pkId, String businessKey);

	long getViewBillsCount(String entityNumber, String businessKey, List<Object> list);

	long getHistoricalProcessesDataCount(String entityNumber, String businessKey, List<Object> pkId);

	/**
	 * Same count as the three-argument form, plus the isLuceneDB flag that
	 * getHistoricalProcessesData also takes.
	 */
	long getHistoricalProcessesDataCount(String entityNumber, String businessKey, List<Object> pkId,
			boolean isLuceneDB);

	Map<String, Object> getHistoricVariableByExecution(Long sourceExecutionId, String[] variables);

	/**
	 * @param confirmType
	 *            false:已作废，true:已完成
	 */
	Map<String, List<Map<String, Object>>> getActInstInfo(String procInstId, List<String> activityIdsList,
			boolean confirmType);

	HistoricActivityInstanceEntity findActivity(Long historyProcessInstanceId, String oldHistoryActivityId);
    /**
     * Takes both ids as Strings, unlike most lookups here, which take Long ids.
     */
    List<ConditionParseLogEntity> findConditionParseListBy(String procInstId, String actId);// 获取分支网关条件解析结果
	HistoricActivityInstanceEntity findHisActInstanceBy(String businessKey, Long historyProcessInstanceId);
}
