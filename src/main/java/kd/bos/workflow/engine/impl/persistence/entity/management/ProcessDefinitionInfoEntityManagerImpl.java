/*
 * Stores and queries the records that tie a workflow process definition to an entity number, an
 * operation and an activity, and builds the paged rows and totals for a management grid of bill
 * entities that have enabled definitions. Lookups by definition id go through the inherited
 * entity-manager queries. existProcess checks a cache first, then runs a SQL join and hands the id
 * list back to the cache. The paging and count methods split on filterSql in the same way: empty,
 * containing "FID", or otherwise a form-metadata filter. In that last case the matching form
 * numbers, plus the master-form numbers of type-2 forms, become a bound IN list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessDefinitionInfoMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class ProcessDefinitionInfoEntityManagerImpl extends
    AbstractEntityManager<ProcessDefinitionInfoEntity> implements ProcessDefinitionInfoEntityManager {
    
    /**
     * Column key written on each grid row; it overwrites the 'ENTRYBILLNAME' literal that the SQL
     * selects as entityname.
     */
    private static final String ENTITYNAME = "entityname";
    
    /**
     * Handed to findByQueryBuilder in findProcessDefinitionInfos together with the definition id;
     * how it matches is defined in its own class.
     */
    protected ProcessDefinitionInfoMatcher processDefinitionInfoMatcher = new ProcessDefinitionInfoMatcher();

    public ProcessDefinitionInfoEntityManagerImpl(
        ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Looks the record up first and deletes only when one is found, so an id without a record does
     * nothing.
     */
    @Override
    public void deleteProcessDefinitionInfo(Long processDefinitionId) {
        ProcessDefinitionInfoEntity processDefinitionInfo = findProcessDefinitionInfoByProcessDefinitionId(processDefinitionId);
        if(processDefinitionInfo != null) {
            delete(processDefinitionInfo);
        }
    }

    /**
     * Filters on processDefinitionId alone and loads the columns listed by getSelectFields.
     */
    @Override
    public ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(
        Long processDefinitionId) {
        QFilter filter = new QFilter("processDefinitionId", "=", processDefinitionId);
        QFilter[] filters = new QFilter[] { filter };
        return findOneByCondition(filters, getSelectFields(), null);
    }

    /**
     * Each entry is entityNumber and operation joined by a dash, for example entity "sale_order"
     * with operation "submit" gives "sale_order-submit".
     */
    @Override
    public List<String> findProcessDefinitionInfos(Long procDefId) {
        EntityQueryBuilder<ProcessDefinitionInfoEntity> queryBuilder = createQueryBuilder()
            .addFilter("processDefinitionId", procDefId);
        List<ProcessDefinitionInfoEntity> processDefinitionInfoEntities = findByQueryBuilder(queryBuilder, processDefinitionInfoMatcher, procDefId, true);
        List<String> processDefinitionInfos = new ArrayList<>(processDefinitionInfoEntities.size());
        for(ProcessDefinitionInfoEntity entity : processDefinitionInfoEntities) {
            processDefinitionInfos.add(String.format("%s-%s", entity.getEntityNumber(), entity.getOperation()));
        }
        return processDefinitionInfos;
    }

    /**
     * True when at least one enabled definition has an info row for this entity and operation. A
     * cache hit returns at once. On a miss the database is queried and the id list, empty or not,
     * is handed to the cache helper before returning.
     */
    @Override
    public boolean existProcess(String entityNumber, String operation) {
        // 先查缓存
        Boolean ret = WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
        if (ret != null) {
            return ret;
        }
        // 缓存不存在,查找数据库
        StringBuilder sb = new StringBuilder();
        // The enable state is inlined as a literal; only entity number and operation are bound
        // parameters.
        sb.append(" select a.fid from t_wf_procdef a,t_wf_procdefinfo b where a.fenable = '");
        sb.append("enable");
        sb.append('\'');
        sb.append(" and b.FENTITYNUMBER= ? and b.FOPERATION=? and a.FID = b.FPROCDEFID  ");

        List<String> ids = DB.query(DBRoute.workflow, sb.toString(), new Object[]{entityNumber,operation},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(final ResultSet rs) {

                        // Collects every fid row; any failure while reading the result set is
                        // rethrown as KDBizException carrying only the message.
                        List<String> ids = new ArrayList<>(0);
                        try {
                            while (rs.next()) {
                                ids.add(rs.getString("fid"));
                            }
                            return ids;
                        }catch (final Exception exception){
                            throw new KDBizException(exception.getMessage());
                        }
                    }
                });

        boolean t =  ids != null && ids.size() > 0;
        WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
        return t;
     }
    
     @Override
     public Class<? extends ProcessDefinitionInfoEntity> getManagedEntityClass() {
         return ProcessDefinitionInfoEntityImpl.class;
     }

     /**
      * Field list used as the select columns by findProcessDefinitionInfoByProcessDefinitionId.
      */
     @Override
     public String getSelectFields() {
         return "id,processDefinitionId,operation,actId,entityNumber,infoJsonId,entityName";
     }

    /**
     * Matches on definition id, activity id and operation together and returns the first match, or
     * null when there is none.
     */
    @Override
    public ProcessDefinitionInfoEntity findBillExceptionOperation(Long processDefId, String elemId, String operation){
        QFilter filter1 = new QFilter("processDefinitionId", "=", processDefId);
        QFilter filter2 = new QFilter("actId", "=", elemId);
        QFilter filter3 = new QFilter("operation", "=", operation);
        QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };
        List<ProcessDefinitionInfoEntity> ret = findByQueryFilters(filters);
        if(ret != null && ret.size() >0){
            return ret.get(0);
        }
        return null;
    }

    /**
     * Loads only entityNumber and operation and formats them like findProcessDefinitionInfos;
     * returns an empty list, not null, when nothing matches.
     */
    @Override
    public List<String> findAllOperationsByDef(Long procDefId) {
        List<String> ret = new ArrayList<>(16);
        QFilter filter1 = new QFilter("processDefinitionId", "=", procDefId);
        QFilter[] filters = new QFilter[] { filter1};
        List<ProcessDefinitionInfoEntity> ops = findByQueryFilters(filters, "entityNumber,operation", null);
        if(ops != null && !ops.isEmpty()){
            for(ProcessDefinitionInfoEntity entity : ops){
                ret.add(String.format("%s-%s", entity.getEntityNumber(), entity.getOperation()));
            }
        }
        return ret;
    }

	/**
	 * Returns one page of grid rows with id, entitynumber and entityname. filterSql is expected to
	 * begin with "AND". Each branch drops the first occurrence of "AND" so the filter can follow
	 * WHERE, for example "AND FID = ?" becomes " FID = ?". paramsList must bind the placeholders
	 * in filterSql in order.
	 */
	@Override
	public DynamicObjectCollection getProcessDefinitionInfosByPage(int start, int limit, String filterSql,
                                                                   List<Object> paramsList) {
        String sql = null;
        if (WfUtils.isEmpty(filterSql)) {
            // Grouping by FENTRABILL gives one row per bill entity, carrying its smallest
            // definition id; no-code flows and disabled definitions are left out.
            sql = "select min(FID) id, FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname from T_WF_PROCDEF where FENABLE = 'enable' AND FTYPE != 'NoCodeFlow' group by FENTRABILL;";
            // top(start + limit) caps the rows read at what the page needs, and start and limit
            // then pick the page; for example start 20 and limit 10 read at most 30 rows.
            try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.queryGridData", DBRoute.workflow, sql, null).top(start + limit)) {
            
            DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
            MainEntityType entityType = null;
            List<String> numberList = new ArrayList<>(results.size());
            for(DynamicObject obj : results) {
                numberList.add(obj.getString("entitynumber"));
            }
            // Keeps only entity numbers that still exist in bos_entitymeta. In this branch the
            // other rows are removed, so a page can hold fewer than limit rows.
            QFilter[] qFilters = new QFilter[]{new QFilter("number", "in", numberList)};
            DynamicObjectCollection filteredResults = QueryServiceHelper.query("bos_entitymeta", "number", qFilters);
            List<String> filteredResultNumberList = new ArrayList<>(filteredResults.size());
            for(DynamicObject filteredResult : filteredResults) {
                filteredResultNumberList.add(filteredResult.getString("number"));
            }
            Iterator<DynamicObject> resultIter = results.iterator();
            while(resultIter.hasNext()) {
                DynamicObject obj = resultIter.next();
                String number = obj.getString("entitynumber");
                if(!filteredResultNumberList.contains(number)) {
                    resultIter.remove();
                    continue;
                }
                // A metadata lookup failure is logged and handled like a missing display name: the
                // entity number itself becomes the name.
                try {
                    entityType = EntityMetadataCache.getDataEntityType(number);
                } catch (Exception e) {
                    entityType = null;
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
                if(entityType == null || entityType.getDisplayName() == null) {
                    obj.set(ENTITYNAME, number);
                } else {
                    obj.set(ENTITYNAME, entityType.getDisplayName().getLocaleValue());
                }
            }
            return results;
            }
		} else if (filterSql.contains("FID")) {
            sql = "SELECT FID id, FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname FROM T_WF_PROCDEF WHERE " + filterSql.replaceFirst("AND", "") + ";";
        	try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.queryGridData", DBRoute.workflow, sql, paramsList.toArray()).top(start + limit)) {
        	
            DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
            MainEntityType entityType = null;
            List<String> numberList = new ArrayList<>(results.size());
            for(DynamicObject obj : results) {
                numberList.add(obj.getString("entitynumber"));
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("number", "in", numberList)};
            DynamicObjectCollection filteredResults = QueryServiceHelper.query("bos_entitymeta", "number", qFilters);
            List<String> filteredResultNumberList = new ArrayList<>(filteredResults.size());
            for(DynamicObject filteredResult : filteredResults) {
                filteredResultNumberList.add(filteredResult.getString("number"));
            }
            Iterator<DynamicObject> resultIter = results.iterator();
            while(resultIter.hasNext()) {
                DynamicObject obj = resultIter.next();
                String number = obj.getString("entitynumber");
                // Unlike the empty-filter branch, rows whose number is missing from bos_entitymeta
                // stay in the page and keep the 'ENTRYBILLNAME' literal as their name.
                if(!filteredResultNumberList.contains(number)) {
                    continue;
                }
                try {
                    entityType = EntityMetadataCache.getDataEntityType(number);
                } catch (Exception e) {
                    entityType = null;
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
                if(entityType == null || entityType.getDisplayName() == null) {
                    obj.set(ENTITYNAME, number);
                } else {
                    obj.set(ENTITYNAME, entityType.getDisplayName().getLocaleValue());
                }
            }
            return results;
        	}
		} else {
            // The filter here applies to form design metadata joined with names in the request
            // language. The language is bound first because the FLOCALEID placeholder comes before
            // the caller's filter in the SQL, so params are the language followed by paramsList.
            String lang = RequestContext.get().getLang().toString();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT A.FNUMBER number, B.FNAME name, A.fmasterid masterid, A.ftype type  FROM T_META_FORMDESIGN A ");
            sb.append("INNER JOIN T_META_FORMDESIGN_L B ON A.FID = B.FID AND B.FLOCALEID = ? ");
            sb.append("WHERE ").append(filterSql.replaceFirst("AND", ""));

            List<Object> params = new ArrayList<>();
            params.add(lang);
            params.addAll(paramsList);

            List<String> numbers = new ArrayList<>();
            Set<String> masteridList = new HashSet<>(1);

            try (DataSet ds = DB.queryDataSet("WfManageCenter.wf_procdefinfo.getEntityNumberAndName", DBRoute.meta,
                    sb.toString(), params.toArray())) {

            for (final Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
            	final Row row = iter.next();
                final String masterid = row.getString("masterid");
                final String type = row.getString("type");
                // A type "2" form with a master id adds its master id to be resolved later, in
                // place of its own number.
                if (WfUtils.isNotEmptyString(masterid) && ("2".equals(type))) {
                	masteridList.add(masterid);
                    continue;
                }
                numbers.add(row.getString("number"));
            }
            }

            // Appends the master forms' numbers so that flows on the master entity are found for
            // its type-2 forms.
            addMasterFormNumbers(masteridList, numbers);

            // Runs the same grouped query as the empty-filter branch, limited to the collected
            // numbers. Here display names are read straight from the metadata cache, with no
            // existence check and no fallback.
            if (!numbers.isEmpty()) {
                sql = "SELECT min(FID) id, FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FTYPE != 'NoCodeFlow' AND FENTRABILL IN ("
                        + getInPlaceholders(numbers.size()) + ") group by FENTRABILL;";
                try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.queryGridData", DBRoute.workflow, sql, numbers.toArray()).top(start + limit)) {
                
                DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
                for (DynamicObject obj : results) {
                    String number = obj.getString("entitynumber");
                    obj.set(ENTITYNAME, EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue());
                }
                return results;
                }
            }
            // When no forms match, the 1!=1 query with top(0) returns an empty collection that
            // still has the grid's columns.
            sql = "SELECT FID id, FENTRABILL entitynumber, 'ENTRYBILLNAME' entityname FROM T_WF_PROCDEF WHERE 1!=1;";
            try (DataSet dataSet = DB.queryDataSet("WfManageCenter.wf_procdefinfo.noGridData", DBRoute.workflow, sql).top(0)) {
            return ORM.create().toPlainDynamicObjectCollection(dataSet, start, limit);
            }
        }
	}
	
	/**
	 * The default counts approval flows only.
	 */
	@Override
    public Set<String> getEntityNumberInProcess() {
        return getEntityNumberInProcess(false);
    }
	
	/**
	 * Returns the distinct entrabill values of enabled definitions, leaving out the free-flow
	 * template key. With isContainBizFlow true every type except NoCodeFlow counts; with false
	 * only AuditFlow does.
	 */
	@Override
	public Set<String> getEntityNumberInProcess(boolean isContainBizFlow){
		Set<String> resultSet = new HashSet<>();
		QFilter qFilter1 = new QFilter("enable", "=", "enable");
		// 包含业务流程时只排除无码流程，否则只查审批流程
		if(isContainBizFlow){
			qFilter1.and(new QFilter("type", "!=", "NoCodeFlow"));
		} else {
			qFilter1.and(new QFilter("type", "=", "AuditFlow"));
		}
		
		QFilter qFilter2 = new QFilter("key", "!=", VariableConstants.FREEFLOWTPLNUMBER);
		
		QFilter[] qFilters = new QFilter[] {qFilter1, qFilter2};
		DynamicObjectCollection processDefDyna = QueryServiceHelper.query("wf_processdefinition", "entrabill", qFilters);

		if (processDefDyna != null && !processDefDyna.isEmpty()) {
			for (DynamicObject processDef : processDefDyna) {
				resultSet.add(processDef.getString("entrabill"));
			}
		}
		
		return resultSet;
	}

	/**
	 * Uses the same three filterSql branches and the same "AND" stripping as
	 * getProcessDefinitionInfosByPage, counting distinct FENTRABILL values. It returns 0 when the
	 * metadata branch finds no form numbers.
	 */
	@Override
	public Long getProcessDefinitionInfosCount(String filterSql, List<Object> paramsList) {
		long count = 0;
		String sql = null;
        if (WfUtils.isEmpty(filterSql)) {
            sql = "select count(DISTINCT FENTRABILL) count from t_wf_procdef where FENABLE = 'enable' AND FTYPE != 'NoCodeFlow' ";
            
            final DataSet ds = DB.queryDataSet("wf_procdefinfo.ProcdefinfoCount", DBRoute.workflow, sql, null);
            try {
	            // A count query yields a single row, so only the first row is read.
	            for (final Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
	                final Row row = iter.next();
	                count = row.getLong("count");
	                break;
	            }
	            return count;  
            } finally {
            	ds.close();
            }
        } else if (filterSql.contains("FID")) {
            sql = "SELECT COUNT(DISTINCT FENTRABILL) COUNT FROM T_WF_PROCDEF WHERE " + filterSql.replaceFirst("AND", "") + ";";
        	
            final DataSet ds = DB.queryDataSet("wf_procdefinfo.ProcdefinfoCount", DBRoute.workflow, sql, paramsList.toArray());
           
            try {
	            for (final Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
	                final Row row = iter.next();
	                count = row.getLong("count");
	                break;
	            }
	            return count; 
            } finally {
            	ds.close();
            }
        } else {
            // Matches the metadata branch of the paging method, but selects no name column; the
            // language join still needs the locale as the first parameter.
            String lang = RequestContext.get().getLang().toString();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT A.FNUMBER number, A.fmasterid masterid, A.ftype type FROM T_META_FORMDESIGN A ");
            sb.append("INNER JOIN T_META_FORMDESIGN_L B ON A.FID = B.FID AND B.FLOCALEID = ? ");
            sb.append("WHERE ").append(filterSql.replaceFirst("AND", ""));

            List<Object> params = new ArrayList<>();
            params.add(lang);
            params.addAll(paramsList);

            List<String> numbers = new ArrayList<>();
            
            Set<String> masteridList = new HashSet<>(1);
            final DataSet ds = DB.queryDataSet("wf_procdefinfo.getEntityNumber", DBRoute.meta,
                    sb.toString(), params.toArray());
            
            try {
	            for (final Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
	            	final Row row = iter.next();
	                final String masterid = row.getString("masterid");
	                final String type = row.getString("type");
	                if (WfUtils.isNotEmptyString(masterid) && ("2".equals(type))) {
	                	masteridList.add(masterid);
	                    continue;
	                }
	                numbers.add(row.getString("number"));
	            }
            } finally {
            	ds.close();
            }

            addMasterFormNumbers(masteridList, numbers);
	
	            if (!numbers.isEmpty()) {
	                sql = "SELECT COUNT(DISTINCT FENTRABILL) COUNT FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FTYPE != 'NoCodeFlow' AND FENTRABILL IN ("
	                        + getInPlaceholders(numbers.size()) + ")";
	                
	                // Each dataset is closed in a finally block because these queries are not
	                // opened with try-with-resources.
	                final DataSet ds1 = DB.queryDataSet("wf_procdefinfo.ProcdefinfoCount", DBRoute.workflow, sql, numbers.toArray());
	                
	                try {
	                    for (final Iterator<Row> iter = ds1.iterator(); iter.hasNext();) {
	                        final Row row = iter.next();
	                        count = row.getLong("count");
	                        break;
	                    }
	                    return count; 
	                } finally {
	                	ds1.close();
	                }
	            }
        }

		return count;
	}

	/**
	 * Maps each entity number to its distinct operations across all info rows. Numbers without any
	 * rows are absent from the map. The placeholders and the bound values both come from iterating
	 * the same set, so they line up in order.
	 */
	@Override
	public Map<String, Set<String>> findAllOperations(Set<String> entityNumbers) {
		Map<String, Set<String>> entityOperMap = new HashMap<>(entityNumbers.size());
		String sql = getFindAllOperationsSQL(entityNumbers);
		DataSet ds = DB.queryDataSet("wf_procdefinfo.findAllOperations", DBRoute.workflow, sql, entityNumbers.toArray());
		try {
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
				Row row = iter.next();
				String entityNumber = row.getString("FENTITYNUMBER");
				String operation = row.getString("FOPERATION");
				Set<String> operations = entityOperMap.get(entityNumber);
				if (operations == null) {
					operations = new HashSet<>();
					entityOperMap.put(entityNumber, operations);
				}
				
				operations.add(operation);
			}
		} finally {
			ds.close();
		}
		
		return entityOperMap;
	}

	/**
	 * Emits one placeholder per entity number, separated by commas; three numbers give "IN
	 * (?,?,?)".
	 */
	private String getFindAllOperationsSQL(Set<String> entityNumbers) {
		int index = 0, size = entityNumbers.size();
		StringBuilder sql = new StringBuilder("SELECT DISTINCT FENTITYNUMBER,FOPERATION FROM T_WF_PROCDEFINFO WHERE FENTITYNUMBER IN (");
		for (String entityNumber : entityNumbers) {
			// 每个实体编码对应一个参数占位符
			sql.append('?');
			if (index < size-1) {
				sql.append(',');
			}
			
			index++;
		}
		
		sql.append(')');
		
		return sql.toString();
	}

	/** Adds the numbers of the master forms that extension forms (type 2) name by id. */
	private void addMasterFormNumbers(Set<String> masteridList, List<String> numbers) {
		// An empty set skips the load; otherwise the master numbers are appended in place to the
		// caller's list.
		if(!masteridList.isEmpty()){
			QFilter[] filters = new QFilter[] {new QFilter("id", "in", masteridList)};
			DynamicObject[] objects = BusinessDataServiceHelper.load("bos_formmeta",  "id, number", filters);
			if(objects != null && objects.length > 0){
				for(DynamicObject obj : objects){
					numbers.add(obj.getString("number"));
				}
			}
		}
	}

	/**
	 * Builds comma-separated placeholders, for example size 3 gives "?,?,?" and size 0 an empty
	 * string. Callers use it only with a non-empty list.
	 */
	private String getInPlaceholders(int size) {
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				placeholders.append(',');
			}
			placeholders.append('?');
		}
		return placeholders.toString();
	}

	/**
	 * Returns the distinct definition ids with an info row for this entity and operation. Unlike
	 * existProcess it neither filters on the enable state nor uses the cache.
	 */
	@Override
	public Set<Long> findProcDefIdsByEntityAndOperation(String entityNumber, String operation) {
		Set<Long> procDefIds = new HashSet<>(16);
		String sql = "SELECT DISTINCT FPROCDEFID FROM T_WF_PROCDEFINFO WHERE FENTITYNUMBER = ? AND FOPERATION = ?;";
		DataSet ds = DB.queryDataSet("wf_procdefinfo.findProcDefIdsByEntityAndOperation", DBRoute.workflow, sql, new Object[]{entityNumber, operation});
		try {
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
				procDefIds.add(iter.next().getLong("FPROCDEFID"));
			}
		} finally {
			ds.close();
		}
		
		return procDefIds;
	}

}
