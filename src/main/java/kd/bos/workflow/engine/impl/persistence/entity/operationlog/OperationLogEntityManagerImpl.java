/*
 * Reads and writes workflow operation log records kept in t_wf_operationlog, with per-locale text
 * in t_wf_operationlog_l. Most lookups query the live table through the inherited query builder
 * and, only when that returns nothing, ask the historic compact entity manager instead. The two
 * business-key lookups always merge live and historic rows and then sort the combined list in
 * memory. getHiOperationLogList queries through QueryServiceHelper, falls back to the wide
 * historic store keyed by process instance, and copies the rows into a fixed plain type.
 * calculateLogStep and addProcessRelationPerson both number entries by continuing from the highest
 * step already logged for a process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class OperationLogEntityManagerImpl extends AbstractEntityManager<OperationLogEntity> implements
    OperationLogEntityManager {

	/**
	 * Sort key used by the circulation and business-key-and-type lookups, so their live rows come
	 * back oldest first.
	 */
	private static final String DEFAULT_ORDERBY = "createdate asc";
	
	/**
	 * Comma-joined entity property names returned by getSelectFields as the default select list.
	 */
	public static final String SELECT_FIELDS = String.format(
            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
            "id", "commentid", "bizidentifykey", "taskid",
            "activityid", "step", "ownerid", "assigneeid",
            "type", "procdefid", "procinstid", "businesskey",
            "billno", "terminalway", "owner", "assignee",
            "activityname", "opinion", "note", 
            "biznote", "resultnumber", "resultname",
            "decisiontype", "ispublic", "createDate", "modifydate",
            "nopinion","notesummary");
	
	 /**
	  * Parallel to OPERATIONLOGLISTPROPERTYTYPES: entry i of each names and types one property of
	  * the plain type built in getDynamicObjectTyte, so both arrays must keep the same length and
	  * order (12 entries, with createdate at index 7 as Date).
	  */
	 private static final String[] OPERATIONLOGLISTPROPERTYS = new String[] { "id",
	            "assignee", "owner",
	            "activityname", "opinion", "nopinion",
	            "notesummary", "createdate", "terminalway",
	            "type", "activityid", "resultname" };

	    private static final Class[] OPERATIONLOGLISTPROPERTYTYPES = new Class[] { Long.class, String.class, String.class,
	            String.class, String.class, String.class, String.class, Date.class, String.class, String.class,
	            String.class, String.class };
	
	public OperationLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_operationlog";
    }

    @Override
    public Class<? extends OperationLogEntity> getManagedEntityClass() {
        return OperationLogEntityImpl.class;
    }
    
    @Override
	public String getSelectFields() {
	    return SELECT_FIELDS;
	}

    @Override
    public int calculateLogStep(Long processInstanceId) {

        // An id of 0 yields step 0 without touching the database.
        if (processInstanceId.longValue() == 0) {
            return 0;
        }
        Integer step = 0;
        // MAX over no rows gives one row whose STEP is null, which is handled below as the first
        // step.
        String sql = "SELECT max(fstep) as STEP " + "FROM t_wf_operationlog " + "WHERE fprocinstid = ? ";
        Object[] params = new Object[] { processInstanceId };
        try (DataSet ds = DB.queryDataSet("wf.calculateLogStep", WfUtils.WFS, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                if (row != null) {
                    step = row.getInteger("STEP");
                }
            }
        }
        // No earlier entry gives step 1; otherwise it is max plus one, e.g. a maximum fstep of 3
        // returns 4.
        if (null == step) {
            return 1;
        } else {
            return step += 1;
        }
    }
    /**
     * Builds raw SQL over the master table left-joined to the locale table for the request
     * language. filterSql is appended verbatim after "where 1 = 1", so it must start with a
     * connector such as "and", and paramsList must match its placeholders in order.
     */
    @Override
    public DynamicObjectCollection getOperationLogList(int start, int limit, String filterSql,
            List<Object> paramsList, String orderBy) {

        // The request locale selects which locale-table row joins to each log row.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Each call yields a select-list expression for one localized column; later code reads the
        // results by the names opinion and nopinion, so these expressions must expose those
        // labels.
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fassignee", "assignee", "assignee");
        String ownerSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fowner", "owner", "owner");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "factivityname", "activityname", "activityname");
        String opinionSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fopinion", "opinion", "opinion");
        String nOpinionSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fnopinion", "nopinion", "nopinion");

        String noteSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fnote_summary", "notesummary", "notesummary");

        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_operationlog", masterTableAlias,
            multiLangTableAlias, "fresultname", "resultname", "resultname");

        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid id, ");
        sql.append(assigneeSQL).append(", ");
        sql.append(ownerSQL).append(", ");
        sql.append(activityNameSQL).append(", ");
        sql.append(opinionSQL).append(", ");
        sql.append(nOpinionSQL).append(", ");
        sql.append(noteSummarySQL).append(", ");
        sql.append(
            "a.fcreatedate createdate, a.fterminalway terminalway, a.ftype type, a.factivityid activityid ");
        sql.append(",  ").append(resultNameSQL).append("  ");
        // Because this is a left join, log rows without a row for the current locale are still
        // returned.
        sql.append("from t_wf_operationlog a left join t_wf_operationlog_l b on a.fid = b.fid and b.flocaleid = ? ");
        // The constant true condition lets filterSql be appended or omitted without changing the
        // rest of the statement.
        sql.append("where 1 = 1 ");
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append("order by ").append(orderBy);
        }
        // The locale goes first because its placeholder in the join precedes any placeholder
        // inside filterSql.
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet("OperationLogEntityManagerImpl.getOperationLogList", WfUtils.WFS,
            sql.toString(), params.toArray())) {

            // Paging is applied here by start and limit over the fetched dataset, not in the SQL.
            DynamicObjectCollection results =
                ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

            // A null, untyped or empty result becomes an empty collection, so callers get an
            // object rather than null.
            if (null == results || results.getDynamicObjectType() == null || 0 == results.size()) {

                DynamicObjectType dt = new DynamicObjectType();
                return new DynamicObjectCollection(dt, new Object());
            }

            // A non-empty nopinion replaces opinion in each row, so callers read one opinion
            // field.
            for (DynamicObject dynObj : results) {
                if (null != dynObj && WfUtils.isNotEmptyString(dynObj.get("nopinion"))) {
                    dynObj.set("opinion", dynObj.get("nopinion"));
                }
            }
            return results;
        }
    }

    /**
     * Returns an empty collection typed as wf_operationlog when no filters are given or nothing is
     * found in either store.
     */
    @Override
    public DynamicObjectCollection getHiOperationLogList(int start, int limit, String orderBy,
            List<QFilter> qFilters) {
        DynamicObjectType dt = new DynamicObjectType("wf_operationlog");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(dt, null);

        if (WfUtils.isEmptyForCollection(qFilters)) {
            return dynamicObjectCollection;
        }
        
        String selectFeilds = String.format(
                "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s","id", "assignee", "owner",
                "activityname", "opinion", "nopinion",
                "notesummary", "createdate", "terminalway",
                "type", "activityid", "resultname");
        // The filters are passed as an array first, because the wide-table fallback empties the
        // list it is handed.
        List<DynamicObject> dynObjects =
            QueryServiceHelper.query("wf_operationlog", selectFeilds, qFilters.toArray(new QFilter[qFilters.size()]), orderBy);

        // Only an empty live result triggers the historic wide-table lookup.
        if (WfUtils.isEmptyForCollection(dynObjects)) {
            dynObjects = getHiOperationLogsFromWide(qFilters, orderBy);
        }

        if (WfUtils.isEmptyForCollection(dynObjects)) {
            return dynamicObjectCollection;
        }

        DynamicObjectCollection result = new DynamicObjectCollection();

        // Copies go onto a plain type with fixed property types, so both sources produce the same
        // row shape.
        DynamicObjectType dynamicObjectType = getDynamicObjectTyte();

        for (DynamicObject dynamicObject : dynObjects) {

            DynamicObject dyn = new DynamicObject(dynamicObjectType);
            dyn.set("id", dynamicObject.get("id"));
            // toString turns the localized field values into plain strings.
            dyn.set("assignee", dynamicObject.get("assignee").toString());
            dyn.set("owner", dynamicObject.get("owner").toString());
            dyn.set("activityname",
                dynamicObject.get("activityname").toString());
            dyn.set("opinion", dynamicObject.get("opinion").toString());
            dyn.set("nopinion", dynamicObject.get("nopinion").toString());
            dyn.set("notesummary", dynamicObject.get("notesummary").toString());
            dyn.set("createdate", dynamicObject.getDate("createdate"));
            dyn.set("terminalway", dynamicObject.getString("terminalway"));
            dyn.set("type", dynamicObject.getString("type"));
            dyn.set("activityid", dynamicObject.getString("activityid"));
            dyn.set("resultname", dynamicObject.get("resultname").toString());
            // The reverse of getOperationLogList: an empty nopinion is filled from opinion, so
            // nopinion always carries the text.
            String opinion = dyn.getString("opinion");
            String nopinion = dyn.getString("nopinion");
            if (WfUtils.isEmpty(nopinion)) {
                dyn.set("nopinion", opinion);
            }
            result.add(dyn);
        }

        return result;
    }

    /**
     * Builds a type named PlainObject with one simple property per name/type pair from the two
     * static arrays.
     */
    private DynamicObjectType getDynamicObjectTyte() {

        DynamicObjectType dynamicObjectType = new DynamicObjectType("PlainObject");
        String[] propertys = OPERATIONLOGLISTPROPERTYS;
        Class[] propertyTypes = OPERATIONLOGLISTPROPERTYTYPES;
        for (int p = 0; p < propertys.length; p++) {
            DynamicSimpleProperty dynamicSimpleProperty =
                    new DynamicSimpleProperty(propertys[p], propertyTypes[p], null);
            dynamicObjectType.addProperty(dynamicSimpleProperty);
        }
        return dynamicObjectType;
    }

    /**
     * Wide-table lookup needs a procinstid condition; without one, or with an empty value, it
     * returns an empty list.
     */
    private List<DynamicObject> getHiOperationLogsFromWide(List<QFilter> qFilters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>(10);

        if (WfUtils.isEmptyForCollection(qFilters)) {
            return result;
        }

        // The flattened list replaces the argument; getAllFilters leaves the caller's list empty.
        qFilters = getAllFilters(qFilters);

        Long procInstId = null;
        int procInstIdIndex = 0;
        // Only the first procinstid filter is used, and its value must be a Long for the cast.
        for (int i = 0; i < qFilters.size(); i++) {
            if (qFilters.get(i).getProperty().equals("procinstid")) {
                procInstId = (Long)qFilters.get(i).getValue();
                procInstIdIndex = i;
                break;
            }
        }

        if (WfUtils.isEmpty(procInstId)) {
            return result;
        }

        // The process instance id becomes a separate argument, so its condition is dropped from
        // the filters passed on.
        qFilters.remove(procInstIdIndex);
        return getHistoricProcCompactEntityManager().getOperationLogList(procInstId, qFilters, orderBy);

    }

	/**
	 * Returns null for an empty task id. Circulation entries for the task owned by the current
	 * user or by owner id 0 come from the live table, with the historic store queried only when
	 * none are found.
	 */
	@Override
	public List<OperationLogEntity> findCirculationOperationLog(Long taskId,String selectFeilds) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(taskId)){
			return result;
		}
		 QFilter f1 = new QFilter("taskid", "=", taskId);
		 QFilter f2 = new QFilter("ownerid", "=", RequestContext.get().getCurrUserId()).or(new QFilter("ownerid", "=", 0L));
		 QFilter f3 = new QFilter("type", "=", "circulation");
		 EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(f1,f2,f3); 
		 if(WfUtils.isNotEmpty(selectFeilds)){
			 eb.setSelectFields(selectFeilds);
		 }
		 // Ordering is fixed here and is also passed to the historic lookup, so both sources come
		 // back oldest first.
		 eb.orderBy(DEFAULT_ORDERBY);
		 result = findByQueryBuilder(eb);
		 if(WfUtils.isNotEmptyForCollection(result)){
			 return result;
		 }
		 return getHistoricProcCompactEntityManager().getOperationLogsByTaskIdAndType(taskId, OperationLogEntityConstants.TYPE_CIRCULATION, DEFAULT_ORDERBY);
	}

	/**
	 * Returns null if any key argument is empty; otherwise live rows and historic rows are both
	 * fetched and merged.
	 */
	@Override
	public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String selectFeilds, String businessKey,Long userId, String type) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(businessKey) ||  WfUtils.isEmpty(userId) || WfUtils.isEmpty(type)){
			return  result;
		}
		 QFilter f1 = new QFilter("businesskey", "=", businessKey);
		 QFilter f2 = new QFilter("ownerid", "=", userId);
		 QFilter f3 = new QFilter("type", "=", type);
		 
		 EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(f1,f2,f3);
		 // The case-insensitive check keeps createdate from being added twice.
		 if(WfUtils.isNotEmpty(selectFeilds) && !selectFeilds.toLowerCase().contains("createdate")){
			 selectFeilds += ","+"createdate";
			 eb.setSelectFields(selectFeilds);
		 }
		 eb.orderBy(DEFAULT_ORDERBY);
		 result = findByQueryBuilder(eb);
		 
		 // findByQueryBuilder's list is appended to directly, so it must be mutable.
		 result.addAll(getHistoricProcCompactEntityManager().findOperationLogByBusinessKeyAndType(businessKey,userId,type));
		 // Merged current and historic lists are ordered by create date ascending; equal dates
		 // compare as 0, so they keep their merged order. createdate is added to the select
		 // list above so that this comparison has a value.
		 result.sort((OperationLogEntity opera1, OperationLogEntity opera2) -> opera1.getCreateDate().compareTo(opera2.getCreateDate()));
		return result;
	}

	/**
	 * Returns null for an empty id; falls back to the wide historic store only when no live rows
	 * exist. selectFeilds is not passed to the fallback, which gets only the order.
	 */
	@Override
	public List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId,String selectFeilds,String orderBy) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(procInstId)){
			return  result;
		}
		EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(new QFilter("procinstid", "=", procInstId)); 
		if(WfUtils.isNotEmpty(selectFeilds)){
			 eb.setSelectFields(selectFeilds);
		}
		if(WfUtils.isNotEmpty(orderBy)){
			 eb.orderBy(orderBy);
		}
		result = findByQueryBuilder(eb);
		if (WfUtils.isEmptyForCollection(result)) {
	            return getHistoricProcCompactEntityManager().getOperationLogsFromWide(procInstId, orderBy);
	        }
		return result;
	}
	
	/**
	 * Same live-then-historic pattern as the process instance lookup, narrowed by type; returns
	 * null when either id or type is empty.
	 */
	@Override
	public List<OperationLogEntity> findOperationLogByType(Long procInstId,String type,String selectFeilds,String orderBy) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(type)){
			return  result;
		}
		 QFilter f1 = new QFilter("procinstid", "=", procInstId);
		 QFilter f2 = new QFilter("type", "=", type);
		 EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(f1,f2);
		 if(WfUtils.isNotEmpty(selectFeilds)){
			 eb.setSelectFields(selectFeilds);
		 }
		 if(WfUtils.isNotEmpty(orderBy)){
			 eb.orderBy(orderBy);
		 }
		 result = findByQueryBuilder(eb);
		 if (WfUtils.isEmptyForCollection(result)) {
	            return getHistoricProcCompactEntityManager().getOperationLogsFromWideByType(procInstId, type, orderBy);
	        }
		 return result;
	}

	/**
	 * Always merges live and historic rows, then re-sorts, because two lists each ordered on their
	 * own are only ordered as a whole after sorting.
	 */
	@Override
	public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey, String selectFeilds,
			String orderBy) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(businessKey)){
			return result;
		}
		EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(new QFilter("businesskey", "=", businessKey)); 
		if(WfUtils.isNotEmpty(selectFeilds)){
			// Order-by fields are added to the selected fields, so sortOperationLogs has values to
			// compare for each sort key.
			Set<String> queryFeilds = getSelectField(selectFeilds, orderBy);
			// The set has no defined order, so the select list may come out in any column order;
			// only membership matters.
			StringJoiner queryFeildStr = new StringJoiner(",");
			for(String queryFeild : queryFeilds){
				queryFeildStr.add(queryFeild);
			}
			eb.setSelectFields(queryFeildStr.toString());
		}
		if(WfUtils.isNotEmpty(orderBy)){
			 eb.orderBy(orderBy);
		}
		result = findByQueryBuilder(eb);
		result.addAll(getHistoricProcCompactEntityManager().findOperationLogByBusinessKey(businessKey));
		sortOperationLogs(result,orderBy);
		return result;
	}

	/**
	 * Queries by task id only; the historic fallback also receives procInstId.
	 */
	@Override
	public List<OperationLogEntity> findOperationLogByTaskId(Long procInstId,Long taskId, String selectFeilds,String orderBy) {
		List<OperationLogEntity> result = null;
		if(WfUtils.isEmpty(taskId)){
			return  result;
		}
		EntityQueryBuilder<OperationLogEntity> eb = createQueryBuilder().addFilters(new QFilter("taskid", "=", taskId)); 
		if(WfUtils.isNotEmpty(selectFeilds)){
			 eb.setSelectFields(selectFeilds);
		}
		if(WfUtils.isNotEmpty(orderBy)){
			 eb.orderBy(orderBy);
		}
		result = findByQueryBuilder(eb);
		if (WfUtils.isEmptyForCollection(result)) {
            return getHistoricProcCompactEntityManager().findOperationLogByTaskId(procInstId, taskId,
                orderBy);
        }
		return result;
	}
	/**
	 * Orders a merged list in memory from an SQL-style order string such as "step desc,
	 * createdate". Nothing is sorted when the string or list is empty.
	 */
	private void sortOperationLogs(List<OperationLogEntity> operationLogs,String orderByStr){
		if(WfUtils.isEmpty(orderByStr) || WfUtils.isEmptyForCollection(operationLogs)){
			return;
		}
		// Lower-casing lets "createDate DESC" match the lower-case field names and suffixes used
		// in getOrderResult.
		orderByStr = orderByStr.trim().toLowerCase(Locale.ENGLISH);
		if(WfUtils.isNotEmpty(orderByStr)){
			String[] orderBys = orderByStr.split(",") ;
			operationLogs.sort((OperationLogEntity op1, OperationLogEntity op2)-> (getOrderResult(op1,op2,orderBys)));
		}
	}
	/**
	 * Compares by each key in turn; the first key giving a non-zero result decides, and a desc
	 * suffix flips its sign. For "step desc, id" with steps 3 and 5, step gives -2, flipped to 2,
	 * so op1 sorts after op2.
	 */
	private int getOrderResult(OperationLogEntity op1, OperationLogEntity op2,String[] orderBys){
		int result = 0;
		for(String orderBy : orderBys){
			boolean reverseOrder = false;
			orderBy = orderBy.trim();
			String field="";
			// A key without asc or desc is used whole and sorts ascending.
			if(orderBy.endsWith("desc")){
				reverseOrder = true;
				field = orderBy.substring(0,orderBy.indexOf("desc")).trim();
			}else if(orderBy.endsWith("asc")){
				field = orderBy.substring(0,orderBy.indexOf("asc")).trim();
			}else {
				field = orderBy;
			}
			switch(field){
			case "id":
				// Ids are compared by value into -1 or 1.
				result = (op1.getId().longValue() < op2.getId().longValue()) ? -1 : 1;
				break;
			case "step":
				// The step difference is used directly as the comparison result.
				result = op1.getStep() - op2.getStep();
				break;
			case "createdate":
				result = (op1.getCreateDate().equals(op2.getCreateDate())) ? 0 :  ((op1.getCreateDate().after(op2.getCreateDate())) ? 1: -1);
				break;
			
				// Keys other than id, step and createdate give 0, so the next key decides.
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
	 * Returns the select fields plus every order-by field with its asc or desc suffix stripped,
	 * e.g. fields "id,step" and order "createDate desc" give {id, step, createdate}.
	 */
	private Set<String> getSelectField(String fields,String orderBy){
		Set<String> result = new HashSet<>(16);
		result.addAll(Arrays.asList(fields.split(",")));
		if(WfUtils.isEmpty(orderBy)){
			return result;
		}
		// Only the order string is lower-cased; the given fields are kept as written.
		orderBy = orderBy.trim().toLowerCase(Locale.ENGLISH);
		String[] orderByFeilds = orderBy.split(",");
		for(String orderByFeild :  orderByFeilds){
			String feild = orderByFeild.trim();
			if(feild.endsWith("desc")){
				result.add(feild.substring(0,feild.indexOf("desc")).trim());
			}else if(feild.endsWith("asc")){
				result.add(feild.substring(0,feild.indexOf("asc")).trim());
			}else {
				result.add(feild);
			}
		}
		
		return result;
	}
	// Flattens the nested filter tree into a plain list, leaving out filters joined by OR
	private List<QFilter> getAllFilters(List<QFilter> qfs)
	  {
	    // Holds the nested filters found at the current level, which become the next level to
	    // walk.
	    List<QFilter> nextFilters = new ArrayList<>(10);
	    List<QFilter> allQFilters = new ArrayList<>(10);
	    // Filters reached through a non-AND nest are recorded so they are skipped when their level
	    // is walked.
	    List<QFilter> orQFilters = new ArrayList<>(10);
	    while (WfUtils.isNotEmptyForCollection(qfs))
	    {
	      nextFilters.clear();
	      for (QFilter qf : qfs)
	      {
	        if (!orQFilters.contains(qf)) {
	        	// An empty-value condition is rewritten as an is-null test on the same property.
	        	if(qf.getValue() instanceof QEmptyValue){
	        		allQFilters.add(new QFilter(qf.getProperty(), "is null", null));
	        	}else {
	        		// Each kept filter is rebuilt from property, operator and value only, so the
	        		// output carries no nesting.
	        		allQFilters.add(new QFilter(qf.getProperty(), qf.getCP(), qf.getValue()));
	        	}
	        }
	        // Each level's nested filters are collected, so the tree is walked one depth at a
	        // time.
	        List<QFilter.QFilterNest> nests = qf.getNests(false);
	        for (QFilter.QFilterNest nest : nests)
	        {
	          nextFilters.add(nest.getFilter());
	          if (!nest.isAnd()) {
	            orQFilters.add(nest.getFilter());
	          }
	        }
	      }
	      // The input list is overwritten with the next level; the loop ends when a level has no
	      // nests, leaving the caller's list empty.
	      qfs.clear();
	      qfs.addAll(nextFilters);
	    }
	    return allQFilters;
	  }


	/**
	 * Queues one log row per assignee, plus one locale row per supported language for each,
	 * continuing the step sequence; nothing is written until the queued batches run.
	 */
	@Override
	public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds, int batchCount) {
		    EntityQueryBuilder<OperationLogEntity> queryBuilder = createQueryBuilder();
		    StringBuilder fields = new StringBuilder();
		    fields.append("billno").append(",").append("procdefid").append(",").append("businesskey")
		    	.append(",").append("step");
		    // Only the newest entry (highest step) is read, to copy its bill number, definition
		    // id, business key and step.
		    queryBuilder.setSelectFields(fields.toString())
		    	.addFilters(new QFilter("procinstid","=",processInstanceId))
		    	.orderBy("step desc")
		    	.setLimit(1);
		 // 最新的stepId
	        String billNo = null;
	        Long procDefId = null;
	        int step = 0;
	        String businessKey = null;
	        // Without any earlier entry these values stay null and the step base stays 0.
	        List<OperationLogEntity> entities = findByQueryBuilder(queryBuilder);
	        if (null != entities && !entities.isEmpty()) {
	             OperationLogEntity entityLog = entities.get(0);
	             billNo = entityLog.getBillNo();
	             procDefId = entityLog.getProcDefId();
	             step = entityLog.getStep();
	             businessKey = entityLog.getBusinessKey();
	         }
        // One timestamp is shared by the created and modified columns of every new row.
        Date date = new Date();
        //insert sql
        String batchSql="insert into t_wf_operationlog(fid, fassigneeid ,fassignee ,fbusinesskey ,fcreatedate "
        		+ ",fmodifydate ,fnopinion ,fprocinstid ,fterminalway ,ftype ,fbillno ,fprocdefid ,fstep ) values(?,?,?,?,?,?,"
        		+ "?,?,?,?,?,?,?); ";
		int paramSize = assigneeIds.size();
		List<Object[]> paramsList = new ArrayList<>(paramSize);
		// One generated id per assignee; ids[i] is also the foreign key of that assignee's locale
		// rows.
		long[] ids = DBServiceHelper.genLongIds("t_wf_operationlog", paramSize);
		
		String langBatchSql="insert into t_wf_operationlog_l(fpkid ,fid ,flocaleid ,fassignee ,fnopinion)"
				+ " values(?,?,?,?,?) ";
		Lang[] langs = WfMultiLangUtils.getSupportLangs();
		int langParamSize = paramSize * langs.length;
		List<Object[]> langParamsList = new ArrayList<>(langParamSize);
		// Locale row keys are generated in one block of assignees times languages.
		String[] pkIds = DBServiceHelper.genStringIds("t_wf_operationlog", langParamSize);
		// A single localized resource text serves as the opinion for every added person.
		ILocaleString nOpinion = new LocaleString(ResManager.loadKDString("添加流程关联人", "OperationLogEntityManagerImpl_0", "bos-wf-engine", new Object[0]));
		for(int i = 0 ; i < paramSize; i++){
			Long assigneeId = assigneeIds.get(i);
			// Empty localized name or opinion values are stored as empty strings rather than null.
			ILocaleString assignee = WfUtils.findUserName(assigneeId);
			Object[] param = {
					ids[i],
					assigneeId.toString(),
					WfUtils.isEmpty(assignee.getLocaleValue()) ? "" :assignee.getLocaleValue(),
					businessKey,
					date,
					date,
					WfUtils.isEmpty(nOpinion.getLocaleValue()) ? "" :nOpinion.getLocaleValue(),
					processInstanceId,
					"api",
					OperationLogEntityConstants.TYPE_ADDPROCESSRELATIONPERSON,
					billNo,
					procDefId,
					step + i + 1		
			};
			paramsList.add(param);
			// Locale rows for assignee i use keys i*langs.length up to one below
			// (i+1)*langs.length, e.g. with three languages the second assignee takes pkIds[3] to
			// pkIds[5].
			int j = i * langs.length;
			for(Lang lang : langs){
				String langStr = lang.toString();
				Object[] langParam = {
						pkIds[j],
						ids[i],
						langStr,
						WfUtils.isEmpty(assignee.getItem(langStr)) ? "":assignee.getItem(langStr),
						WfUtils.isEmpty(nOpinion.getItem(langStr)) ? "":nOpinion.getItem(langStr)
				};
				langParamsList.add(langParam);
				j++;
			}
		}
		
		// Main rows are queued before their locale rows, and both use the same batch size.
		BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql,paramsList,batchCount);
		addBatchSQLInfo(batchSQLInfo);
		
		BatchSQLInfo langBatchSQLInfo = new BatchSQLInfo(langBatchSql,langParamsList,batchCount);
		addBatchSQLInfo(langBatchSQLInfo);
		
	}

}
