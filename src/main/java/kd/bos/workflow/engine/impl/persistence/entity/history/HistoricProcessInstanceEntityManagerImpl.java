/*
 * Reads, counts and deletes historic process instance records kept in the wf_hiprocinst entity,
 * whose table t_wf_hiprocinst is joined to the per-locale table t_wf_hiprocinst_l for translated
 * text. Single-record lookups go through query builders from the base entity manager. The list and
 * count methods for task-center grids build SQL strings with positional parameters, or delegate to
 * the collector held in a field. Deletion removes dependent history through sibling managers, then
 * the instance, then recurses into child instances. Many queries skip rows whose end type is '20'.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector.HistoricProcessInstanceCollector;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class HistoricProcessInstanceEntityManagerImpl
		extends AbstractEntityManager<HistoricProcessInstanceEntity>
		implements HistoricProcessInstanceEntityManager {
	/**
	 * Builds the DataSets behind the start-user lists, the applied-process lists and the union
	 * counts; one collector serves every call on this manager.
	 */
	private HistoricProcessInstanceCollector historicProcessInstanceCollector = new HistoricProcessInstanceCollector();
	/**
	 * Serves as the column alias in the multi-language SQL and as the key under which
	 * getViewBillsData stores a bill's entry name.
	 */
	private static final String ENTRABILLNAME = "entrabillname";
	
	public HistoricProcessInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricProcessInstanceEntity> getManagedEntityClass() {
		return HistoricProcessInstanceEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Comma-separated property list that decides which columns are loaded into
		// HistoricProcessInstanceEntityImpl; findChildExecutionsByProcessInstanceId passes it to
		// its EntityQueryBuilder explicitly.
		return "id,processDefinitionId,processInstanceId,businessKey,endTime,durationInMillis,startUserId,deleteReason,billno,entitynumber,"
				+ "startActivityId,endActivityId,superProcessInstanceId,name,description,createDate,"
				+ "modifyDate,subject,activityname,entrabillname,mainOrgId,schemeId,testingPlanId,realDurationInMillis,"
				+ "endType,creatorid,modifierid,startName,biztraceno,billtype,businessId,processtype,biztraceno,orgviewid,"
				+ "starusernameformat,priorityshow,rootprocessinstanceid";
	}
	
	@Override
	public HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity) {
		return new HistoricProcessInstanceEntityImpl(processInstanceExecutionEntity);
	}

	@Override
	public void deleteHistoricProcessInstanceByProcessDefinitionId(Long processDefinitionId) {
		// 如果未开启历史则不删除历史,因为没有
		if (getHistoryManager().isHistoryEnabled()) {
			// Ids are gathered first, and try-with-resources closes the DataSet before any delete
			// runs, so no deletion happens while the query is still being read.
			List<Long> historicProcessInstanceIds = new ArrayList<>();
			QFilter filter = new QFilter("processDefinitionId", "=", processDefinitionId);
			QFilter[] filters = new QFilter[] {filter};
			try (DataSet cc = QueryServiceHelper.queryDataSet(createAlgoKey(), getEntityName(), "id", filters, null)) {
				if(cc!=null) {
					Iterator<Row> iter = cc.iterator();
					while(iter.hasNext()) {
						historicProcessInstanceIds.add((Long) iter.next().get("id"));
					}
				}
			}
			for (Long historicProcessInstanceId : historicProcessInstanceIds) {
				// Each call goes through delete(Long), which also clears dependent records and
				// recursively deletes child instances.
				delete(historicProcessInstanceId);
			}
		}
	}

	/**
	 * Deletes one historic instance and everything hanging off it. Dependents go first, each keyed
	 * by the same instance id: variables, activities, tasks, identity links, comments, compact
	 * wide rows and third-party data source records. Then the instance row is removed, and finally
	 * every instance whose superProcessInstanceId equals this id is deleted recursively, so a
	 * whole tree of sub-processes is removed depth first.
	 */
	@Override
	public void delete(Long historicProcessInstanceId) {
		// 如果未开启历史则不删除历史,因为没有
		if (getHistoryManager().isHistoryEnabled()) {
			// Loaded before anything is removed, so the entity object is still available for the
			// delete(entity, false) call after its dependents are gone.
			HistoricProcessInstanceEntity historicProcessInstance = findById(historicProcessInstanceId);

			getHistoricVariableInstanceEntityManager().deleteHistoricVariableInstanceByProcessInstanceId(historicProcessInstanceId);
			getHistoricActivityInstanceEntityManager().deleteHistoricActivityInstancesByProcessInstanceId(historicProcessInstanceId);
			getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstancesByProcessInstanceId(historicProcessInstanceId);
			getHistoricIdentityLinkEntityManager().deleteHistoricIdentityLinksByProcInstance(historicProcessInstanceId);
			getCommentEntityManager().deleteCommentsByProcessInstanceId(historicProcessInstanceId);
			getHistoricProcCompactEntityManager().deleteHistoricActInstWideEntityByProcInstId(historicProcessInstanceId);
			getHistoricTrdDataSourceRecordEntityManager().deleteHistoricTrdDataSourceRecordByProcessInstanceId(historicProcessInstanceId);

			delete(historicProcessInstance, false);

			// 删除子流程的历史
			EntityQueryBuilder eb = createQueryBuilder().addFilter("superProcessInstanceId", historicProcessInstanceId);
			// Children are looked up only after the parent row is deleted; their
			// superProcessInstanceId still holds the parent id, so they are found. Each recursive
			// call clears its own dependents and descendants.
			List<HistoricProcessInstanceEntity> selectList = findByQueryBuilder(eb);
			for (HistoricProcessInstanceEntity child : selectList) {
				delete(child.getId());
			}
		}
	}

	/**
	 * Returns the newest top-level instance (superProcessInstanceId 0) for the business key,
	 * skipping end type '20'; the list is ordered by createDate descending, so its first element
	 * is the newest, and null is returned when nothing matches.
	 */
	@Override
	public HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey) {
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("endType", "!=", "20")
				.addFilter("superProcessInstanceId", "=", 0)
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		return list != null && !list.isEmpty()?list.get(0):null;
	}
	/**
	 * Same newest-top-level rule as findLatestHistoricProcessInstanceByBusinessKey, with the
	 * entity number as an extra filter.
	 */
	@Override
	public HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("entitynumber", entityNumber)
				.addFilter("endType", "!=", "20")
				.addFilter("superProcessInstanceId", "=", 0)
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		return list != null && !list.isEmpty()?list.get(0):null;
	}

	/**
	 * Newest top-level, non-'20' instance for the bill narrowed to one process definition; the
	 * parameter order differs from the other finders, with the entity number first.
	 */
	@Override
	public HistoricProcessInstance findLatestHiprocinstByEntityNumberAndPkAndProcDefId(String entityNumber, String businessKey, Long processDefinitionId) {
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("processDefinitionId", processDefinitionId)
				.addFilter("superProcessInstanceId", "=", 0)
				.addFilter("endType", "!=", "20")
				.addFilter("entitynumber", entityNumber)
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		return list != null && !list.isEmpty()?list.get(0):null;
	}

	/**
	 * Like findLatestHiprocinstByBusinessKeyAndEntityNumber, but only process type AuditFlow rows
	 * are considered.
	 */
	@Override
	public HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("entitynumber", entityNumber)
				.addFilter("processType", ModelType.AuditFlow.name())
				.addFilter("endType", "!=", "20")
				.addFilter("superProcessInstanceId", "=", 0)
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		return list != null && !list.isEmpty()?list.get(0):null;
	}

	/**
	 * Returns null, not an empty list, when the business key has no non-'20' instance. Rows are
	 * newest first, and BizFlow rows themselves are never returned. With includeSubPro, which must
	 * not be null since it is unboxed, every non-BizFlow row is returned. Without it, the loop
	 * returns child rows whose parent in the result is a BizFlow, and stops at the first top-level
	 * row. Example, newest first: C (parent B), B (BizFlow, top-level), A (top-level) gives [C,
	 * A].
	 */
	@Override
	public List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey,
			Boolean includeSubPro) {
		List<HistoricProcessInstanceEntity> list = new ArrayList<>();
		EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey)
				.addFilter("endType", "!=", "20").orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> res =  findByQueryBuilder(eb);
		if (res.size() == 0) {
			return null;
		}
		// Maps processInstanceId to its row so a row's superProcessInstanceId can be resolved to
		// its parent; the LinkedHashMap keeps the newest-first order.
		Map<Long, HistoricProcessInstanceEntity> hiProIns = new LinkedHashMap<>(res.size());
		for (HistoricProcessInstanceEntity historicProcessInstance : res) {
			hiProIns.put(historicProcessInstance.getProcessInstanceId(), historicProcessInstance);
		}
		for (HistoricProcessInstanceEntity historicProcessInstanceEntity : res) {
			String processType = historicProcessInstanceEntity.getProcessType();
			if ("BizFlow".equals(processType)) {
				continue;
			}
			Long superProcessInsId = historicProcessInstanceEntity.getSuperProcessInstanceId();
			if (includeSubPro) {
				list.add(historicProcessInstanceEntity);
			} else {
				if (superProcessInsId == 0) {
					list.add(historicProcessInstanceEntity);
					// Stops at the newest top-level instance, so any older instance is never
					// examined.
					break;
				}
				// 父流程为业务流时，子流程也计入
				if (hiProIns.get(superProcessInsId) != null &&
						"BizFlow".equals(hiProIns.get(superProcessInsId).getProcessType())) {
					list.add(historicProcessInstanceEntity);
				}
			}
		}
		return list;
	}

	@Override
	public String getEntityName() {
		return "wf_hiprocinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_hiprocinst";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hiprocinst_l";
	}

	@Override
	public DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
		// The collector may return null, and in that case an empty PlainObject collection is
		// returned instead of failing in the ORM conversion.
		try (DataSet ds = historicProcessInstanceCollector.getHiProinstanceByStartuserid(uid, billType, entityNumber, start, limit, filterSql, paramsList, orderBy)) {
			if (ds == null) {
				return (new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null));
			}
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}

	@Override
	public long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
		// Same count as getHiProinstanceCount, narrowed to instances whose fcreatorid equals uid;
		// uid must parse as a long.
		return innerGetCount(billType, entityNumber, filterSql, paramsList, uid);
	}

	@Override
	public long getHiProinstanceUnionCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
		// Total of the per-row counts the collector returns; see innerGetUnionCount.
		return innerGetUnionCount(billType, entityNumber, filterSql, paramsList, uid, false);
	}
	/**
	 * 获取已结束流程实例列表，支持高级查询sql语句、排序、分页查询
	 */
	@Override
	public DynamicObjectCollection getHiProinstances(String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList,
													 String orderBy, boolean isAuditFlow) {
		// The language is bound to the "b.flocaleid = ?" placeholder of the join, which is why it
		// is the first entry of params below.
		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), masterTableAlias, multiLangTableAlias, "fentrabillname", ENTRABILLNAME+"show", ENTRABILLNAME);
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), masterTableAlias, multiLangTableAlias, "fstartname", "startname", "startname");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), masterTableAlias, multiLangTableAlias, "fstarusernameformat", "starusernameformat", "starusernameformat");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), masterTableAlias, multiLangTableAlias, "fname", "proandversion", "name");
		
		// Fetches the first start+limit rows and passes start and limit to the ORM conversion,
		// which builds the requested page; for example start 20 and limit 10 selects top 30.
		StringBuilder sql = new StringBuilder("select top ").append(start+limit);
		sql.append(" a.FID id, a.fprocesstype processtype,");
		sql.append(entraBillNameSQL);
		sql.append(',');
		
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		if (isDisplaySetting) {
			// With display settings on, the start name shows the first non-blank value in this
			// order: localized formatted name, master formatted name, localized start name, master
			// start name. A single space counts as blank.
			startNameSQL = "(case when b.fstarusernameformat is not null and b.fstarusernameformat != ' ' then b.fstarusernameformat when a.fstarusernameformat is not null and a.fstarusernameformat != ' ' then a.fstarusernameformat when b.fstartname is not null and b.fstartname != ' ' then b.fstartname else a.fstartname end) as startname";
		}
		sql.append(startNameSQL);
		sql.append(',');
		sql.append(startNameFormatSQL);
		sql.append(',');
		sql.append(subjectSQL);
		sql.append(",a.fcreatedate createdate,a.FEndTime endtime, a.fbusinessid businessid,");
		sql.append(" a.frealduration realduration,a.fduration duration,");
		
		boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
		String hour = ResManager.loadKDString("小时","HistoricProcessInstanceEntityManagerImpl_1","bos-wf-engine", new Object[0]);

		if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
			// Converts milliseconds to hours rounded to two places with the localized unit
			// appended, e.g. 5400000 ms becomes 1.5 hours. Real duration is used only when the
			// work calendar is both open and enabled.
			sql.append(String.format(" concat(round(a.frealduration/3600/1000.0,2), '%s') handletime,", hour));
		} else {
			sql.append(String.format(" concat(round(a.fduration/3600/1000.0,2), '%s') handletime,", hour));
		}
		sql.append(nameSQL);
		sql.append(" from ").append(getTableName()).append(" a ");
		sql.append(" left join ").append(getMultiLangTableName()).append(" b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append(" where a.fendtype<>'20' ");
		sql.append(" AND a.fendtime is not null ");
		// Audit-flow lists show only AuditFlow instances; all other lists show every type except
		// NoCodeFlow.
		if (isAuditFlow) {
			sql.append(" and a.fprocesstype = '").append(ModelType.AuditFlow.name()).append("'");
		} else {
			sql.append(" and a.fprocesstype != '").append(ModelType.NoCodeFlow.name()).append("'");
		}
		sql.append(WfUtils.isEmpty(billType)?"":" and a.fbilltype = ? ");
		sql.append(WfUtils.isEmpty(entityNumber)?"":" and a.fentitynumber = ? ");
		// filterSql is appended verbatim after the other conditions, so it must begin with a
		// connector such as " and ". Its placeholders are bound from paramsList, which is appended
		// last to params.
		sql.append(WfUtils.isNotEmpty(filterSql)?filterSql:" ");
		
		if (orderBy == null || orderBy.equals("")) {
			sql.append(" order by a.fendtime desc ");
		} else {
			sql.append(" order by ").append(orderBy);
		}
		List<Object> params = new ArrayList<>();
		params.add(lang);
		// Parameters are added in the same order as their placeholders appear: language, then bill
		// type and entity number only when they were added to the SQL, then the caller's filter
		// parameters.
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql.toString(), params.toArray())) {
			return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	@Override
	public DynamicObjectCollection getViewBillsData(String billType, String processInstanceId, int start, int limit, String filterSql, List<Object> paramsList,
			String orderBy) {
		// processInstanceId must be numeric, or Long.valueOf throws NumberFormatException.
		Long procInstId = Long.valueOf(processInstanceId);
		// The source of rows depends on this count. With circulate-relation rows for the instance,
		// those rows are read by FPROCINSTID. With none, rows are matched on the instance's
		// business trace number and business key instead.
		long count = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] {new QFilter("procinstid", "=", procInstId)}, false);
		StringBuilder sql = new StringBuilder("select top ").append(start + limit);
		// factid, fbillno and fstatus are only placeholders under display aliases;
		// entrabillnameshow and subjectshow are overwritten later for each returned row.
		sql.append(" a.fid id,a.fbusinesskey businesskey, a.fentitynumber entitynumber,a.factid entrabillnameshow,a.fbillno startname,a.fstatus subjectshow,");
		sql.append("a.fcreatedate createdate,a.fmodifydate modifydate");
		sql.append(" FROM t_wf_circulaterelation a");
		List<Object> params = new ArrayList<>();
		if (count < 1) { // 如果不存在父流程和子流程则只能通过交易追踪号和关联单据id去抓取请求被触发的单据
			HistoricProcessInstanceEntity procInst = findById(procInstId, String.format("%s,%s", "biztraceno", "businessKey"));
			sql.append(" WHERE FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
			params.add(procInst.getBizTraceNo());
			params.add(procInst.getBusinessKey());
		} else {
			sql.append(" WHERE FPROCINSTID = ").append(procInstId);
		}
		sql.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
		if (orderBy == null || orderBy.equals("")) {
			sql.append(" order by a.fmodifydate ");
		} else {
			sql.append(" order by ").append(orderBy);
		}

		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_circulaterelation.queryGridData", DBRoute.workflow, sql.toString(), params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// Cloning and clearing yields an empty collection of the same row type, so
			// deduplicated rows can be added while ret is being iterated.
			DynamicObjectCollection result = (DynamicObjectCollection) ret.clone();
			result.clear();
			StringBuilder businessKeysStr = new StringBuilder();
			List<Object> execParams = new ArrayList<>();
			// Builds an IN list with one placeholder per row, e.g. three rows give "(?,?,?)". With
			// no rows it stays "()", length 2, so the whole enrichment is skipped and an empty
			// result is returned.
			businessKeysStr.append('(');
			for (int i = 0; i < ret.size(); i++) {
				DynamicObject dynamicObject = ret.get(i);
				String businessKey = dynamicObject.getString("businesskey");
				businessKeysStr.append('?');
				execParams.add(businessKey);
				if (i < ret.size() - 1) {
					businessKeysStr.append(',');
				}
			}
			businessKeysStr.append(')');
			if (businessKeysStr.length() > 2) {
				Map<String, Map<String, Object>> billStateInfos = new HashMap<>();
				String messageSQL = WfMultiLangUtils.getGeneralLangSQL("wf_execution", "a", "b", "fentrabillname", "fentrabillname", "entrabillname");
				String execSql = String.format("select a.fid id,a.fbusinesskey businesskey, fisactive isactive, %s from t_wf_execution a left join t_wf_execution_l b on a.fid=b.fid WHERE fisscope='0' and fbusinesskey in %s and b.FLOCALEID = ?;", messageSQL, businessKeysStr.toString());
				// The language is added after the business keys because the locale placeholder
				// comes last in execSql.
				execParams.add(RequestContext.get().getLang().toString());
				try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, execSql, execParams.toArray())) {
					Iterator<Row> iter = markDs.iterator();
					while(iter.hasNext()) {
						Row row = iter.next();
						String businessKey = row.getString("businesskey");
						Map<String, Object> billStateInfo = billStateInfos.get(businessKey);
						// The first execution row for a business key stores its active flag and
						// entry bill name. Later rows can only switch the flag to true, so one
						// active scope execution marks the bill as running.
						if(billStateInfo == null) {
							billStateInfo = new HashMap<>();
							billStateInfo.put("isactive", row.getBoolean("isactive"));
							billStateInfo.put(ENTRABILLNAME, row.get("fentrabillname"));
							billStateInfos.put(businessKey, billStateInfo);
						} else if(row.getBoolean("isactive")) {
							billStateInfo.put("isactive", row.getBoolean("isactive"));
							billStateInfos.put(businessKey, billStateInfo);
						}
					}
				} catch (Exception ex) {
					// Failures of the execution query are only logged; the bills are still
					// returned with names from metadata and the finished status.
					logger.error(ex.getMessage(), ex);
				}
				List<String> bills = new ArrayList<>();
				for (DynamicObject dynamicObject : ret) {
					String businessKey = dynamicObject.getString("businesskey");
					// Only the first row for each business key is kept. Deduplication runs after
					// paging, so a page can hold fewer than limit rows.
					if (!bills.contains(businessKey)) {
						bills.add(businessKey);
						String entraBillName = null;
						Map<String, Object> billStateInfo = billStateInfos.get(businessKey);
						if (billStateInfo != null) {
							entraBillName = (String)billStateInfo.get(ENTRABILLNAME);
						}
						// Without an entry name from the execution table, the entity's display
						// name from metadata is shown.
						if (WfUtils.isEmpty(entraBillName)) {
							String entityNumber = dynamicObject.getString("entitynumber");
							MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
							entraBillName = entityType.getDisplayName().getLocaleValue();
						}
						dynamicObject.set("entrabillnameshow", entraBillName);
						
						// A bill counts as running only when an execution row was found and marked
						// active; otherwise, including when the query failed, it is shown as
						// finished.
						if (billStateInfo != null && (Boolean)billStateInfo.get("isactive")) {
							dynamicObject.set("subjectshow", WFMultiLangConstants.getRuningName().getLocaleValue());
						} else {
							dynamicObject.set("subjectshow", WFMultiLangConstants.getOveredName().getLocaleValue());
						}
						result.add(dynamicObject);
					}
				}
			}
			return result;
		}
	}

	@Override
	public long getViewBillsCount(String processInstanceId, String filterSql, List<Object> paramsList) {
		String sql = null;
		List<Object> params = new ArrayList<>();
		Long procInstId = Long.valueOf(processInstanceId);
		// Picks the same row source as getViewBillsData: circulate-relation rows by FPROCINSTID
		// when any exist, otherwise by business trace number and business key.
		long cirRelCount = getCirculateRelationEntityManager().countByFilter("id", new QFilter[] {new QFilter("procinstid", "=", procInstId)}, false);
		StringBuilder sqlTpl = new StringBuilder("select fid id,fbusinesskey businesskey, fentitynumber entitynumber from t_wf_circulaterelation WHERE ");
		if (cirRelCount < 1) { // 如果不存在父流程和子流程则只能通过交易追踪号和关联单据id去抓取请求被触发的单据
			HistoricProcessInstanceEntity procInst = findById(procInstId, String.format("%s,%s", "biztraceno", "businessKey"));
			sqlTpl.append(" FBIZTRACENO = ? AND FBUSINESSKEY = ? ");
			params.add(procInst.getBizTraceNo());
			params.add(procInst.getBusinessKey());
		} else {
			sqlTpl.append(String.format(" FPROCINSTID = %s ", procInstId));
		}
		if (WfUtils.isNotEmpty(filterSql)) {
			sqlTpl.append(filterSql);
		}
		sql = sqlTpl.toString();

		params.addAll(paramsList);
		long count = 0L;
		List<String> billIdAndNames = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("WFTASK.t_wf_circulaterelation", DBRoute.workflow, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()) {
				Row row = iter.next();
				String businessKey = row.getString("businesskey");
				String entityNumber = row.getString("entitynumber");
				// Counts distinct business key and entity number pairs in Java. For example, rows
				// (1001, bill_a), (1001, bill_a) and (1001, bill_b) give 2.
				String billIdAndName = String.format("%s_%s", businessKey, entityNumber);
				if (!billIdAndNames.contains(billIdAndName)) {
					billIdAndNames.add(billIdAndName);
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList) {
		// Counts across all process types except NoCodeFlow, not only audit flows.
		return getHiProinstanceCount(billType, entityNumber, filterSql, paramsList, false);
	}
	
	@Override
	public long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, boolean isAuditFlow) {
		return innerGetCount(billType, entityNumber, filterSql, paramsList, null , isAuditFlow);
	}
	
	private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid) {
		return innerGetCount(billType, entityNumber, filterSql, paramsList, uid , false);
	}
	
	/**
	 * 统计已结束的流程实例数
	 * @param billType 单据类型
	 * @param entityNumber 实体编码
	 * @param filterSql 高级查询sql 
	 * @param paramsList 参数
	 * @param uid 用户uid
	 * @param isAuditFlow 是否仅统计审批流
	 * @return 实例数
	 */
	private long innerGetCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow) {
		String sql = null;
		String entityFilter = "";
		String billFilter = "";
		List<Object> params = new ArrayList<>();
		// A non-empty thread-local value limits the count to NoCodeFlow instances via a bound
		// parameter. When empty, the count is limited to AuditFlow or excludes NoCodeFlow,
		// depending on isAuditFlow.
		String noCodeFlow = ThreadLocalVariables.get();
		if (WfUtils.isNotEmpty(billType)) {
			billFilter = " and a.fbilltype=?";
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			entityFilter = " and a.fentitynumber=?";
			params.add(entityNumber);
		}
		String userFilter = "";
		if (WfUtils.isNotEmpty(uid)) {
			// uid is parsed as a long and concatenated into the SQL; a non-numeric uid throws
			// NumberFormatException.
			userFilter = " and a.fcreatorid=" + Long.valueOf(uid);
		}
		if (WfUtils.isEmpty(filterSql)) {
			StringBuilder sqlTpl = new StringBuilder("select count(1) count from ");
			sqlTpl.append(getTableName()).append(" a WHERE a.fendtype<>'20' ");
			// The %s slots are filled by String.format with the user, bill and entity filters, so
			// those conditions come before the process-type clause added below.
			sqlTpl.append(WfUtils.isEmpty(noCodeFlow)?"":" and a.fprocesstype = ? ").append(" %s %s %s");
			if (WfUtils.isEmpty(noCodeFlow)) {
				if (isAuditFlow) {
					// 仅审批流
					sqlTpl.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
				} else {
					// 排除无代码流程
					sqlTpl.append(String.format(" AND a.fprocesstype != '%s'", ModelType.NoCodeFlow.name()));
				}
			}
			sqlTpl.append(" AND a.fendtime is not null ");
			sql = String.format(sqlTpl.toString(), userFilter, billFilter, entityFilter);
			if (WfUtils.isNotEmpty(noCodeFlow)) {
				// Inserted at index 0 because its placeholder precedes the bill and entity
				// placeholders already in params.
				params.add(0, ModelType.NoCodeFlow.name());
			}
		} else {
			StringBuilder sb = new StringBuilder();
			// Only this branch joins the locale table, so the language must be bound to the join's
			// placeholder, and filterSql fills the fourth %s slot.
			sb.append("select count(1) count from ").append(getTableName()).append(" a ")
					.append("left join ").append(getMultiLangTableName()).append(" b ")
					.append("on a.fid = b.fid and b.flocaleid = ? ")
					.append("WHERE a.fendtype<>'20' ")
					.append(WfUtils.isEmpty(noCodeFlow)?"":" and a.fprocesstype = ? ").append(" %s %s %s %s");
			if (WfUtils.isEmpty(noCodeFlow)) {
				if (isAuditFlow) {
					// 仅审批流
					sb.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
				} else {
					// 排除无代码流程
					sb.append(String.format(" AND a.fprocesstype != '%s'", ModelType.NoCodeFlow.name()));
				}
			}
			sb.append(" AND a.fendtime is not null ");
			sql = String.format(sb.toString(), userFilter, billFilter, entityFilter, filterSql);
			// Final order is language, then NoCodeFlow if set, then bill type, entity number and
			// the caller's parameters. For example, bill type "X", no entity number and the
			// thread-local set give [lang, NoCodeFlow, "X", ...paramsList].
			params.add(0, RequestContext.get().getLang().toString());
			if (WfUtils.isNotEmpty(noCodeFlow)) {
				params.add(1, ModelType.NoCodeFlow.name());
			}
		}
		params.addAll(paramsList);
		long count = 0L;
		try (DataSet ds = DB.queryDataSet("WFTASK.hiproinstCount", WfUtils.WFS, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			// Only the first row's count is read; with no row the result stays 0.
			if(iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return count;
	}

	private long innerGetUnionCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, String uid, boolean isAuditFlow) {
		long count = 0L;
		try (DataSet ds = historicProcessInstanceCollector.innerGetUnionCount(billType, entityNumber, filterSql, paramsList, uid, isAuditFlow)) {
			Iterator<Row> iter = ds.iterator();
			// Adds the count column of every row the collector returns, e.g. rows of 3 and 5 give
			// 8.
			while(iter.hasNext()) {
				count += iter.next().getLong("count");
			}
		}
		return count;
	}

	/**
	 * Returns every direct child instance, newest first, with no end-type filter. It builds the
	 * query from getEntityName and getSelectFields rather than createQueryBuilder.
	 */
	@Override
	public List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
		QFilter q1 = new QFilter("superProcessInstanceId", "=", processInstanceId);
		QFilter [] qFilters = {q1};
		EntityQueryBuilder eb = new EntityQueryBuilder<>(getEntityName(), qFilters, getSelectFields(), getManagedEntityClass())
				.orderBy("createDate desc ");
		return findByQueryBuilder(eb);
	}

	@Override
	public List<Map<String, Object>> getEntityByUser(Long uid) {
		// Lists distinct bills (localized entity name, entity number, bill type, business key) of
		// finished, non-'20' instances created by the user. Parameters are bound in the order
		// language, uid, "20".
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(getEntityName(), "a", "b", "FENTRABILLNAME", "entityname", ENTRABILLNAME);
		String sql = "select distinct "+ entityNameSQL +",a.FENTITYNUMBER entitynumber, a.fbilltype billtype, a.fbusinesskey businesskey from " + getTableName()
				+" a LEFT JOIN "+ getMultiLangTableName() +" b ON a.FID = b.FID AND b.FLOCALEID = ?  WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? ";
		Object[] params = {RequestContext.get().getLang().toString(), uid, "20"};
		return WfUtils.getEntityProperties(sql, params);
	}

	@Override
	public List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businesskey) {
		// Instances whose endTime is null, whatever their end type, newest first.
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businesskey)
				.addFilter("endTime", "is null", null)
				.orderBy("createDate desc ");
		return  findByQueryBuilder(eb);
	}

	/**
	 * Among AuditFlow, non-'20' instances of the business key, ordered newest first, it returns
	 * the first one WfUtils.isEmpty reports as having no parent. Otherwise it returns the first
	 * whose parent is not itself in the result. Example: newest first B (id 7, parent 5) and A (id
	 * 5, parent 9); B's parent is in the set, so A is returned. It returns null when nothing
	 * matches.
	 */
	@Override
	public HistoricProcessInstanceEntity findLatestAuditflowInstanceByBusinessKey(String businessKey) {
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("businessKey", businessKey)
				.addFilter("processtype", ModelType.AuditFlow.name())
				.addFilter("endType", "!=", "20")
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		if (list != null && !list.isEmpty()) {
			Set<Long> allIds = new HashSet<>(list.size());
			for(HistoricProcessInstanceEntity entity : list) {
				if (WfUtils.isEmpty(entity.getSuperProcessInstanceId())) {
					return entity;
				}
				allIds.add(entity.getId());
			}
			if (!allIds.isEmpty()) {
				for(HistoricProcessInstanceEntity e : list) {
					if(!allIds.contains(e.getSuperProcessInstanceId())) {
						return e;
					}
				}
			}
		}
		return null;
	}
	@Override
	public HistoricProcessInstanceEntity findLatestAuditflowInstanceByProcessInstanceId(Long processInstanceId) {
		// Filtering on the id yields at most one row, returned only when its process type is
		// AuditFlow; otherwise null.
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("id", processInstanceId)
				.addFilter("processtype", ModelType.AuditFlow.name())
				.orderBy("createDate desc ");
		List<HistoricProcessInstanceEntity> list = findByQueryBuilder(eb);
		return list != null && !list.isEmpty()?list.get(0):null;
	}

	@Override
	public DynamicObjectCollection getApplyedProcess(EntityQueryParams entityQueryParams) {
		try (DataSet ds = historicProcessInstanceCollector.getHistoricProcessList(entityQueryParams)) {
			// A null DataSet from the collector is turned into an empty PlainObject collection.
			if(ds == null) {
				return new DynamicObjectCollection(new DynamicObjectType("PlainObject"), null);
			}
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}

	@Override
	public Long getApplyedProcessCount(EntityQueryParams entityQueryParams) {
		// Widens the collector's count to a boxed Long.
		return (long) historicProcessInstanceCollector.getHistoricProcessCount(entityQueryParams);
	}
}
