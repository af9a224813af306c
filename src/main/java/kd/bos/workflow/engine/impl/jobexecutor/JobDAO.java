/*
 * Stores workflow job records in table t_wf_jobrecord, which sits either in the workflow database
 * or in a business entity's own database, chosen by DB route key. The table must exist on a route
 * before insert writes there. createTableAndFilter creates it, with its primary key and indexes,
 * and records in WfCacheHelper that it exists; the finder methods read and fill the same cache.
 * Readers build SELECTs from one shared column list and map each row through setJobInfo. Writers
 * other than insert change lock, state, retry, executor or error columns in a separate
 * transaction, logging failures instead of rethrowing them.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.relservice.BusinessObjectQueryHelper;

public class JobDAO {

	/**
	 * Last column of the insert and select lists, so it has a leading space and no trailing comma.
	 */
	private static final String FBIZTRACENO = " FBIZTRACENO";

	private static final String KEYWORD_UPDATE = "update ";

	private static final String KEY_WHERE_FID = " where fid = ?";

	private static final String KEYWORD_FROM = " from ";

	/**
	 * Each FIELD_ constant carries two leading spaces and a trailing comma, so the constants can
	 * be concatenated straight into a column list.
	 */
	private static final String FIELD_FRETRIES = "  FRETRIES,";

	private static final String FIELD_FEXECUTOR  = "  FEXECUTOR,";
	
	private static final String FIELD_FROOTJOBID = "  FROOTJOBID,";
	
	private static final String FIELD_FSOURCE = "  FSOURCE,";
	
	private static final String FIELD_FSTATE= "  FSTATE,";
	
	private static final String FIELD_FROOTTRACENO = "  FROOTTRACENO,";
	
	private static final String FIELD_FMODIFYDATE = "  FMODIFYDATE,";
	
	private static final String FIELD_FCREATEDATE = "  FCREATEDATE,";
	
	private static final String FIELD_FELEMENTID = "  FELEMENTID,";
	
	private static final String FIELD_FENTITYNUMBER = "  FENTITYNUMBER,";
	
	private static final String FIELD_FOPERATION = "  FOPERATION,";
	
	private static final String FIELD_FBUSINESSKEY = "  FBUSINESSKEY,";
	
	private static final String FIELD_FHANDLERCFG = "  FHANDLERCFG,";
	
	private static final String FIELD_FHANDLERTYPE = "  FHANDLERTYPE,";
	
	private static final String FIELD_FEXCEPTIONMSG = "  FEXCEPTIONMSG,";
	
	private static final String FIELD_FPROCDEFID = "  FPROCDEFID,";
	
	private static final String FIELD_FPROCESSINSTANCEID = "  FPROCESSINSTANCEID,";
	
	private static final String FIELD_FEXECUTIONID = "  FEXECUTIONID,";
	
	private static final String FIELD_FLOCKOWNERID = "  FLOCKOWNERID,";
	
	private static final String FIELD_FLOCKEXPTIME = "  FLOCKEXPTIME,";
	
	private static final String FIELD_FTYPE = "  FTYPE,";
	
	private static final String FIELD_FID = "  FID,";
	
	protected static Log logger = LogFactory.getLog(JobDAO.class);

	public static final String JOBTABLENAME = "t_wf_jobrecord";

	/**
	 * Most text and id columns are NOT NULL with a blank or zero default, which is why
	 * getInsertParam maps empty strings to a blank and null Longs to 0. A new row gets FRETRIES 3
	 * unless a value is supplied.
	 */
	private static final String CREATEJOBSQL = "CREATE TABLE t_wf_jobrecord (" 
			+ "  FID bigint NOT NULL DEFAULT 0,"
			+ "  FTYPE varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FLOCKEXPTIME datetime DEFAULT NULL,"
			+ "  FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FEXCLUSIVE char(1) DEFAULT NULL,"
			+ "  FEXECUTIONID bigint NOT NULL DEFAULT 0,"
			+ "  FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0,"
			+ "  FPROCDEFID bigint NOT NULL DEFAULT 0,"
			+ "  FRETRIES int NOT NULL DEFAULT 3,"
			+ "  FEXCEPTIONMSG NCLOB ,"
			+ "  FDUEDATE datetime DEFAULT NULL,"
			+ "  "
			+ "  FREPEAT varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FHANDLERCFG NCLOB,"
			+ "  FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ',"
			+ "  FOPERATION varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ',"
			+ "  FELEMENTID varchar(80) NOT NULL DEFAULT ' ',"
			+ "  FCREATEDATE datetime DEFAULT NULL,"
			+ "  FMODIFYDATE datetime DEFAULT NULL,"
			+ "  FSRCJOBID bigint NOT NULL DEFAULT 0,"
			+ "  FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FExecutor varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FSUCCESS char(1) NOT NULL DEFAULT '0',"
			+ "  fendtime datetime DEFAULT NULL,"
			+ "  fduration bigint NOT NULL DEFAULT 0,"
			+ "  fstate varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FSOURCE varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FROOTJOBID bigint NOT NULL DEFAULT 0,"
			+ "  FBIZTRACENO varchar(255) NOT NULL DEFAULT ' ',"
			+ "  FORGUNITID BIGINT NOT NULL DEFAULT 0 ,"
			+ "  FORGVIEWID VARCHAR(50) NOT NULL DEFAULT ' '"
			+ "  )";

	/**
	 * Run after CREATEJOBSQL, since the constraint needs the table to exist.
	 */
	private static final String ADDPRIMARYKEY = "ALTER TABLE t_wf_jobrecord ADD CONSTRAINT pk_job1 PRIMARY KEY (FID)";

	/**
	 * Lists 22 columns against 22 placeholders; getInsertParam must return its values in exactly
	 * this column order. FEXECUTOR is not inserted and keeps its blank default.
	 */
	private static final String INSERTJOBSQL = "insert into t_wf_jobrecord(" + FIELD_FID + FIELD_FTYPE
			+ FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID + FIELD_FEXECUTIONID + FIELD_FPROCESSINSTANCEID
			+ FIELD_FPROCDEFID + FIELD_FEXCEPTIONMSG + FIELD_FHANDLERTYPE + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY
			+ FIELD_FOPERATION + FIELD_FENTITYNUMBER + FIELD_FELEMENTID + FIELD_FCREATEDATE + FIELD_FMODIFYDATE
			+ FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE 
			+ FIELD_FROOTJOBID+"FRETRIES," + FBIZTRACENO
			+ ") values("+"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"+")";
	
	private static final String SELECT = "select ";
	
	private static final String FTYPE = "FTYPE";

	/**
	 * Debug message used when a route's database lacks the job table; %s takes the route key.
	 */
	private static final String CANNOT_FIND_TABLE = "cannot find t_wf_jobrecord in %s";
	
	/**
	 * Shared column list for every SELECT here; setJobInfo reads each row by these names, so a
	 * column read there must also appear here.
	 */
	private static final String SELECT_COMMENT_FIELDS = FIELD_FID+FIELD_FTYPE+FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID+FIELD_FEXECUTIONID + FIELD_FPROCESSINSTANCEID+FIELD_FPROCDEFID+FIELD_FEXCEPTIONMSG+FIELD_FHANDLERTYPE+FIELD_FHANDLERCFG +FIELD_FBUSINESSKEY+ FIELD_FOPERATION+ FIELD_FENTITYNUMBER + FIELD_FELEMENTID+FIELD_FCREATEDATE+FIELD_FMODIFYDATE+FIELD_FROOTTRACENO+FIELD_FSTATE+FIELD_FSOURCE + FIELD_FROOTJOBID+FIELD_FRETRIES+FIELD_FEXECUTOR + FBIZTRACENO;
	
	private static final String IDX_WF_JOBRECORD_LOCKSTATE = "IDX_WF_JOBRECORD_LOCKSTATE";
	
	private static final String LOCKTIME="FLOCKEXPTIME,FSTATE";
	
	private static final String WFJOBRECORD="t_wf_jobrecord";
	
	  /**
	   * Creates the index only if KSQL_INDEXES has no entry under its name, so running it again is
	   * harmless. The format fills in the name twice, then table and columns, giving an index on
	   * t_wf_jobrecord (FLOCKEXPTIME,FSTATE) that suits the expired-job query.
	   */
	  private static final String SQLWF = String.format(
			 new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
			 .append(';').toString(), IDX_WF_JOBRECORD_LOCKSTATE, IDX_WF_JOBRECORD_LOCKSTATE,WFJOBRECORD,LOCKTIME);

	 private static final String IDX_WF_JOBREC_BUSKEY_STATE = "IDX_WF_JOBREC_BUSKEY_STATE";

	    private static final String IDX_WF_JOBRECORD_EXECUTION = "IDX_WF_JOBRECORD_EXECUTION";

	    private static final String IDX_WF_JOBRECORD_HANDLERTYPE = "IDX_WF_JOBRECORD_HANDLERTYPE";

	    private static final String IDX_WF_JOBRECORD_PROCDEF = "IDX_WF_JOBRECORD_PROCDEF";

	    private static final String IDX_WF_JOBRECORD_PROCINST = "IDX_WF_JOBRECORD_PROCINST";

	    private static final String IDX_WF_JOBRECORD_ROOTJOBID = "IDX_WF_JOBRECORD_ROOTJOBID";
	    private static final String BUSINESSKEY = "FBUSINESSKEY,FSTATE";
	    private static final String HANDLERTYPE ="FHANDLERTYPE";
	    private static final String EXECUTIONID = "FEXECUTIONID";
	    private static final String PROCDEFID = "FPROCDEFID";
	    private static final String PROCESSINSTANCEID = "FPROCESSINSTANCEID";
	    private static final String ROOTJOBID = "FROOTJOBID";
	      
	 /**
	  * Same guarded pattern as SQLWF, over (FBUSINESSKEY,FSTATE), which the business-key lookups
	  * filter on.
	  */
	 private static final String SQLWF1 = String.format(
	             new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
	             .append(';').toString(), IDX_WF_JOBREC_BUSKEY_STATE, IDX_WF_JOBREC_BUSKEY_STATE,WFJOBRECORD,BUSINESSKEY);
	                 
	 private static final String SQLWF2 = String.format(
	             new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
	             .append(';').toString(), IDX_WF_JOBRECORD_EXECUTION, IDX_WF_JOBRECORD_EXECUTION,WFJOBRECORD,EXECUTIONID);
	  
	      
	  private static final String SQLWF3 = String.format(
		 new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
		 .append(';').toString(), IDX_WF_JOBRECORD_HANDLERTYPE, IDX_WF_JOBRECORD_HANDLERTYPE,WFJOBRECORD,HANDLERTYPE);
	    
	 private static final String SQLWF4 = String.format(
	         new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
	         .append(';').toString(), IDX_WF_JOBRECORD_PROCDEF, IDX_WF_JOBRECORD_PROCDEF,WFJOBRECORD,PROCDEFID);
	         
	 private static final String SQLWF5 = String.format(
	         new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
	         .append(';').toString(), IDX_WF_JOBRECORD_PROCINST, IDX_WF_JOBRECORD_PROCINST,WFJOBRECORD,PROCESSINSTANCEID);
	            
	 private static final String SQLWF6 = String.format(
	         new StringBuilder(32).append("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s )")
	         .append(';').toString(), IDX_WF_JOBRECORD_ROOTJOBID, IDX_WF_JOBRECORD_ROOTJOBID,WFJOBRECORD,ROOTJOBID);
	      
	 
	/**
	 *@描述:添加定时任务信息
	 */
	public void insert(List<JobEntity> jobs,String operation, String entityNumber) {
		// The entity's route key decides both the target database and each job's source value.
		MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
		List<Object[]> params = new ArrayList<>(jobs.size());
		for (JobEntity job : jobs) {
			// Overwrites any source already set on the job, so later reads can map the job back to
			// this route.
			job.setSource(JobHandleStrategyFactory.genenateSource(entity.getDBRouteKey()));
			params.add(getInsertParam(job,operation,entityNumber));
		}
		// An empty job list skips the batch call entirely.
		if(!params.isEmpty()) {
			DB.executeBatch(DBRoute.of(entity.getDBRouteKey()), INSERTJOBSQL, params);
		}
	}
	
	/**
	 * <p>创建表并过滤流程实体（不需要表结构的）</p>
	 */
	public Collection<DynamicObject> createTableAndFilter(String operation,String entityNumber,Map<String,DynamicObject> objsMap) {
		// A null or empty map returns an empty list before any metadata or cache access.
		if(objsMap == null || objsMap.isEmpty()){
			return Collections.emptyList();
		}
		MainEntityType entity = BusinessObjectQueryHelper.getDataEntityType(entityNumber);
		// Only routes other than the workflow database are registered as job sources; the entity's
		// app id is registered in every case.
		if(!DBRoute.workflow.getRouteKey().equalsIgnoreCase(entity.getDBRouteKey())) {
			WfCacheHelper.putJobSourceOfDBRouteKey(entity.getDBRouteKey());
		}
		WfCacheHelper.putJobSourceOfAppId(entity.getAppId());
		// A cache hit skips the existence check and the DDL altogether.
		boolean exist = WfCacheHelper.existWfJobRecordTable(entity.getDBRouteKey());
		if(!exist) {
			boolean existTable = DB.exitsTable(DBRoute.of(entity.getDBRouteKey()), JOBTABLENAME);
			if(!existTable) {
				// Order matters: table, then primary key, then the seven guarded index statements,
				// and only after all of them the cache flag. If a statement fails, the flag stays
				// unset and the next call checks the table again.
				DB.execute(DBRoute.of(entity.getDBRouteKey()), CREATEJOBSQL);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), ADDPRIMARYKEY);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF1);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF2);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF3);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF4);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF5);
				DB.execute(DBRoute.of(entity.getDBRouteKey()), SQLWF6);
				WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
			}else {
				WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
			}
		}
		// Every map value is returned; nothing is removed from the map.
		return objsMap.values();
	}

	/**
	 * Builds a quoted SQL IN list, for example ["k1","k2"] becomes ('k1','k2'); a null or empty
	 * list gives an empty string.
	 */
	private String getBusinessKeys(List<String> subList) {
		String businessKeys = "";
		if(subList != null && !subList.isEmpty()){
			StringBuilder businesskeysSB = new StringBuilder();
			businesskeysSB.append('(');
			for (String s : subList) {
				businesskeysSB.append('\'').append(s).append('\'').append(',');
			}
			if(businesskeysSB.length() > 1){
				// Drops the trailing comma before closing the parenthesis.
				businessKeys = businesskeysSB.substring(0, businesskeysSB.length() - 1) + ")";
			}
		}
		return businessKeys;
	}
	
	/**
	 * Side effect: a job with no root job id becomes its own root, so getRootJobId afterwards
	 * returns its id.
	 */
	private Object[] getInsertParam(JobEntity job,String operation, String entityNumber) {
		Long id = job.getId();
		if (WfUtils.isEmpty(job.getRootJobId())) {
			job.setRootJobId(id);
		}
		// One timestamp serves as both create and modify date, so the two are equal on insert.
		Date date = WfUtils.now();
		// Every new row is written in state CREATED, whatever state the entity holds.
		return new Object[] { id, rightVal(job.getJobType()), job.getLockExpirationTime(), rightVal(job.getLockOwnerId()),
				rightVal(job.getExecutionId()), rightVal(job.getProcessInstanceId()),rightVal(job.getProcessDefinitionId()),
				rightVal(job.getExceptionMessage()), rightVal(job.getJobHandlerType()),
				rightVal(job.getJobHandlerConfiguration()), rightVal(job.getBusinessKey()), rightVal(operation),
				rightVal(entityNumber), rightVal(job.getElementId()), date, date,
				rightVal(job.getRootTraceNo()),JobStateEnum.CREATED.getNumber(), rightVal(job.getSource()), rightVal(job.getRootJobId()),job.getRetries(),
				rightVal(job.getBizTraceNo())
				 };
	}
	/**
	 * Blank for empty input, matching the NOT NULL DEFAULT ' ' text columns.
	 */
	private String rightVal(String val){
		return WfUtils.isEmpty(val) ? " " : val;
	}
	/**
	 * Null becomes 0, matching the NOT NULL DEFAULT 0 id columns.
	 */
	private Long rightVal(Long val){
		return val == null ? 0L : val;
	}

	/**
	 * <p>查询job状态</p>
	*/
	public JobStateEnum getJobStatus(Long id, String dbRoute) {
		StringBuilder sb = new StringBuilder();
		sb.append(SELECT).append("fstate").append(KEYWORD_FROM).append(JOBTABLENAME).append(KEY_WHERE_FID);
		String status = DB.query(DBRoute.of(dbRoute), sb.toString(), new Object[] { id}, new ResultSetHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				if (rs.next()) {
					return rs.getString("fstate");
				} else {
					return null;
				}
			}
		});
		if (null != status) {
			// Returns null when no row matches. A stored state is matched against each enum number
			// first; one that is neither a number nor a constant name makes valueOf throw
			// IllegalArgumentException.
			for (JobStateEnum state : JobStateEnum.values()) {
				if (status.equals(state.getNumber())) {
					return state;
				}
			}
			return JobStateEnum.valueOf(JobStateEnum.class, status);
		}
		return null;
	}
	/**
	 * 从对于DBRoute数据库中删除job
	 * @param jobEntity
	 */
	public void deleteJob(JobEntity jobEntity){
		// The job's source string is turned back into the route key it was created with.
		String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
		// 不是流程库的，删除远端库中的job
		if(!DBRoute.workflow.getRouteKey().equals(dbKey)){
			String sql = "delete from "+JOBTABLENAME+" where fid = ?";
			// Runs in its own new transaction, so a failed delete rolls back only itself. The
			// exception is logged and not rethrown, and jobs on the workflow route are not deleted
			// here at all.
			TXHandle h = TX.beginNew();
			try
			{
				DB.execute(DBRoute.of(dbKey), sql, new Object[]{jobEntity.getId()});
			}
			catch (Exception e)
			{
				h.markRollback();
				logger.warn(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
			}
			finally {
				h.end();
			}
		}
		
	}
	
	/**
	 * Returns null when no row has this id, otherwise a JobEntityImpl filled by setJobInfo.
	 */
	public JobEntity findById(Long id,String dbKey) {
		StringBuilder sb = new StringBuilder();
		sb.append(SELECT).append(SELECT_COMMENT_FIELDS).append(KEYWORD_FROM).append(JOBTABLENAME).append(KEY_WHERE_FID);
		String sql = sb.toString();
		return DB.query(DBRoute.of(dbKey), sql, new Object[] { id }, new ResultSetHandler<JobEntity>() {

			@Override
			public JobEntity handle(ResultSet rs) throws SQLException {
				JobEntity job = null;
				if (rs.next()) {
					job = new JobEntityImpl();
					setJobInfo(rs, job);
				}
				return job;
			}
		});
	}
	/**
	 * 是否存在 true 存在
	 * @param id
	 * @return
	 */
	public boolean exist(Long id,String routeKey) {
		// The DataSet is closed by try-with-resources; a null DataSet counts as not existing.
		try (DataSet ds = DB.queryDataSet("dbKey.exist", DBRoute.of(routeKey), "select fid from " + JOBTABLENAME + " where fid = ?", new Object[] { id })) {
			return ds == null ? false : ds.iterator().hasNext();
		}
	}

	/**
	 * <p>根据businesskey来查询所有的job</p>
	* @return 返回空集合
	*/
	public List<JobEntity> findByBusinessKey(String businessKey,String dbKey) {
		// Same table check as the other finders: a cache hit skips it; otherwise a missing table
		// unregisters the route as a job source and returns an empty list, and a found table is
		// cached.
		boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
		if(!exist) {
			boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
			if(!existTable) {
				WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);// 标记还原
				logger.debug(String.format(CANNOT_FIND_TABLE,dbKey));
				return Collections.emptyList();
			}
			WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(SELECT).append(SELECT_COMMENT_FIELDS).append(KEYWORD_FROM).append(JOBTABLENAME).append(" where fbusinesskey = ?");
		String sql = sb.toString();
		return DB.query(DBRoute.of(dbKey), sql, new Object[] {businessKey }, new ResultSetHandler<List<JobEntity>>() {

			@Override
			public List<JobEntity> handle(ResultSet rs) throws SQLException {
				JobEntity job = null;
				List<JobEntity> ret=new ArrayList<JobEntity>(16);
				while (rs.next()) {
					String jobType = rs.getString(FTYPE);
					// Rows whose FTYPE is "event" are built with the "evt_job" constructor
					// argument; all others use the default constructor.
					if("event".equals(jobType)){
						job = new JobEntityImpl("evt_job");
					}else{
						job = new JobEntityImpl();
					}
					setJobInfo(rs, job);
					ret.add(job);
				}
				return ret;
			}
		});
	}
	/**
	 * <p>根据businesskey来查询所有的维护任务</p>
	* @return 返回空集合
	*/
    public List<JobEntity> findRunningAddressJobByBusinessKey(String businessKey, String dbKey) {
        // Repeats the cached table check of findByBusinessKey, with the same empty-list outcome on
        // a missing table.
        boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
        if (!exist) {
            boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
            if (!existTable) {
                WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
                logger.debug(String.format(CANNOT_FIND_TABLE, dbKey));
                return Collections.emptyList();
            }
            WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(SELECT).append(SELECT_COMMENT_FIELDS).append(KEYWORD_FROM).append(JOBTABLENAME)
            .append(" WHERE FBUSINESSKEY = ? AND FHANDLERTYPE = ? AND FSTATE NOT IN (?, ?)");
        String sql = sb.toString();
        return DB.query(DBRoute.of(dbKey), sql, new Object[] {businessKey, "address-process-event",
            JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber()}, new ResultSetHandler<List<JobEntity>>() {

            @Override
            public List<JobEntity> handle(ResultSet rs) throws SQLException {
                JobEntity job = null;
                List<JobEntity> ret = new ArrayList<JobEntity>(16);
                while (rs.next()) {
                    String jobType = rs.getString(FTYPE);
                    if ("event".equals(jobType)) {
                        job = new JobEntityImpl("evt_job");
                    } else {
                        job = new JobEntityImpl();
                    }
                    setJobInfo(rs, job);
                    ret.add(job);
                }
                return ret;
            }

        });
    }
	public List<JobEntity> findExpiredJobs(String dbKey) {
		boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
		if(!exist) {
			boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
			if(!existTable) {
				WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);// 标记还原
				logger.debug(String.format(CANNOT_FIND_TABLE,dbKey));
				return Collections.emptyList();
			}
			WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
		}
		// Row limit from configuration key acquire.limit; a missing value or one that does not
		// parse as an int leaves the default of 50.
		Object val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
		int limit = 50;
		try {
			if (val != null)
				limit = Integer.parseInt(String.valueOf(val));
		} catch (Exception e) {
			logger.error("val在limit类型转换时出错！原因：%s"+e.getMessage());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(SELECT);
		// The limit is put into the SQL text as TOP n, not bound as a parameter.
		sb.append(String.format("top %s ", limit));
		sb.append(SELECT_COMMENT_FIELDS).append(KEYWORD_FROM).append(JOBTABLENAME).append(
			" where FLOCKEXPTIME >= ? and FLOCKEXPTIME <= ? and fstate in ('created','received','executing') order by FLOCKEXPTIME asc ");

		String sql = sb.toString();
		try {
			Date date = WfUtils.now();
			val = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ACQUIRESTEP);
			// Window length in days, 3 by default or taken from the acquire-step setting; a value
			// that does not parse keeps 3.
			int step = 3;
			try {
				  if (val != null)
				     step = Integer.parseInt(String.valueOf(val));
				} catch (Exception e) {
				  logger.warn(e.getMessage());
				}
			// The 24L promotes the product to long, so large step values do not overflow int. With
			// step 3 the window starts 3 × 86,400,000 = 259,200,000 ms before now.
			Date startTime = new Date(date.getTime() - step * 24L * 60L * 60L * 1000L);
			logger.debug(String.format("findExpiredJobs in databse[%s]", dbKey));
			return DB.query(DBRoute.of(dbKey), sql, new Object[] { startTime, date}, new ResultSetHandler<List<JobEntity>>() {

				@Override
				public List<JobEntity> handle(ResultSet rs) throws SQLException {
					List<JobEntity> ret = new ArrayList<JobEntity>(16);
					while (rs.next()) {
						JobEntity job = new JobEntityImpl();
						setJobInfo(rs, job);
						ret.add(job);
					}
					return ret;
				}
			});
		} catch (Exception e) {
			// Any failure yields an empty list. Only a missing-table error code also unregisters
			// the route as a job source, so it is not polled again until it is registered anew.
			if (e instanceof KDException && ((KDException) e).getErrorCode() != null && "bos.sQLTableNotExist".equalsIgnoreCase(((KDException) e).getErrorCode().getCode())) {
				WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
			}
			logger.error(WfUtils.getExceptionStacktrace(e));
			return Collections.emptyList();
		}
	}

	/**
	 * Writes lock expiry, lock owner, retries and state for one id, whatever the row's current
	 * state, in a separate transaction; failures are logged and swallowed.
	 */
	public void update(String dbKey, JobEntity entity) {
		String sql = "update " + JOBTABLENAME + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ?";
		TXHandle h = TX.requiresNew();
		try
		{
			DB.execute(DBRoute.of(dbKey), sql,
					new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId() });
		}
		catch (Exception e)
		{
			h.markRollback();
			logger.warn(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
		}
		finally {
			h.close();
		}
	}
	public void update(String dbKey, List<Object[]> params) {
	    // Each params entry must be {lockExpiry, lockOwner, retries, state, id} in that order.
	    // Rows already completed or errored are left untouched.
	    String sql = "update " + JOBTABLENAME + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ? and fstate in ('created','received','executing')";
	    TXHandle h = TX.requiresNew();
	    try {
	        // Sends the statements in batches of 100 rows; one failure rolls back the whole
	        // transaction.
	        WfDBUtils.executeBatch(DBRoute.of(dbKey), sql, params, 100);
	    } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("删除远端库中的db[%s]失败，失败原因：[%s]", dbKey, e.getMessage()));
	    } finally {
            h.close();
        }
	}

	public void updateState(String dbKey,ExecuteJob entity) {
		// Records which executor took the job, its new state and its root trace number, in a
		// separate transaction.
		String sql = "update t_wf_jobrecord set FEXECUTOR = ?,FSTATE = ?,FROOTTRACENO=? where fid = ?";
		TXHandle h = TX.requiresNew();
		try
		{
			DB.execute(DBRoute.of(dbKey), sql,
					new Object[] {  entity.getExecutor(),entity.getState(),entity.getRootTraceNo(),entity.getId() });
		}
		catch (Exception e)
		{
			h.markRollback();
			logger.warn(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
		}
		finally {
			h.close();
		}
	}
	   
	/**
	 * Reads by column name, so column order in the SELECT does not matter. Per JDBC, getLong and
	 * getInt give 0 for SQL NULL.
	 */
	private void setJobInfo(ResultSet rs,JobEntity job) throws SQLException{
		job.setId(rs.getLong("FID"));
		job.setJobType(rs.getString("FTYPE"));
		// getTimestamp keeps the time of day of the lock expiry, as for the create and modify
		// dates below.
		job.setLockExpirationTime(rs.getTimestamp("FLOCKEXPTIME"));
		job.setLockOwnerId(rs.getString("FLOCKOWNERID"));
		job.setExecutionId(rs.getLong("FEXECUTIONID"));
	    job.setProcessDefinitionId(rs.getLong("FPROCDEFID"));
		job.setProcessInstanceId(rs.getLong("FPROCESSINSTANCEID"));
		job.setExceptionMessage(rs.getString("FEXCEPTIONMSG"));
		job.setJobHandlerType(rs.getString("FHANDLERTYPE"));
		job.setJobHandlerConfiguration(rs.getString("FHANDLERCFG"));
		job.setBusinessKey(rs.getString("FBUSINESSKEY"));
		job.setOperation(rs.getString("FOPERATION"));
		job.setEntityNumber(rs.getString("FENTITYNUMBER"));
		job.setElementId(rs.getString("FELEMENTID"));
		job.setCreateDate(rs.getTimestamp("FCREATEDATE"));
		job.setModifyDate(rs.getTimestamp("FMODIFYDATE"));
		job.setRootTraceNo(rs.getString("FROOTTRACENO"));
		job.setState(rs.getString("FSTATE"));
		job.setSource(rs.getString("FSOURCE"));
		job.setRootJobId(rs.getLong("FROOTJOBID"));
		job.setRetries(rs.getInt("FRETRIES"));
		job.setBizTraceNo(rs.getString("FBIZTRACENO"));
		job.setExecutor(rs.getString("FEXECUTOR"));
	}

	/**
	 * <p>更新任务错误信息</p>
	*/
	public void updateErrorMsg(String dbKey, Long taskId, String error) {
		String sql = "update " + JOBTABLENAME + " set FEXCEPTIONMSG = ? where fid = ?";
		// Separate transaction; a failed write is logged and not rethrown.
		TXHandle h = TX.beginNew();
		try
		{
			DB.execute(DBRoute.of(dbKey), sql,
					new Object[] { error,taskId});
		}
		catch (Exception e)
		{
			h.markRollback();
			logger.warn(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
		}
		finally {
			h.end();
		}
		
	}

	public List<ExecuteJob> findByIds(final List<Long> ids,String dbKey){
		// Null or empty input returns null, not an empty list.
		if(ids == null || ids.size() ==0){
			return null;
		}
		final int size = ids.size();
		final List<ExecuteJob> list = new ArrayList<>(size);
		// A single id goes through findById, so the list holds null when that id has no row.
		if(size == 1){
			list.add(findById(ids.get(0), dbKey));
			return list;
		}
		StringBuilder sql = new StringBuilder();
		sql.append(SELECT).append(SELECT_COMMENT_FIELDS)
				.append(KEYWORD_FROM).append(JOBTABLENAME)
				.append(" where fid in (");
		int length = ids.size();
		// One placeholder per id, for example three ids give " ?, ?, ?".
		for(int i = 0; i< length; i++){
			sql.append(" ?");
			if(i != length - 1){
				sql.append(',');
			}
		}
		sql.append(')');
		return DB.query(DBRoute.of(dbKey), sql.toString(), ids.toArray(), new ResultSetHandler<List<ExecuteJob>>() {
			@Override
			public List<ExecuteJob> handle(ResultSet rs) throws SQLException {
				JobEntity job = null;
				// Rows are added in the order the database returns them, not in the order of ids,
				// and ids with no row are left out.
				while(rs.next()){
					job = new JobEntityImpl();
					setJobInfo(rs,job);
					list.add(job);
				}
				return list;
			}
		});
	}

}
