/*
 * Reads and deletes historic task records. Entity lookups build QFilter arrays or an
 * EntityQueryBuilder and go through inherited finders. Handled-task lists and counts are delegated
 * to a shared HistoricTaskInstanceCollector, and the DataSets it returns are turned into plain
 * collections or summed counts. Transfer and delegate lists are raw SQL, assembled as select list,
 * shared FROM/WHERE clause, caller filter and ORDER BY, with positional parameters built in the
 * same order as the placeholders. The ORM-based transfer and delegate queries join a fixed QFilter
 * with the caller's filters. Every DataSet opened here is closed by try-with-resources.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector.HistoricTaskInstanceCollector;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 历史任务管理类（实体 wf_hitaskinst）。已办列表经 {@link HistoricTaskInstanceCollector} 汇总各存储的历史任务；
 * 已办的转交、委托列表按参与人、处理日志与历史任务表查询。
 */
public class HistoricTaskInstanceEntityManagerImpl extends AbstractEntityManager<HistoricTaskInstanceEntity>
		implements HistoricTaskInstanceEntityManager {

	private static final String PROCESSINSTANCEID = "processInstanceId";
	private static final String TASKDEFINITIONKEY = "taskDefinitionKey";
	private static final String PARENTTASKID = "parentTaskId";
	private static final String CREATEDATE = "createDate";
	/**
	 * Concatenated as a quoted literal into the transfer and delegate WHERE clauses to drop tasks
	 * whose end type is mobile.
	 */
	private static final String MOBILE = "mobile";

	/**
	 * One collector per manager. Every handled-task list and count query goes through it, and the
	 * DataSets it returns are closed in this class.
	 */
	private HistoricTaskInstanceCollector historicTaskInstanceCollector = new HistoricTaskInstanceCollector();

	public HistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
		return HistoricTaskInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hitaskinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_hitaskinst";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hitaskinst_l";
	}

	@Override
	public String getSelectFields() {
		return "id,name,description,subject,assignee,assigneeId,owner,ownerId,executionId,processInstanceId,processDefinitionId,"
				+ "taskDefinitionKey,formKey,mobileFormKey,priority,dueDate,category,parentTaskId,claimTime,starterId,senderId,"
				+ "senderName,startName,entityName,entityNumber,businessKey,billNo,billType,executionType,handleState,endType,"
				+ "endTime,durationInMillis,realdurationinmillis,deleteReason,display,participantName,source,sourcename,"
				+ "validateoperation,groupnumber,batchOp,orgunitid,orgviewid,biztraceno,presentassignee,processtype,control,"
				+ "processingPage,processingMobilePage,delegationState,yzjGroupId,startnameformat,sendernameformat,resourceid,"
				+ "url,mobileurl,captionpc,captionmob,createDate,modifyDate";
	}

	@Override
	public HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution) {
		// Builds a new historic entity from the runtime task and its execution.
		return new HistoricTaskInstanceEntityImpl(task, execution);
	}

	/**
	 * 删除流程实例的历史任务及其历史参与人
	 */
	@Override
	public void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId) {
		// Does nothing when history is disabled or the id is empty per WfUtils.isEmpty, so callers
		// need not check either.
		if (!getHistoryManager().isHistoryEnabled() || WfUtils.isEmpty(processInstanceId)) {
			return;
		}
		// Loads every task of the instance first. For each one it deletes the historic identity
		// links before the task itself, so n tasks cause n link deletions plus n task deletions.
		List<HistoricTaskInstanceEntity> tasks = findByQueryFilters(
				new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId) });
		for (HistoricTaskInstanceEntity task : tasks) {
			getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByTaskId(task.getId());
			delete(task, false);
		}
	}

	/**
	 * 节点在流程实例中最近的一个历史任务
	 */
	@Override
	public HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefinitionKey, Long processInstanceId) {
		// Ordering by createDate desc and taking a single row picks the newest matching task.
		return findOneByCondition(new QFilter[] { new QFilter(TASKDEFINITIONKEY, "=", taskDefinitionKey),
				new QFilter(PROCESSINSTANCEID, "=", processInstanceId) }, getSelectFields(), "createDate desc");
	}

	@Override
	public List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefinitionKey, Long processInstanceId,
			String validateOperation) {
		// Capacity 3 covers the two fixed filters plus the optional validateoperation filter.
		List<QFilter> filters = new ArrayList<QFilter>(3);
		filters.add(new QFilter(TASKDEFINITIONKEY, "=", taskDefinitionKey));
		filters.add(new QFilter(PROCESSINSTANCEID, "=", processInstanceId));
		// An empty validateOperation adds no filter. For example, null returns every task of the
		// node in the instance, newest first.
		if (WfUtils.isNotEmpty(validateOperation)) {
			filters.add(new QFilter("validateoperation", "=", validateOperation));
		}
		return findByQueryFilters(filters.toArray(new QFilter[filters.size()]), getSelectFields(), "createDate desc");
	}

	/**
	 * 流程实例的第一个历史任务
	 */
	@Override
	public HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId) {
		// Ordering by createDate asc makes the earliest task win.
		return findOneByCondition(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId) },
				getSelectFields(), "createDate asc");
	}

	/**
	 * 综合任务 taskId 下合并的各历史任务（由历史参与人的 compositetaskid 关联）
	 */
	@Override
	public List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long compositeTaskId, Long processInstanceId) {
		// Only taskId is read from historic participants. taskId > 0 drops links that have no real
		// task.
		DynamicObjectCollection links = QueryServiceHelper.query("wf_hiparticipant", "taskId",
				new QFilter[] { new QFilter("compositetaskid", "=", compositeTaskId),
						new QFilter(PROCESSINSTANCEID, "=", processInstanceId), new QFilter("taskId", ">", 0) });
		// Several participant rows can point at the same task, so the ids are de-duplicated in a
		// set.
		Set<Long> taskIds = new HashSet<Long>();
		for (DynamicObject link : links) {
			taskIds.add(link.getLong("taskId"));
		}
		// Returning early avoids an "in" filter over an empty set.
		if (taskIds.isEmpty()) {
			return new ArrayList<HistoricTaskInstanceEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) });
	}

	/**
	 * 父任务下已处理完的子任务
	 */
	@Override
	public List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long processInstanceId, Long parentTaskId) {
		// The null value goes with the unary "is not null" operator, which keeps only finished
		// subtasks.
		return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId),
				new QFilter(PARENTTASKID, "=", parentTaskId), new QFilter("endTime", "is not null", null) });
	}

	/**
	 * 节点上最近创建的父任务（本身没有父任务的任务）
	 */
	@Override
	public HistoricTaskInstanceEntity findRecentlyParentTaskByActId(Long processInstanceId, String activityId) {
		// A parentTaskId of 0L, not null, marks a task with no parent in this table.
		EntityQueryBuilder<HistoricTaskInstanceEntity> eb = createQueryBuilder()
				.addFilter(PROCESSINSTANCEID, processInstanceId).addFilter(TASKDEFINITIONKEY, activityId)
				.addFilter(PARENTTASKID, "=", 0L).orderBy("createDate desc");
		return findOneByCondition(eb);
	}

	@Override
	public List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date createDate, String orderBy,
			int limit) {
		// Returns up to limit tasks of the entity created at or before createDate. The caller's
		// orderBy is passed through unchanged.
		EntityQueryBuilder<HistoricTaskInstanceEntity> eb = createQueryBuilder().addFilter("entityNumber", "=", entityNumber)
				.addFilter(CREATEDATE, "<=", createDate).orderBy(orderBy).setLimit(limit);
		return findByQueryBuilder(eb);
	}

	/**
	 * 用户处理过的任务所属的单据（实体编码、名称、单据类型）
	 */
	@Override
	public List<Map<String, Object>> getEntityByUser(Long userId) {
		// Builds the entity-name expression from the multi-language table with alias b. The locale
		// condition on b below restricts it to the current language.
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hitaskinst", "a", "b", "fentityname", "entityname",
				"entityname");
		// distinct collapses tasks of the same bill type and entity into one row. Only displayed
		// tasks ('1') whose end type is not 'pc' are included.
		String sql = "select distinct " + entityNameSQL + ",a.fbilltype billtype, a.fentitynumber entitynumber "
				+ "from t_wf_hitaskinst a INNER JOIN t_wf_hitaskinst_l b on a.fid = b.fid "
				+ "where a.fassigneeid = ? and a.fisdisplay = ? and a.fendtype != 'pc' and b.flocaleid = ? ";
		// Parameter order matches the three placeholders: assignee id, display flag, locale.
		Object[] params = { userId, "1", RequestContext.get().getLang().toString() };
		return WfUtils.getEntityProperties(sql, params);
	}

	// handled task lists ////////////////////////////////////////////////////

	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start,
			int limit, String filterSql, List<Object> paramsList, String orderBy) {
		// This shorter overload fixes showType to "pc".
		return getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql, "pc", paramsList, orderBy);
	}

	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start,
			int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
		// Try-with-resources closes the collector's DataSet after it is copied. A null DataSet
		// becomes an empty collection in toCollection.
		try (DataSet ds = historicTaskInstanceCollector.getHandledTasksByAssigneeid(uid, billType, entityNumber, start,
				limit, filterSql, showType, paramsList, orderBy)) {
			return toCollection(ds);
		}
	}

	@Override
	public DynamicObjectCollection getHandledTasksByAssigneeidForApi(String uid, String billType, String entityNumber,
			int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
		try (DataSet ds = historicTaskInstanceCollector.getHandledTasksByAssigneeidAndSingleRelationQuery(uid, billType,
				entityNumber, start, limit, filterSql, showType, paramsList, orderBy)) {
			return toCollection(ds);
		}
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String uid, String billType, String entityNumber,
			int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
		// No-code-flow handled tasks reuse the API query unchanged, so both methods return the
		// same rows for the same arguments.
		return getHandledTasksByAssigneeidForApi(uid, billType, entityNumber, start, limit, filterSql, showType, paramsList,
				orderBy);
	}

	@Override
	public long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql,
			List<Object> paramsList) {
		// Delegating to the union count keeps both count methods in agreement.
		return getHandledTasksUnionCountByAssigneeid(uid, billType, entityNumber, filterSql, paramsList);
	}

	@Override
	public long getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql,
			List<Object> paramsList) {
		try (DataSet ds = historicTaskInstanceCollector.getHandledTasksUnionCountByAssigneeid(uid, billType, entityNumber,
				filterSql, paramsList)) {
			// Every returned row's count is added. For example, rows of 3 and 5 give 8.
			return sumCount(ds);
		}
	}

	@Override
	public DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		try (DataSet ds = historicTaskInstanceCollector.getHandledTaskByFolderId(folderId, start, limit, filterSql,
				paramsList, orderBy)) {
			return toCollection(ds);
		}
	}

	@Override
	public long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
		try (DataSet ds = historicTaskInstanceCollector.getHandledTaskCountByFolderId(folderId, filterSql, paramsList)) {
			return sumCount(ds);
		}
	}

	@Override
	public DynamicObjectCollection getHandledTasks(EntityQueryParams queryParams) {
		try (DataSet ds = historicTaskInstanceCollector.getHandledTasks(queryParams)) {
			return toCollection(ds);
		}
	}

	@Override
	public Long getHandledTaskCount(EntityQueryParams queryParams) {
		// The collector's count is cast to long before being boxed into the Long result.
		return (long) historicTaskInstanceCollector.getHandledTaskCount(queryParams);
	}

	/**
	 * 已办中的转交：用户转交出去且已结束的任务
	 */
	@Override
	public DynamicObjectCollection getTransferHandledTask(String userId, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		StringBuilder sql = new StringBuilder();
		// "top start+limit" reads every row up to the end of the requested page. For example,
		// start 20 and limit 10 reads 30 rows, and the paging call below then skips the first 20.
		// The sum is int arithmetic.
		sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,a.fbusinesskey businesskey,")
				.append("a.fentitynumber entitynumber,a.fendtime endtime,a.fcreatedate createdate,b.fentityname entityname,")
				.append("b.fsubject subject,b.fname name,b.fstartname startname,c.fcreatedate transfertime ");
		// The append order matters: select list, FROM/WHERE with its two placeholders, the
		// caller's filter, then ORDER BY. Because the WHERE clause is already open, filterSql must
		// begin with a connector such as "and".
		appendTransferFrom(sql);
		appendFilter(sql, filterSql);
		// An empty orderBy falls back to the newest transfer first. A non-empty orderBy is
		// inserted verbatim.
		sql.append(" order by ").append(WfUtils.isEmpty(orderBy) ? "c.fcreatedate desc" : orderBy);
		// transferParams supplies the values in placeholder order: locale, owner id, then the
		// filter's own parameters.
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				transferParams(userId, paramsList))) {
			return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	@Override
	public int getTransferHandledTaskCount(String userId, String filterSql, List<Object> paramsList) {
		// A task transferred twice joins to two log rows. count(distinct a.fid) still counts it
		// once.
		StringBuilder sql = new StringBuilder("select count(distinct a.fid) count ");
		appendTransferFrom(sql);
		appendFilter(sql, filterSql);
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				transferParams(userId, paramsList))) {
			return (int) sumCount(ds);
		}
	}

	/**
	 * The left join keeps tasks that have no multi-language row for the locale, with their b
	 * columns read as null. The inner join on the handle log keeps only ended, displayed tasks
	 * that have a transfer log owned by the user.
	 */
	private void appendTransferFrom(StringBuilder sql) {
		sql.append("from t_wf_hitaskinst a left join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ")
				.append("inner join t_wf_taskhandlelog c on a.fid = c.ftaskid ")
				.append("where c.fownerid = ? and c.ftype = 'transfer' and a.fendtime is not null and a.fisdisplay = '1' ")
				.append("and a.fendtype != '").append(MOBILE).append("' ");
	}

	/**
	 * Long.valueOf throws NumberFormatException for a non-numeric userId. Locale and user come
	 * first because their placeholders precede any in filterSql.
	 */
	private Object[] transferParams(String userId, List<Object> paramsList) {
		List<Object> params = new ArrayList<Object>();
		params.add(RequestContext.get().getLang().toString());
		params.add(Long.valueOf(userId));
		if (paramsList != null) {
			params.addAll(paramsList);
		}
		return params.toArray();
	}

	/**
	 * 已办中的委托：委托给他人处理且已结束的任务
	 */
	@Override
	public DynamicObjectCollection getDelegateHandledTask(String userId, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		StringBuilder sql = new StringBuilder();
		sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,a.fbusinesskey businesskey,")
				.append("a.fentitynumber entitynumber,a.fendtime endtime,a.fcreatedate createdate,b.fentityname entityname,")
				.append("b.fsubject subject,b.fname name,b.fstartname startname,p.fcreatedate delegatetime ");
		// Passing true always hides undisplayed tasks in this list.
		appendDelegateFrom(sql, true);
		appendFilter(sql, filterSql);
		// An empty orderBy falls back to the newest delegation first.
		sql.append(" order by ").append(WfUtils.isEmpty(orderBy) ? "p.fcreatedate desc" : orderBy);
		// A non-numeric userId throws NumberFormatException here.
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				delegateParams(Long.valueOf(userId), paramsList))) {
			return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	@Override
	public int getDelegateHandledTaskCount(String userId, String filterSql, List<Object> paramsList) {
		// count(1) counts joined rows: each participant row that matches for a task adds one.
		StringBuilder sql = new StringBuilder("select count(1) count ");
		appendDelegateFrom(sql, true);
		appendFilter(sql, filterSql);
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				delegateParams(Long.valueOf(userId), paramsList))) {
			return (int) sumCount(ds);
		}
	}

	/**
	 * 当前用户委托出去的全部任务（已结束），includeAll 为 false 时不含隐藏的任务
	 */
	@Override
	public DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> paramsList,
			String orderBy, boolean includeAll) {
		// The user comes from the current request, not from a parameter.
		Long userId = RequestContext.get().getCurrUserId();
		StringBuilder sql = new StringBuilder();
		sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,a.fbusinesskey businesskey,")
				.append("a.fentitynumber entitynumber,a.fendtime endtime,a.fcreatedate createdate,b.fentityname entityname,")
				.append("b.fsubject subject,b.fname name,p.fcreatedate delegatetime ");
		// With includeAll true the display condition is dropped, so hidden tasks are included.
		appendDelegateFrom(sql, !includeAll);
		appendFilter(sql, filterSql);
		sql.append(" order by ").append(WfUtils.isEmpty(orderBy) ? "p.fcreatedate desc" : orderBy);
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				delegateParams(userId, paramsList))) {
			return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	@Override
	public DynamicObjectCollection getDelegateTasks(int start, int limit, String orderBy, List<Object> paramsList,
			String filterSql) {
		// This overload takes orderBy before filterSql. It passes them on in the other order and
		// always excludes hidden tasks.
		return getDelegateTasks(start, limit, filterSql, paramsList, orderBy, false);
	}

	@Override
	public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList) {
		// Defaults to includeAll false, matching the list overload that excludes hidden tasks.
		return getDelegateTasksDataCount(filterSql, paramsList, false);
	}

	@Override
	public long getDelegateTasksDataCount(String filterSql, List<Object> paramsList, boolean includeAll) {
		StringBuilder sql = new StringBuilder("select count(1) count ");
		appendDelegateFrom(sql, !includeAll);
		appendFilter(sql, filterSql);
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
				delegateParams(RequestContext.get().getCurrUserId(), paramsList))) {
			return sumCount(ds);
		}
	}

	/**
	 * Keeps participant rows owned by the user that have a delegate (fdelegateid != 0) and no
	 * composite task (fcompositetaskid = 0), on tasks that have ended and did not end on mobile.
	 * Three placeholders: locale, owner, and the process type to exclude.
	 */
	private void appendDelegateFrom(StringBuilder sql, boolean filterHidden) {
		sql.append("from t_wf_hitaskinst a left join t_wf_hitaskinst_l b on a.fid = b.fid and b.flocaleid = ? ")
				.append("inner join t_wf_hiparticipant p on a.fid = p.ftaskid ")
				.append("where p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fendtime is not null ")
				.append("and a.fendtype != '").append(MOBILE).append("' and a.fprocesstype != ? ");
		if (filterHidden) {
			sql.append("and a.fisdisplay = '1' ");
		}
	}

	/**
	 * Order must match appendDelegateFrom's placeholders: locale, user, then the NoCodeFlow type
	 * name, which excludes no-code-flow processes.
	 */
	private Object[] delegateParams(Long userId, List<Object> paramsList) {
		List<Object> params = new ArrayList<Object>();
		params.add(RequestContext.get().getLang().toString());
		params.add(userId);
		params.add(ModelType.NoCodeFlow.name());
		if (paramsList != null) {
			params.addAll(paramsList);
		}
		return params.toArray();
	}

	/**
	 * The leading space keeps the fragment from running into the previous token. A null or empty
	 * filter adds nothing.
	 */
	private void appendFilter(StringBuilder sql, String filterSql) {
		if (WfUtils.isNotEmpty(filterSql)) {
			sql.append(' ').append(filterSql);
		}
	}

	@Override
	public DynamicObjectCollection getTransferTasks(EntityQueryParams queryParams) {
		// Pages over the handle-log entity with start and limit, defaulting to "id desc" when no
		// order is given.
		String orderBy = queryParams.getMainEntityQueryParams().getOrderBySql();
		try (DataSet ds = ORM.create().queryDataSet("algoKey-getTransferTasks", "wf_taskhandlelog",
				queryParams.getMainEntityQueryParams().getQueryALLFields(), buildTransferQfilter(queryParams),
				WfUtils.isEmpty(orderBy) ? "id desc" : orderBy, queryParams.getStart(), queryParams.getLimit())) {
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}

	@Override
	public Long getTransferTaskCount(EntityQueryParams queryParams) {
		// Reads every matching log row and counts distinct task ids in memory, so a task with two
		// transfer logs counts once. The cost grows with the number of log rows.
		Set<Long> ids = new HashSet<Long>();
		try (DataSet ds = ORM.create().queryDataSet("algoKey-getTransferTaskCount", "wf_taskhandlelog", "taskid",
				buildTransferQfilter(queryParams))) {
			for (Row row : ds) {
				ids.add(row.getLong("taskid"));
			}
		}
		return (long) ids.size();
	}

	/**
	 * 用户转交出去、已结束的处理日志
	 */
	private QFilter[] buildTransferQfilter(EntityQueryParams queryParams) {
		List<QFilter> filters = new ArrayList<QFilter>();
		// The fixed conditions are chained into one QFilter, and the caller's filters are appended
		// as further array entries.
		filters.add(new QFilter("ownerid", "=", queryParams.getUserId()).and(new QFilter("type", "=", "transfer"))
				.and(new QFilter("compositetaskid", "=", 0)).and(new QFilter("display", "=", "1"))
				.and(new QFilter("endtime", "is not null", null)));
		List<QFilter> params = queryParams.getMainEntityQueryParams().getQFilter();
		if (params != null) {
			filters.addAll(params);
		}
		return filters.toArray(new QFilter[filters.size()]);
	}

	@Override
	public DynamicObjectCollection getDelegateTasks(EntityQueryParams queryParams) {
		String orderBy = queryParams.getMainEntityQueryParams().getOrderBySql();
		// Delegate entries come from the wf_hicomment records, paged by start and limit and
		// defaulting to "createdate desc".
		try (DataSet ds = ORM.create().queryDataSet("algoKey-getDelegateTasks", "wf_hicomment",
				queryParams.getMainEntityQueryParams().getQueryALLFields(), buildDelegateQfilter(queryParams),
				WfUtils.isEmpty(orderBy) ? "createdate desc" : orderBy, queryParams.getStart(), queryParams.getLimit())) {
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}

	@Override
	public Long getDelegateTaskCount(EntityQueryParams queryParams) {
		return (long) ORM.create().count("algoKey-getDelegateTaskCount", "wf_hicomment", buildDelegateQfilter(queryParams));
	}

	/**
	 * 用户委托出去、已由受托人处理的审批记录（wf_hicomment）
	 */
	private QFilter[] buildDelegateQfilter(EntityQueryParams queryParams) {
		List<QFilter> filters = new ArrayList<QFilter>();
		// delegateid != 0 keeps only records that have a delegate, and display = '1' excludes
		// hidden ones.
		filters.add(new QFilter("ownerid", "=", queryParams.getUserId())
				.and(new QFilter("delegateid", "!=", 0)).and(new QFilter("display", "=", "1")));
		List<QFilter> params = queryParams.getMainEntityQueryParams().getQFilter();
		if (params != null) {
			filters.addAll(params);
		}
		return filters.toArray(new QFilter[filters.size()]);
	}

	private DynamicObjectCollection toCollection(DataSet ds) {
		if (ds == null) {
			// A null DataSet yields an empty collection of a bare PlainObject type, so callers
			// never receive null.
			return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
		}
		return ORM.create().toPlainDynamicObjectCollection(ds);
	}

	/**
	 * 计数结果集（每个存储一行 count）的合计
	 */
	private long sumCount(DataSet ds) {
		// A null DataSet gives 0, and a null count in a row adds 0.
		long count = 0;
		if (ds != null) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Long value = iter.next().getLong("count");
				count += value == null ? 0 : value;
			}
		}
		return count;
	}
}
