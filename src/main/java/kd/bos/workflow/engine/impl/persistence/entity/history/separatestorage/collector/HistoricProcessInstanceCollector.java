/*
 * Queries finished workflow process instances across every separate-storage partition and merges
 * the per-partition results into one page or count. Each public method gets partition keys from
 * the inherited key list and builds one selector per key, either a raw SQL selector or an
 * entity-query selector. It then passes the list to serialCollect or serialCollectDataCount from
 * AbstractCollector. Each partition query fetches its first start+limit rows, and the merged
 * DataSet is sorted again and cut to the requested window, since a correct page exists only after
 * all partitions are combined. Every query requires an end time and an end type other than 20.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.AbstractCollector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.DefaultSqlSelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.EntitySelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.ISelector;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * Works on the history process-instance entity wf_hiprocinst, which getOriginalEntityNumber at the
 * bottom supplies.
 */
public class HistoricProcessInstanceCollector extends AbstractCollector {
	
	private static final String ENTRABILLNAME = "entrabillname";
	
	/**
	 * Pages one starter's finished instances. With start 20 and limit 10, each partition returns
	 * its top 30 rows by its own ORDER BY. The merged rows are then sorted by the caller's order,
	 * mapped through getAliasOrderByStr with alias applyed, then by endtime descending, and the 10
	 * rows from offset 20 are kept. A null merge result is returned unsorted.
	 */
	public  DataSet getHiProinstanceByStartuserid(String uid, String billType, String entityNumber,
			int start, int limit, String filterSql, List<Object> paramsList, String orderBy){
		List<String> separateStorageKeys = this.getSeparateStorageKeys();
		List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
		separateStorageKeys.forEach(key->{
			iSelectors.add(getHiProinstanceByStartuserid(key,uid,billType,entityNumber,start,limit,filterSql,paramsList,orderBy));
		});

		DataSet result = serialCollect(iSelectors);
		if(result!=null){
			StringBuilder orderBySb = new StringBuilder();
			if(WfUtils.isNotEmpty(orderBy)){
				orderBySb.append(getAliasOrderByStr(orderBy,"applyed")).append(",");
			}
			orderBySb.append("endtime desc");
			// Each comma-separated piece becomes one sort term, so a single order expression must
			// not contain a comma.
			result = result.orderBy(orderBySb.toString().split(",")).limit(start, limit);
		}
		return result;
	}
	
	
	public DataSet getHistoricProcessList(EntityQueryParams entityQueryParams) {
		// Partition keys here depend on the request's source, unlike the starter query, which
		// takes the plain key list.
		List<String> separateStorageKeys = this.getSeparateStorageKeys(entityQueryParams.getSource());
		List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
		separateStorageKeys.forEach(key->{
			iSelectors.add(getHistoricProcess(key, entityQueryParams));
		});
		DataSet result = serialCollect(iSelectors);
		if(result!=null){
			StringBuilder orderBySb = new StringBuilder();
			// The merged re-sort uses the original order-by text, while each partition query uses
			// getOrderBySql. With no original order, the merged rows keep their collection order
			// but are still cut to the window.
			if(WfUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getOriginalOrderBySql())){
				orderBySb.append(entityQueryParams.getMainEntityQueryParams().getOriginalOrderBySql());
			}
			if(orderBySb.length()>0) {
				result = result.orderBy(orderBySb.toString().split(","));
			}
			result = result.limit(entityQueryParams.getStart(),entityQueryParams.getLimit());
		}
		return result;
	}

	private EntitySelector getHistoricProcess(String separateStorageKey, EntityQueryParams entityQueryParams) {
		String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);
		String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
		QFilter[] qFilters = buildHistoricProcessQfilter(entityQueryParams);
		String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
		// Each partition returns rows 0 to start+limit so the page can be cut after merging.
		return createEntitySelector("WfTaskCenter.getHistoricProcess", hiProcTableName, queryFields,qFilters,orderby,0,entityQueryParams.getStart()+entityQueryParams.getLimit(),separateStorageKey);
	}

	/**
	 * Builds the filters shared by the list and the count, so both methods see the same set of
	 * instances. Every filter requires a non-null endtime and an endtype other than 20; a non-null
	 * userId also requires creatorid to equal it.
	 */
	private QFilter[] buildHistoricProcessQfilter(EntityQueryParams entityQueryParams) {
		List<QFilter> qFilterList = new ArrayList<>();

		// userId 为空查所有人启动，不为空查询启动人为某人
		if(entityQueryParams.getUserId() == null){
			QFilter qFilter = new QFilter("endtime","is not null",null)
					.and(new QFilter("endtype","<>","20"));
			qFilterList.add(qFilter);
		}else{
			QFilter qFilter = new QFilter("creatorid","=",entityQueryParams.getUserId())
					.and(new QFilter("endtime","is not null",null))
					.and(new QFilter("endtype","<>","20"));
			qFilterList.add(qFilter);
		}

		// A value held in ThreadLocalVariables for the current thread narrows results to that
		// processtype; an empty value adds no condition.
		String noCodeFlow = ThreadLocalVariables.get();
		if(WfUtils.isNotEmpty(noCodeFlow)) {
			qFilterList.add(new QFilter("processtype","=",noCodeFlow));
		}

		List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
		// Caller filters are added after the built-in ones; a null or empty list adds nothing.
		if(params != null && params.size()>0){
			qFilterList.addAll(params);
		}
		return qFilterList.stream().toArray(QFilter[]::new);
	}


	public int getHistoricProcessCount(EntityQueryParams entityQueryParams) {
		List<String> separateStorageKeys = this.getSeparateStorageKeys(entityQueryParams.getSource());
		List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
		separateStorageKeys.forEach(key->{
			iSelectors.add(getHistoricProcessCount(key,entityQueryParams));
		});
		// Each partition runs a count over the same filters as the list query, and
		// serialCollectDataCount turns the selectors into one int.
		return this.serialCollectDataCount(iSelectors);
	}

	private EntitySelector getHistoricProcessCount(String separateStorageKey, EntityQueryParams entityQueryParams){
		String hiProcTableName = EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey);
		QFilter[] qFilters = buildHistoricProcessQfilter(entityQueryParams);
		return createEntitySelector("WfTaskCenter.getHistoricProcessCount", hiProcTableName, qFilters,separateStorageKey);
	}
	
	/**
	 * Runs one count query per partition and returns what serialCollect builds from them; this
	 * method does no summing of its own.
	 */
	public DataSet innerGetUnionCount(String billType, String entityNumber,String filterSql,List<Object> paramsList,String uid,boolean isAuditFlow){
		List<String> separateStorageKeys = this.getSeparateStorageKeys();
		List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
		separateStorageKeys.forEach(key -> {
			iSelectors.add(innerGetUnionCount(key,billType,entityNumber, filterSql, paramsList,uid,isAuditFlow));
		});
		return serialCollect(iSelectors);
	}

	/**
	 * Placeholders must line up with params. Without filterSql, the order is bill type, entity
	 * number, then paramsList. With filterSql, the join's locale placeholder comes first, so the
	 * language is inserted at index 0 after the others are added; billType X, entityNumber E and a
	 * filter give [lang, X, E, ...paramsList].
	 */
	private DefaultSqlSelector innerGetUnionCount(String separateStorageKey,String billType, String entityNumber,String filterSql,List<Object> paramsList,String uid,boolean isAuditFlow) {
		String hiProcTableName = 	TableNameConstant.getHiProcInstTableName(separateStorageKey);
		String hiProcMultiLTableName = String.format("%s_l",hiProcTableName);
		String sql = null;
		String entityFilter = "";
		String billFilter = "";
		List<Object> params = new ArrayList<>();
		if (WfUtils.isNotEmpty(billType)) {
			billFilter = " and a.fbilltype=?";
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			//实体标识
			entityFilter = " and a.fentitynumber=?";
			params.add(entityNumber);
		}
		String userFilter = "";
		if (WfUtils.isNotEmpty(uid)) {
			// The user id is written into the SQL as a number, not as a placeholder; Long.valueOf
			// throws NumberFormatException if uid is not numeric.
			userFilter = " and a.fcreatorid=" + Long.valueOf(uid);
		}
		if(WfUtils.isEmpty(filterSql)) {
			StringBuilder sqlTpl = new StringBuilder("select count(1) count from ");
			sqlTpl.append(hiProcTableName).append(" a WHERE a.fendtype<>'20' ");
			// The three %s slots take the user, bill and entity filters in that order; an empty
			// filter leaves only spaces.
			sqlTpl.append(" %s %s %s");
			if(isAuditFlow){
				sqlTpl.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
			}
			sqlTpl.append(" AND a.fendtime is not null ");
			sql = String.format(sqlTpl.toString(),userFilter,billFilter,entityFilter);
		}else{
			StringBuilder sb = new StringBuilder();
			// The multilingual table, named by appending _l to the main table, is left-joined only
			// when filterSql is given, so filterSql may refer to alias b.
			sb.append("select count(1) count from ").append(hiProcTableName).append(" a ")
					.append("left join ").append(hiProcMultiLTableName).append(" b ")
					.append("on a.fid = b.fid and b.flocaleid = ? ")
					.append(" WHERE a.fendtype<>'20' ").append(" %s %s %s %s");
			if(isAuditFlow){
				sb.append(String.format(" AND a.fprocesstype = '%s'", ModelType.AuditFlow.name()));
			}
			sb.append(" AND a.fendtime is not null ");

			sql = String.format(sb.toString(),userFilter,billFilter,entityFilter,filterSql);
			params.add(0, RequestContext.get().getLang().toString());
		}

		params.addAll(paramsList);
		return createDefaultSelector("WFTASK.hiproinstCount", sql, params,separateStorageKey);
	}

	private DefaultSqlSelector getHiProinstanceByStartuserid(String separateStorageKey, String uid, String billType, String entityNumber,
			int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
		String hiProcTableName = 	TableNameConstant.getHiProcInstTableName(separateStorageKey);
		String hiProcMultiLTableName = String.format("%s_l",hiProcTableName);

		// The language is the first bound parameter because the join's locale placeholder is the
		// first ? in the statement.
		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		// WfMultiLangUtils builds the select expressions for bill name, subject and process name
		// from main alias a and translation alias b.
		String entraBillNameSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
				masterTableAlias, multiLangTableAlias, "fentrabillname", "entrabillnameshow", "entrabillname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
				masterTableAlias, multiLangTableAlias, "fsubject", "subjectshow", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey),
				masterTableAlias, multiLangTableAlias, "FNAME", "proandversion", "name");

		StringBuilder sqlSb = new StringBuilder();
		// TOP start+limit caps each partition at the rows the merged page needs; for example,
		// start 0 and limit 50 gives TOP 50.
		sqlSb.append(String.format("SELECT top %s",start+limit));
		sqlSb.append(" a.fid id,");
		sqlSb.append(entraBillNameSQL).append(",");
		sqlSb.append(subjectSQL).append(",");
		sqlSb.append("a.fbillno billno,");
		sqlSb.append("a.fcreateDate createdate,");
		sqlSb.append("a.fendtime endtime,");
		sqlSb.append("a.fprocesstype processtype,");
		sqlSb.append("a.fduration duration,");
		sqlSb.append("a.frealduration realduration,");
		String hour = ResManager.loadKDString("小时","HistoricProcessInstanceEntityManagerImpl_1","bos-wf-engine",new Object[0]);
		boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
		// Handle time uses the real duration only when the work calendar is both open and enabled;
		// otherwise it uses the plain duration. Milliseconds are divided by 3600 and 1000.0 to
		// give hours, rounded to two places, so 5400000 ms becomes 1.5 followed by the localized
		// hour word.
		if(isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()){
			sqlSb.append(String.format(" concat(round(a.frealduration/3600/1000.0,2), '%s') handletime,", hour));
		}else{
			sqlSb.append(String.format(" concat(round(a.fduration/3600/1000.0,2), '%s') handletime,", hour));
		}
		// Total handle duration always comes from fduration, whatever the calendar settings.
		sqlSb.append(String.format(" concat(round(a.fduration/3600/1000.0,2), '%s') totalhandleduration,", hour));
		sqlSb.append("a.fpriorityshow priorityshow,");
		sqlSb.append(nameSQL);
		
		sqlSb.append(" FROM ").append(hiProcTableName).append(" a LEFT JOIN ").append(hiProcMultiLTableName).append(" b ON a.fid = b.fid  AND b.flocaleid = ?");
		sqlSb.append(" WHERE a.fcreatorid = ? AND a.fendtime Is NOT NULL ");
		sqlSb.append(WfUtils.isEmpty(billType) ? "" : "AND a.fbilltype = ? ");
		sqlSb.append(" AND a.fendtype <>'20' ");
		sqlSb.append(WfUtils.isEmpty(entityNumber) ? "" : "AND a.FENTITYNUMBER = ? ");
		// filterSql is appended as-is after the fixed conditions, so it needs its own leading
		// connective such as AND. Its placeholders are bound from paramsList, which is added last.
		sqlSb.append(WfUtils.isNotEmpty(filterSql) ? filterSql : " ");
		// In SQL, the caller's orderBy comes before a.FENDTIME DESC; the public method applies the
		// same order again to the merged rows.
		sqlSb.append(String.format(" ORDER BY %s a.FENDTIME DESC", WfUtils.isEmpty(orderBy) ? "" : orderBy + ","));

		List<Object> params = new ArrayList<>();
		//默认参数
		params.add(lang);
		// uid is required: it binds to fcreatorid, and Long.valueOf throws NumberFormatException
		// for null or non-numeric text.
		params.add(Long.valueOf(uid));
		// Bill type and entity number are bound only when non-empty, matching the optional
		// placeholders added above in the same order.
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		params.addAll(paramsList);
		return createDefaultSelector("WfTaskCenter.t_wf_hiprocinst.queryGridData", sqlSb.toString(),params, separateStorageKey);
	}



	/**
	 * Gives AbstractCollector wf_hiprocinst as the base entity number for this collector.
	 */
	@Override
	protected String getOriginalEntityNumber() {
		return "wf_hiprocinst";
	}

}
