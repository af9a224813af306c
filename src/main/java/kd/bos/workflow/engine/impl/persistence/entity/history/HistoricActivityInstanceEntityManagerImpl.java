/*
 * Stores and looks up the history records of activity instances in workflow process instances.
 * Before each insert, it works out the record's level, step and cycle from its execution, its
 * source instance and the highest step already stored for the process instance. Many finders pass
 * a cache matcher plus parameters to getList, so pending entities in the cache are matched along
 * with database rows. Several finders turn to the compact history managers when the main table
 * yields nothing, and two merge both sources and then sort the merged list in memory with the
 * caller's order string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.PerformanceSettings;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstByExecutionIdAndActivityIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstanceByJoinFlagMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstanceByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstancesByActivityIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstancesBySourceIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricActivityInstancesByTargetIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.UnfinishedHistoricActivityInstanceMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFCycleNumbersExceedException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Each finder picks one of three paths: a plain query, getList with a cache matcher, or a query
 * followed by the compact-history lookup when the main table has no match.
 */
public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity>
		implements HistoricActivityInstanceEntityManager {
	
	/**
	 * This string is both the query filter key and the key in the cache parameter maps, so the two
	 * uses must stay equal.
	 */
	private static final String PROCESSINSTANCEID = "processInstanceId";
	
	/**
	 * Ascending level, then ascending step; the same string is handed to the compact manager so
	 * both sources order alike.
	 */
	private static final String LEVELSTEPORDER = "level,step";
	
	/**
	 * The cap on cycle segments applies when the configured maximum is zero or negative.
	 */
	private static final int CYCLENUMBERSMAXIMUM = 30;
	
	protected PerformanceSettings performanceSettings;
	
    /**
     * Each matcher is paired with the parameter map or single value that its finder passes to
     * getList, and it picks cached entities for that query.
     */
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> unfinishedHistoricActivityInstanceMatcher = new UnfinishedHistoricActivityInstanceMatcher();

    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByProcessInstanceIdAndSourceIdMatcher  = new HistoricActivityInstancesBySourceIdMatcher();
    
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByProcessInstanceIdAndTargetIdMatcher  = new HistoricActivityInstancesByTargetIdMatcher();
	
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByProcessInstanceIdAndActivityIdMatcher  = new HistoricActivityInstancesByActivityIdMatcher();
    
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByTaskIdMatcher  = new HistoricActivityInstanceByTaskIdMatcher();
    
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByExecutionIdAndActivityIdMatcher  = new HistoricActivityInstByExecutionIdAndActivityIdMatcher();
   
    protected CachedEntityMatcher<HistoricActivityInstanceEntity> actiInstsByJoinFlagMatcher  = new HistoricActivityInstanceByJoinFlagMatcher();
	
	public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByProcessInstanceId(
			Long processInstanceId) {
		// The database filter requires a null end time, but the cache parameters carry only the
		// process instance id.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
		.addFilter(PROCESSINSTANCEID, processInstanceId)		
		.addFilter("endTime", "is null", null);	
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(PROCESSINSTANCEID, processInstanceId);
		return getList(eb, unfinishedHistoricActivityInstanceMatcher, parameters, true);
	}

	@Override
	public void deleteHistoricActivityInstancesByProcessInstanceId(Long historicProcessInstanceId) {
		// Entities are deleted one at a time, in the level and step order that
		// findByProcessInstanceId returns.
		List<HistoricActivityInstanceEntity> list = findByProcessInstanceId(historicProcessInstanceId);
		
		for(HistoricActivityInstanceEntity entity:list){
			delete(entity);
		}
	}

	@Override
	public void insert(HistoricActivityInstanceEntity entity, boolean fireCreateEvent) {		
		// Level, step and cycle must be set before the base insert so that they are written with
		// the row.
		calcActivityInstanceLevelAndStep(entity);
		super.insert(entity, fireCreateEvent);
	}

	
	/**
	 * Sets the level from the execution's event-scope status, sets the step to one above the
	 * highest step so far, and for audit flows builds the cycle as an underscore-separated path.
	 */
	private void calcActivityInstanceLevelAndStep(HistoricActivityInstanceEntity entity){
		ExecutionEntity execution = getExecutionEntityManager().findById(entity.getExecutionId());
		// When the execution itself is not an event scope, its parent is dereferenced, so such an
		// execution must have a parent.
		if(execution != null && (execution.isEventScope() || execution.getParent().isEventScope())){
			// The source element id is used as the id of the preceding activity instance.
			HistoricActivityInstanceEntity pre = this.findById(entity.getSourceElementId());
			if(pre == null){
				int level = 0;
				// With no preceding instance, the loop takes the highest level stored for the
				// first other event-scope sibling that has any history rows.
				List<? extends ExecutionEntity> children = execution.getParent().getExecutions();
				if(children != null && children.size() > 0){
					Iterator<? extends ExecutionEntity> iter = children.iterator();
					while(iter.hasNext()){
						ExecutionEntity tmp = iter.next();
						if(tmp.isEventScope() && !tmp.getId().equals(execution.getId())){
							// The query is ordered by level descending, so the first row holds
							// that sibling's highest level.
							EntityQueryBuilder queryBuilder = this.createEntityQueryBuilder(new QFilter[]{
									new QFilter("executionId", "=", tmp.getId())
							});
							queryBuilder.orderBy("level desc");
							List<HistoricActivityInstanceEntity> instanceEntity = this.findByQueryBuilder(queryBuilder);
							if(instanceEntity != null && instanceEntity.size() > 0){
								level = instanceEntity.get(0).getLevel();
								break;
							}
						}
					}
				}
				// A level of 0 means no sibling history was found, so a new event-scope branch
				// starts at 100; a sibling with rows at levels 100 and 101 gives this entity level
				// 102.
				if(level == 0)
					entity.setLevel(100);
				else
					entity.setLevel(level + 1);
			}
			else{
				entity.setLevel(pre.getLevel());
			}
		}
		else{
			// Ordinary executions, and a missing execution, always get level 1.
			entity.setLevel(1);
		}
		// An instance with no source is the first one reached, so both step and cycle begin at 1.
		if(WfUtils.isEmpty(entity.getSourceElementId())){
			entity.setStep(1);
			entity.setCycle("1");
		}
		else{
			// A source id is set here, so its instance must exist; pre is dereferenced without a
			// null check.
			HistoricActivityInstanceEntity pre = this.findById(entity.getSourceElementId());
			FlowElement elem = ProcessDefinitionUtil.getFlowElement(pre.getProcessDefinitionId(), pre.getProcessInstanceId(), pre.getActivityId());
			// When the source node is a join, pre becomes the newest instance of that join
			// activity (highest step), so step and cycle continue from the latest arrival at the
			// join.
			if(elem instanceof FlowNode && ((FlowNode)elem).getJoin() != null && ((FlowNode)elem).getJoin()){
				EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
						.addFilter(PROCESSINSTANCEID, pre.getProcessInstanceId())		
						.addFilter("activityId", pre.getActivityId())
						.orderBy("step desc");
				List<HistoricActivityInstanceEntity> list = this.findByQueryBuilder(eb, false);
				if(list != null && !list.isEmpty()){
					pre = list.get(0);
				}
			}
			// The new step is one above the larger of the stored maximum and pre's step; with a
			// stored maximum of 8 and pre at step 5, the step is 9.
			int maxStep = this.findMaxStep(entity.getProcessInstanceId(), pre);
			entity.setStep(maxStep + 1);
			
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(pre.getProcessDefinitionId(), pre.getProcessInstanceId());
			// Without a process model, the method returns here with the step already set and the
			// cycle left untouched.
			if(process == null)
				return;
			if(ModelType.AuditFlow.name().equals(process.getProcessType())){
				// the cycle is an "_"-separated path of steps, one segment per loop level
				HistoricActivityInstanceEntity preSame = this.findLatestCycleOfPreSameHistoricActivityInstance(entity);
				// A fresh path is built when no earlier finished run of this activity exists, or
				// when pre sits deeper (more segments) than that run.
				boolean newCalc = (preSame == null || pre.getCycle().split("_").length > preSame.getCycle().split("_").length);
				if(newCalc){
					// The loop fills each level between preSame's depth and pre's depth with a 0
					// segment; for example, pre "1_5" with no preSame and step 7 yields "0_7".
					String[] o = pre.getCycle().split("_");
					// With preSame "2" and pre "1_5", index is 1, so no zero is added, and step 7
					// gives "2_7".
					int index = (preSame == null ? 0 : preSame.getCycle().split("_").length);
					StringBuilder sb = new StringBuilder((preSame == null ? "" : preSame.getCycle()));
					for(int i = index; i < o.length - 1; ++i){
						if(sb.toString().length() > 0 && !sb.toString().endsWith("_")){
							sb.append('_');
						}
						sb.append('0').append('_');
					}
					// The separator is added only if the builder is non-empty and doesn't already
					// end with one, so "" never gains a leading underscore.
					if(sb.toString().length() > 0 && !sb.toString().endsWith("_")){
						sb.append('_');
					}
					sb.append(entity.getStep());
					entity.setCycle(sb.toString());
				}
				else if(preSame != null && preSame.getCycle().split("_").length == pre.getCycle().split("_").length){
					if(preSame.getEndTime() != null){
						entity.setCycle(preSame.getCycle() + "_" + entity.getStep());
					}
				}
				else if(preSame != null){
					entity.setCycle(preSame.getCycle() + "_" + entity.getStep());
				}
				
				// The segment count minus one is the number of repeated cycles; with a maximum of
				// 30, a 31-segment cycle is allowed and a 32-segment one throws.
				int configValue = WfConfigurationUtil.getMaximumOfCyclesNumber();
				int maximumCyclesNumber = (configValue > 0) ? configValue : CYCLENUMBERSMAXIMUM;
				// The check runs only when the execution was found, because the exception reports
				// the execution's process instance and activity.
				if(entity.getCycle().split("_").length > maximumCyclesNumber + 1 && execution != null){
					throw new WFCycleNumbersExceedException(WFErrorCode.createCycleNumbersExceedError(),
							execution.getProcessInstanceId(), entity.getCycle().split("_").length - 1, execution.getActivityId());
				}
			}
			else{
				// Outside audit flows, the cycle is just the step number as text.
				entity.setCycle(String.valueOf(entity.getStep()));
			}
		}
	}

	/**
	 * Reads the highest stored step for the process instance with a direct SQL query on the table
	 * that getTableName names, then raises it to at least pre's step.
	 */
	private int findMaxStep(Long processInstanceId, HistoricActivityInstanceEntity pre) {
		int step = 0;
			StringBuilder sb = new StringBuilder();
			// This literal table name must stay in step with getTableName.
			sb.append("select max(fstep) as step from t_wf_hiactinst  ");
			sb.append("where FPROCINSTID= ? ");

			step = DB.query(DBRoute.workflow, sb.toString(), new Object[] { processInstanceId }, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet rs) throws SQLException {
					// MAX over no rows still returns a single NULL row, and ResultSet.getInt maps
					// SQL NULL to 0, so an empty instance gives step 0.
					if (rs.next()) {
						return rs.getInt("step");
					}
					return 0;
				}
			});
		return Math.max(step, pre.getStep());
	}
	
	/**
	 * Returns the finished instance of the same activity, reached from a different source, whose
	 * cycle string is longest, or null when there is none.
	 */
	private HistoricActivityInstanceEntity findLatestCycleOfPreSameHistoricActivityInstance(
			HistoricActivityInstanceEntity entity) {
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, entity.getProcessInstanceId())		
				.addFilter("activityId", entity.getActivityId())
				.orderBy("level ,step desc");
		// The list is changed in place below, so the builder must return a mutable list.
		List<HistoricActivityInstanceEntity> list = this.findByQueryBuilder(eb, false);
		if(list == null || list.size() == 0)
			return null;
		
		Iterator<HistoricActivityInstanceEntity> iter = list.iterator();
		while(iter.hasNext()){
			HistoricActivityInstanceEntity tmp = iter.next();
			// Rows from the same source as the new entity, and rows still open, are dropped; only
			// finished runs reached another way count as earlier passes.
			if((tmp.getSourceElementId() != null && tmp.getSourceElementId().equals(entity.getSourceElementId()))
					|| tmp.getEndTime() == null){
				iter.remove();
			}
		}
		// Sorting is by the cycle's character length, not its segment count; Collections.sort is
		// stable, so ties keep the query's order of lowest level, then highest step.
		Collections.sort(list, new Comparator<HistoricActivityInstanceEntity>() {			
			@Override
			public int compare(HistoricActivityInstanceEntity o1, HistoricActivityInstanceEntity o2) {				
				return o2.getCycle().length() - o1.getCycle().length();
			}
		});
		if(list != null && !list.isEmpty())
			return list.get(0);
		
		return null;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByProcessInstanceId(final Long processInstanceId) {
		// Rows come in ascending level and step order; an empty result triggers the lookup in the
		// compact manager with the same order.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, processInstanceId)
				.orderBy(LEVELSTEPORDER);
		List<HistoricActivityInstanceEntity>  list = this.findByQueryBuilder(eb);
		if (WfUtils.isEmptyForCollection(list)) {
			return getHistoricProcCompactEntityManager().getEntitysFromWide(processInstanceId, LEVELSTEPORDER);
		}
		return list;
	}
	
	@Override
	public HistoricActivityInstanceEntity create(DynamicObject dynamicObject) {
		return new HistoricActivityInstanceEntityImpl(dynamicObject);
	}

	@Override
	public String getEntityName() {
		// The entity name is the one every query builder in this class is created for.
		return "wf_hiactinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_hiactinst";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hiactinst_l";
	}

	@Override
	public String getSelectFields() {
		// The default column list passed to the hand-built query builders in findByTargetId,
		// findByActivityId, findActivityByTaskId, findBySourceId and findByProInstIdAndJoinFlag.
		return "id,processDefinitionId,processInstanceId,executionId,activityId,taskId,"
				+ "calledProcessInstanceId,activityName,activityType,assigneeId,assignee,"
				+ "endTime,durationInMillis,realDurationInMillis,deleteReason,sourceElementId,targetElementId,"
				+ "parentTaskId,executionType,skipReason,createDate,modifyDate,step,level,cycle,joinFlag,forkPath,"
				+ "biztraceno,businessKey,entitynumber,billno";
	}

	@Override
	public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
		return HistoricActivityInstanceEntityImpl.class;
	}

	@Override
	public HistoricActivityInstanceEntity create() {
		return new HistoricActivityInstanceEntityImpl();
	}

	@Override
	public List<HistoricActivityInstanceEntity> findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(
			Long executionId, String activityId) {		
		// Filters only on execution id and activity id, with no end-time condition and no cache
		// matcher, so finished rows are returned too.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter("executionId", executionId)
				.addFilter("activityId", activityId);				
		return this.findByQueryBuilder(eb);
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId) {
		QFilter q1 = new QFilter(PROCESSINSTANCEID, "=", processInstanceId);
		QFilter q2 = new QFilter(HistoryConstants.TARGETELEMENTID, "=", targetId);
		
		QFilter[] qFilters = new QFilter[] { q1, q2 };
		
		EntityQueryBuilder<HistoricActivityInstanceEntity> qb = new EntityQueryBuilder<HistoricActivityInstanceEntity>(
        		this.getEntityName(),
        		qFilters,
        		this.getSelectFields(),
        		this.getManagedEntityClass());
		// Both the filter and the matcher use the target element id key, so cached and stored rows
		// are selected by the same pair.
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put(PROCESSINSTANCEID, processInstanceId);
		parameters.put(HistoryConstants.TARGETELEMENTID, targetId);
		return getList(qb, actiInstsByProcessInstanceIdAndTargetIdMatcher, parameters, true);
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId) {
		List<HistoricActivityInstanceEntity> result = null;
		QFilter q1 = new QFilter(PROCESSINSTANCEID, "=", processInstanceId);
		QFilter q2 = new QFilter("activityId", "=", activityId);

		QFilter[] qFilters = new QFilter[] { q1, q2 };
		// Newest step first, so index 0 is the latest pass through the activity; the compact
		// lookup uses the same order.
		String orderBys = "step desc";
		
		EntityQueryBuilder<HistoricActivityInstanceEntity> qb = new EntityQueryBuilder<HistoricActivityInstanceEntity>(
				this.getEntityName(), 
				qFilters,
				orderBys, 
				this.getSelectFields(),
				this.getManagedEntityClass());

		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put(PROCESSINSTANCEID, processInstanceId);
		parameters.put("activityId", activityId);
		result = getList(qb, actiInstsByProcessInstanceIdAndActivityIdMatcher, parameters, true);
		if(WfUtils.isEmptyForCollection(result)){
			return getHistoricProcCompactEntityManager().getEntitysFromWideByActivityId(processInstanceId, activityId, orderBys);
		}
		return result;
	}
	
	@Override
	public List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId, String selectFields, String orderBy) {
		// Uses the caller's columns and order and skips the cache, turning to the compact lookup
		// only when nothing is found.
		QFilter[] filters = new QFilter[] {new QFilter(PROCESSINSTANCEID, "=", processInstanceId), new QFilter("activityId", "=", activityId)};
		List<HistoricActivityInstanceEntity> result = this.findByQueryFilters(filters, selectFields, orderBy);
		if(WfUtils.isEmptyForCollection(result)){
			return getHistoricProcCompactEntityManager().getEntitysFromWideByActivityId(processInstanceId, activityId, orderBy);
		}
		return result;
	}

	@Override
	public HistoricActivityInstanceEntity findActivityByTaskId(Long taskId) {
		HistoricActivityInstanceEntity result = null;
		QFilter q = new QFilter("taskId", "=", taskId);
		QFilter[] qFilters = new QFilter[] {q};
		EntityQueryBuilder<HistoricActivityInstanceEntity> qb = new EntityQueryBuilder<HistoricActivityInstanceEntity>(
				this.getEntityName(),
				qFilters,
				this.getSelectFields(),
				this.getManagedEntityClass());
		// The task id alone is passed to the matcher as its parameter, not a map; when several
		// rows match, the first one wins.
		List list = getList(qb, actiInstsByTaskIdMatcher, taskId, true);
		if(list != null && list.size() > 0){
			result = (HistoricActivityInstanceEntity)list.get(0);
			return result;
		}
		return getHistoricProcCompactEntityManager().getEntitysFromWideByTaskId(taskId);
	}
	
	@Override
	public HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId) {
		// Scans every instance of the process in level and step order and returns the first whose
		// parent task id equals the given one, or null when the argument is null or nothing
		// matches.
		List<HistoricActivityInstanceEntity> hisActivitys = this.findByProcessInstanceId(processInstanceId);
		for(int i = 0;i < hisActivitys.size();i++){
			if (parentTaskId != null && hisActivitys.get(i) != null && parentTaskId.equals(hisActivitys.get(i).getParentTaskId())) {
				return hisActivitys.get(i);
			}
		}
		return null;
	}

	@Override
	public HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution) {
		Long executionId = execution.getId();
		// Without a current flow element there is no activity id to filter on, so null is
		// returned.
		WorkflowElement<BaseElement> element = execution.getCurrentFlowElement();
		if(element == null)
			return null;
		
		String activityId = element.getId();
		
		// For this task type an unsaved entity is built rather than read: its id is the parent
		// task id when one is set, otherwise the task's own id.
		if(element instanceof YunzhijiaTask){
			HistoricActivityInstanceEntity entity = this.create();
			AgentTask task = execution.getCurrentTask();
			if(task instanceof TaskEntity){
				TaskEntity taskEntity = (TaskEntity)task;
				if(WfUtils.isEmpty(taskEntity.getParentTaskId())){
					entity.setId(taskEntity.getId());
				}
				else{
					entity.setId(taskEntity.getParentTaskId());
				}
			}
			if(execution instanceof ExecutionEntity){
				entity.setSourceElementId(((ExecutionEntity)execution).getCurrentActInstId());
			}
			entity.setActivityId(activityId);
			return entity;
		}
		String filterKey = "executionId";
		Long filterValue = executionId;
		// A call activity is looked up across the whole process instance instead of by the current
		// execution id.
		if(element instanceof CallActivity){
			filterKey = PROCESSINSTANCEID;
			filterValue = execution.getProcessInstanceId();
		}
		QFilter[] filters = new QFilter[] {new QFilter(filterKey, "=", filterValue), new QFilter("activityId", "=", activityId)};
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(filterKey, filterValue);
		param.put("activityId", activityId);
		String orderBy = String.format("%s desc", "step");
		EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = this.createEntityQueryBuilder(filters, orderBy);
		// Ordered by step descending, so the first entity is the latest run on that execution or
		// process instance.
		List<HistoricActivityInstanceEntity> entities = getList(queryBuilder, actiInstsByExecutionIdAndActivityIdMatcher, param, true);
		if(entities != null && !entities.isEmpty())
			return entities.get(0);
		
		return null;
	}
	
	@Override
	public Long findActivityIdByTask(Long taskId) {
		// When the task has no activity instance, the first wf_task row whose parent task is this
		// one is used instead, and 0 is returned when there is no such child.
		HistoricActivityInstanceEntity entity = this.findActivityByTaskId(taskId);
		if(entity == null){
			QFilter q = new QFilter("parenttaskid", "=", taskId);
			DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "id", new QFilter[] {q});
			if(tasks != null && tasks.length > 0){
				long childTaskId = tasks[0].getLong("id");
				HistoricActivityInstanceEntity childEntity = findActivityByTaskId(childTaskId);
				return childEntity.getId();
			}
			return 0L;
		}
		return entity.getId();
	}

	@Override
	public List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId) {
		QFilter q1 = new QFilter(PROCESSINSTANCEID, "=", processInstanceId);
		// A null source id becomes 0 in the database filter, but the cache parameters keep the raw
		// value.
		QFilter q2 = new QFilter(HistoryConstants.SOURCEELEMENTID, "=", sourceId != null ? sourceId : 0L);
		
		QFilter[] qFilters = new QFilter[] { q1, q2 };
		
		EntityQueryBuilder<HistoricActivityInstanceEntity> qb = new EntityQueryBuilder<HistoricActivityInstanceEntity>(
				this.getEntityName(), 
				qFilters,
				this.getSelectFields(), 
				this.getManagedEntityClass());
		
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put(PROCESSINSTANCEID, processInstanceId);
		parameters.put(HistoryConstants.SOURCEELEMENTID, sourceId);
		return getList(qb, actiInstsByProcessInstanceIdAndSourceIdMatcher, parameters, true);
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long proInstId, String joinFlag, Long executionId) {
		QFilter q1 = new QFilter(PROCESSINSTANCEID, "=", proInstId);
		QFilter q2 = new QFilter("joinFlag", "=", joinFlag);

		QFilter[] qFilters = new QFilter[] { q1, q2 };

		EntityQueryBuilder<HistoricActivityInstanceEntity> qb = new EntityQueryBuilder<HistoricActivityInstanceEntity>(
				this.getEntityName(), 
				qFilters,
				this.getSelectFields(), 
				this.getManagedEntityClass());

		// merge cached entries with database rows, skipping ids already taken from the cache
		List<HistoricActivityInstanceEntity> formCache = getList(qb, actiInstsByJoinFlagMatcher, joinFlag, true);
		List<HistoricActivityInstanceEntity> formDB = this.findByQueryBuilder(qb);
		// The set holds the cached ids, so a database row already found in the cache isn't added
		// twice; cached entities come first in the result.
		Set<Long> formCacheIds = new HashSet<Long>(formCache.size());
		for (HistoricActivityInstanceEntity u : formCache) {
			formCacheIds.add(u.getId());
		}
		for (HistoricActivityInstanceEntity u : formDB) {
			if (!formCacheIds.contains(u.getId())) {
				formCache.add(u);
			}
		}
		return formCache;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByBusinessKeyAndEntityNumber(String businessKey,
			String entityNumber) {
		// Ordered by level and step, with no cache matcher and no compact lookup.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb = this.createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("entitynumber", entityNumber)
				.addFilter("endTime", null)
				.orderBy(LEVELSTEPORDER);
		List<HistoricActivityInstanceEntity> list = this.findByQueryBuilder(eb);
		
		return list;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(Long processInstanceId, String activityId, String businessKey) {
		// The three filters are combined, and results come in ascending level and step order with
		// no fallback.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, processInstanceId)		
				.addFilter("activityId", activityId)
				.addFilter("businessKey", businessKey)
				.orderBy(LEVELSTEPORDER);
		List<HistoricActivityInstanceEntity> list = this.findByQueryBuilder(eb);
		
		return list;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findUnTargetBillTaskActInstance(Long processInstanceId,
			Set<String> acts, List<String> bks) {
		// Rows must match one of the given activities and business keys and have a target element
		// id of 0.
		QFilter[] qFilters = new QFilter[] {
				new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
				new QFilter("activityId", "in", acts),
				new QFilter("businessKey", "in", bks),
				new QFilter(HistoryConstants.TARGETELEMENTID, "=", 0L)};
		
		return findByQueryFilters(qFilters);
	}
	
	@Override
	public HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstanceId,
			String activityId) {
		// Ordered by end time descending and limited to one row, so the most recently finished
		// instance is returned.
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb = this.createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, processInstanceId)		
				.addFilter("activityId", activityId)
				.orderBy("endtime desc")
				.setLimit(1);
		List<HistoricActivityInstanceEntity> historicActs = this.findByQueryBuilder(eb);
		if (historicActs != null && historicActs.size() > 0) {
			return historicActs.get(0);
		}
		return null;
	}

	@Override
	public HistoricActivityInstanceEntity findByActivityInstId(Long processInstanceId, Long activityInstId) {
		// The lookup by id comes first; the compact lookup uses the process instance id only when
		// the id misses.
		HistoricActivityInstanceEntity result = this.findById(activityInstId);
		if(result == null){
			return getHistoricProcCompactEntityManager().getEntitysFromWideActivityInstId(processInstanceId, activityInstId);
		}
		return result;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByActivityType(Set<Long> processInstanceIds, String activityType, String fields, String orderBy) {
		List<HistoricActivityInstanceEntity> result = null;
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, "in", processInstanceIds)
				.addFilter("activityType", "=", activityType);
		Set<String> queryFeilds = null;
		// Custom columns are widened with the order-by columns so the in-memory sort below can
		// read those values; for example, fields "id,activityId" with "step desc" also select
		// step.
		if(WfUtils.isNotEmpty(fields)){
			queryFeilds = getSelectField(fields, orderBy);
			StringJoiner queryFeildStr = new StringJoiner(",");
			for(String  queryFeild : queryFeilds){
				queryFeildStr.add(queryFeild);
			}
			eb.setSelectFields(queryFeildStr.toString());
		}
		if(WfUtils.isNotEmpty(orderBy)){
			eb.orderBy(orderBy);
		}
		result = this.findByQueryBuilder(eb);
		// Both sources are ordered apart, so the merged list is sorted again with the same order
		// string.
		result.addAll(getHistoricProcCompactEntityManager().getEntitysFromWideByProcInstIdsAndActType(processInstanceIds, activityType, queryFeilds));
		if(WfUtils.isNotEmpty(orderBy)){
			this.sortHiActInsts(result, orderBy);
		}
		return result;
	}

	@Override
	public List<HistoricActivityInstanceEntity> findByBusinessKeysAndActType(Set<String> businessKeys, String actType, String fields, String orderBy) {
		List<HistoricActivityInstanceEntity> result = null;
		// An empty key set returns null, not an empty list.
		if(WfUtils.isEmptyForCollection(businessKeys)){
			return result;
		}
		EntityQueryBuilder<HistoricActivityInstanceEntity> eb= this.createQueryBuilder()
				.addFilter("businessKey", "in", businessKeys)
				.addFilter("activityType", "=", actType);
		Set<String> queryFeilds = null;
		if(WfUtils.isNotEmpty(fields)){
			queryFeilds = getSelectField(fields, orderBy);
			StringJoiner queryFeildStr = new StringJoiner(",");
			for(String  queryFeild : queryFeilds){
				queryFeildStr.add(queryFeild);
			}
			eb.setSelectFields(queryFeildStr.toString());
		}
		if(WfUtils.isNotEmpty(orderBy)){
			eb.orderBy(orderBy);
		}
		result = this.findByQueryBuilder(eb);
		// The compact rows get the same narrowed column set, or null when no fields were given.
		result.addAll(getHistoricProcCompactEntityManager().getEntitysFromWideByBusinessKeysAndActType(businessKeys, actType, queryFeilds));
		if(WfUtils.isNotEmpty(orderBy)){
			this.sortHiActInsts(result, orderBy);
		}
		return result;
	}
	
	@Override
	public Long getProcInstIdFromHistoricActivityByBusinessKey(String entityNumber, String businessKey){
		if(WfUtils.isEmpty(businessKey)){
			return null;
		}
		// When the entity number is empty, the second filter slot stays null.
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("businessKey", "=", businessKey);
		if (WfUtils.isNotEmpty(entityNumber)) {
			qFilters[1] = new QFilter("entitynumber", "=", entityNumber);
		}
		// Only the process instance id is loaded, and the descending order makes the highest
		// matching process instance id win before the compact relation lookup is tried.
		HistoricActivityInstanceEntity entity = findOneByCondition(qFilters, PROCESSINSTANCEID, String.format("%s desc", PROCESSINSTANCEID));
		if(entity != null){
			return entity.getProcessInstanceId();
		}
		return getHistoricCompactRelaEntityManager().getProcInstIdByBusinessKey(entityNumber, businessKey);
	}

	@Override
	public HistoricActivityInstanceEntity findByBusinessKeyAndActivityInstId(String businessKey, Long activityInstId) {
		// A hit by id is returned at once; the business key is used only for the compact lookup.
		HistoricActivityInstanceEntity entity = findById(activityInstId);
		if(entity != null){
			return entity;
		}
		return getHistoricProcCompactEntityManager().getActFromWideByBusinessKeyAndId(businessKey, activityInstId);
	}
	
	private void sortHiActInsts(List<HistoricActivityInstanceEntity> hiActInsts, String orderByStr) {
		if(WfUtils.isEmpty(orderByStr) || WfUtils.isEmptyForCollection(hiActInsts)){
			return;
		}
		// The order string is lowercased, so only lowercase field names such as createdate match
		// the comparator's cases.
		orderByStr = orderByStr.trim().toLowerCase(Locale.ENGLISH);
		if(WfUtils.isEmpty(orderByStr)){
			return;
		}
		String[] orderBys = orderByStr.split(",");
		hiActInsts.sort((act1, act2) -> this.getOrderResult(act1, act2, orderBys));
	}
	
	/**
	 * Compares the order keys in turn and returns the first non-zero result, negated for desc;
	 * with "level, step desc", equal levels and steps 5 and 7 give -2, turned into 2, so the
	 * step-7 entry comes first.
	 */
	private int getOrderResult(HistoricActivityInstanceEntity act1, HistoricActivityInstanceEntity act2, String[] orderBys){
		int result = 0;
		for(String orderBy : orderBys){
			orderBy = orderBy.trim();
			String field = "";
			boolean reverseOrder = false;
			if(orderBy.endsWith("desc")){
				reverseOrder = true;
				field = orderBy.substring(0, orderBy.indexOf("desc")).trim();
			} else if(orderBy.endsWith("asc")){
				field = orderBy.substring(0, orderBy.indexOf("asc")).trim();
			} else {
				field = orderBy;
			}

			// Only id, level, step and createdate are compared; any other key yields 0 and falls
			// through to the next key.
			switch(field){
				case "id": result = (act1.getId().longValue() < act2.getId().longValue()) ? -1 : 1;
					break;
				case "level": result = act1.getLevel() - act2.getLevel();
					break;
				case "step": result = act1.getStep() - act2.getStep();
					break;
				case "createdate": result = act1.getCreateDate().equals(act2.getCreateDate()) ?
						0 : (act1.getCreateDate().after(act2.getCreateDate()) ? 1 : -1);
					break;
				default:
					break;
			}
			
			if(result == 0){
				continue;
			}
			
			if(reverseOrder){
				result = -result;
			}
			break;
		}
		return result;
	}
	
	/**
	 * Returns the union of the given fields and the order-by column names with asc or desc
	 * removed; order-by names are lowercased while the given fields are kept as written.
	 */
	private Set<String> getSelectField(String fields, String orderBy) {
		// A set drops exact duplicates, and its iteration order sets the column order of the built
		// select string.
		Set<String> result = new HashSet<String>(16);
		result.addAll(Arrays.asList(fields.split(",")));
		if (WfUtils.isEmpty(orderBy)) {
			return result;
		}
		orderBy = orderBy.trim().toLowerCase(Locale.ENGLISH);
		String[] orderByFeilds = orderBy.split(",");
		for (String orderByFeild : orderByFeilds) {
			String feild = orderByFeild.trim();
			if (feild.endsWith("desc")) {
				result.add(feild.substring(0, feild.indexOf("desc")).trim());
			} else if (feild.endsWith("asc")) {
				result.add(feild.substring(0, feild.indexOf("asc")).trim());
			} else {
				result.add(feild);
			}
		}
		return result;
	}

}
