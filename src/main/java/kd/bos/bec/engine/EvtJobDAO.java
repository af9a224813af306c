/*
 * Stores and reads event job records in table t_evt_jobrecord on a chosen database route. insert
 * creates the table, its primary key and seven indexes the first time a route is seen, then
 * batch-inserts the jobs. findExpiredJobs reads a bounded batch of jobs whose lock has expired and
 * which are still in the created, pre-executing or executing state. The update, delete and
 * error-message methods each run in their own transaction handle, and they log failures instead of
 * rethrowing them. The WfCacheHelper set of route keys known to hold the table is filled by insert
 * and findExpiredJobs, and it is cleared when the table turns out to be missing.
 */
package kd.bos.bec.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class EvtJobDAO {

    protected static Log logger = LogFactory.getLog(EvtJobDAO.class);

    private static final String JOBTABLENAME = "t_evt_jobrecord";
    private static final String UPDATE = "update ";

    /**
     * Run after CREATEJOBSQL, because the constraint needs the table to exist.
     */
    private static final String ADDPRIMARYKEY = ""
            + "ALTER TABLE t_evt_jobrecord ADD CONSTRAINT PK_EVT_JOBRECORD PRIMARY KEY (FID)";
    /**
     * Most string columns default to a single space and most numeric columns default to 0, which
     * matches what rightVal writes for empty values. FRETRIES defaults to 3.
     */
    private static final String CREATEJOBSQL = "" + "CREATE TABLE t_evt_jobrecord (" + "  FID bigint NOT NULL DEFAULT 0, "
            + " FTYPE varchar(30) NOT NULL DEFAULT ' ', " + " FLOCKEXPTIME datetime DEFAULT NULL, "
            + " FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ', " + " FEXCLUSIVE char(1) DEFAULT NULL, "
            + " FEXECUTIONID bigint NOT NULL DEFAULT 0, " + " FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0, "
            + " FPROCDEFID bigint NOT NULL DEFAULT 0, " + " FRETRIES int NOT NULL DEFAULT 3, "
            + " FEXCEPTIONMSG NCLOB , " + " FDUEDATE datetime DEFAULT NULL,  "
            + "  FREPEAT varchar(30) NOT NULL DEFAULT ' ', " + " FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ', "
            + " FHANDLERCFG NCLOB, " + " FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ', "
            + " FOPERATION varchar(100) NOT NULL DEFAULT ' ', " + " FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ', "
            + " FELEMENTID varchar(80) NOT NULL DEFAULT ' ', " + " FCREATEDATE datetime DEFAULT NULL, "
            + " FMODIFYDATE datetime DEFAULT NULL, " + " FSRCJOBID bigint NOT NULL DEFAULT 0, "
            + " FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ', " + " FExecutor varchar(100) NOT NULL DEFAULT ' ', "
            + " FSUCCESS char(1) NOT NULL DEFAULT '0', " + " fendtime datetime DEFAULT NULL, "
            + " fduration bigint NOT NULL DEFAULT 0, " + " fstate varchar(100) NOT NULL DEFAULT ' ', "
            + " FSOURCE varchar(100) NOT NULL DEFAULT ' ', " + " FSRCTRACEID varchar(100) NOT NULL DEFAULT ' ', "
            + " FBIZKEY varchar(500) NOT NULL DEFAULT ' ', " + " FROOTEVENTINSTID bigint NOT NULL DEFAULT 0, "
            + " FROOTJOBID bigint NOT NULL DEFAULT 0 " + " )";

    /**
     * The 24 placeholders must stay in the same order as the array built by getInsertParam.
     * Columns not listed here, such as FEXECUTOR, FDUEDATE and FSUCCESS, take their table
     * defaults.
     */
    private static final String INSERTJOBSQL = "insert into t_evt_jobrecord( " + " FID, " + " FTYPE, " + " FLOCKEXPTIME, "
            + " FLOCKOWNERID, " + " FEXECUTIONID, " + " FPROCESSINSTANCEID, " + " FPROCDEFID, " + " FEXCEPTIONMSG, "
            + " FHANDLERTYPE, " + " FHANDLERCFG, " + " FBUSINESSKEY, " + " FOPERATION, " + " FENTITYNUMBER, "
            + " FELEMENTID, " + " FCREATEDATE, " + " FMODIFYDATE, " + " FROOTTRACENO, " + " FSTATE, " + " FSOURCE, "
            + " FROOTJOBID, FRETRIES, FBIZKEY, FSRCTRACEID,FROOTEVENTINSTID" + " ) values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" + ")";

    private static final String IDX_EVT_JOBRECORD_LOCKSTATE = "IDX_EVT_JOBRECORD_LOCKSTATE";
    private static final String LOCKTIME = "FLOCKEXPTIME,FSTATE";
    private static final String EVTJOBRECORD = "t_evt_jobrecord";
    /**
     * Each index statement first checks KSQL_INDEXES for the index name, so it does not try to
     * create the index a second time. This index on lock expiry and state matches the filter in
     * findExpiredJobs.
     */
    private static final String SQLEVT = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_LOCKSTATE, IDX_EVT_JOBRECORD_LOCKSTATE, EVTJOBRECORD, LOCKTIME);

    private static final String IDX_EVT_JOBREC_BUSKEY_STATE = "IDX_EVT_JOBREC_BUSKEY_STATE";
    private static final String IDX_EVT_JOBRECORD_CREATEDATE = "IDX_EVT_JOBRECORD_CREATEDATE";
    private static final String IDX_EVT_JOBRECORD_HANDTYPE = "IDX_EVT_JOBRECORD_HANDTYPE";
    private static final String IDX_EVT_JOBRECORD_ROOTEVTID = "IDX_EVT_JOBRECORD_ROOTEVTID";
    private static final String IDX_EVT_JOBRECORD_ROOTJOBID = "IDX_EVT_JOBRECORD_ROOTJOBID";
    private static final String IDX_EVT_JOBRECORD_ROOTTRACE = "IDX_EVT_JOBRECORD_ROOTTRACE";
    private static final String BUSINESSKEY = "FBUSINESSKEY,FSTATE";
    private static final String CREATEDATE = "FCREATEDATE";
    private static final String HANDLERTYPE = "FHANDLERTYPE";
    private static final String ROOTEVENTINSTID = "FROOTEVENTINSTID";
    private static final String FROOTJOBID = "FROOTJOBID";
    private static final String FROOTTRACENO = "FROOTTRACENO";
    /**
     * SQLEVT1 to SQLEVT6 reuse the same guarded template, each with one index name and one column
     * list.
     */
    private static final String SQLEVT1 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBREC_BUSKEY_STATE, IDX_EVT_JOBREC_BUSKEY_STATE, EVTJOBRECORD, BUSINESSKEY);
    private static final String SQLEVT2 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_CREATEDATE, IDX_EVT_JOBRECORD_CREATEDATE, EVTJOBRECORD, CREATEDATE);
    private static final String SQLEVT3 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_HANDTYPE, IDX_EVT_JOBRECORD_HANDTYPE, EVTJOBRECORD, HANDLERTYPE);
    private static final String SQLEVT4 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_ROOTEVTID, IDX_EVT_JOBRECORD_ROOTEVTID, EVTJOBRECORD, ROOTEVENTINSTID);
    private static final String SQLEVT5 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_ROOTJOBID, IDX_EVT_JOBRECORD_ROOTJOBID, EVTJOBRECORD, FROOTJOBID);
    private static final String SQLEVT6 = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
            IDX_EVT_JOBRECORD_ROOTTRACE, IDX_EVT_JOBRECORD_ROOTTRACE, EVTJOBRECORD, FROOTTRACENO);
    /**
     * 插入多个任务
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbrouteKey) {
        // Jobs go to the workflow route unless a non-empty route key is given.
        DBRoute dbRoute = DBRoute.workflow;
        if (WfUtils.isNotEmpty(dbrouteKey)) {
            dbRoute = DBRoute.of(dbrouteKey);
        }
        List<Object[]> params = new ArrayList<>(jobs.size());
        // A cache hit skips the metadata lookup. On a miss the database is checked, and if the
        // table is absent the table, the key and the indexes are created in that order.
        boolean existTable = WfCacheHelper.existEvtJobRecordTable(dbRoute.getRouteKey());
        if (!existTable) {
            existTable = DB.exitsTable(dbRoute, JOBTABLENAME);
            if (!existTable) {
                long begin = System.currentTimeMillis();
                DB.execute(dbRoute, CREATEJOBSQL);
                DB.execute(dbRoute, ADDPRIMARYKEY);
                DB.execute(dbRoute, SQLEVT);
                DB.execute(dbRoute, SQLEVT1);
                DB.execute(dbRoute, SQLEVT2);
                DB.execute(dbRoute, SQLEVT3);
                DB.execute(dbRoute, SQLEVT4);
                DB.execute(dbRoute, SQLEVT5);
                DB.execute(dbRoute, SQLEVT6);
                logger.debug(String.format("在[%s]中建表，耗时[%s]", dbrouteKey, System.currentTimeMillis() - begin));
            } else {
                logger.debug(String.format("[%s]中已存在该表", dbrouteKey));
            }
            // The route key is cached in both branches, so later inserts skip the table check.
            WfCacheHelper.putEventJobSourceOfDbRouteKey(dbRoute.getRouteKey());
        }

        for (EvtJobEntity job : jobs) {
            // Every job's source is overwritten with a value derived from the route key. deleteJob
            // later maps that source back to a route key through
            // JobHandleStrategyFactory.getDBRouteKey.
            job.setSource(JobHandleStrategyFactory.genenateSource(dbRoute.getRouteKey()));
            params.add(this.getInsertParam(job, operation, entityNumber));
        }

        // An empty job list skips the batch, but the table setup above has already run.
        if (!params.isEmpty()) {
            long begin = System.currentTimeMillis();
            DB.executeBatch(dbRoute, INSERTJOBSQL, params);
            logger.debug(String.format("在[%s]中向t_evt_jobrecord表写数据，耗时[%s]", dbrouteKey, System.currentTimeMillis() - begin));
        }
    }

    /**
     * This changes the job itself: a job with no root job id gets its own id as its root. The
     * create date and modify date both receive the same current time. Only ERRORED is kept as the
     * stored state; any other value, null included, is written as CREATED. For example, a job in
     * state executing is stored as created. Note that the event id fills the FPROCESSINSTANCEID
     * column.
     */
    private Object[] getInsertParam(EvtJobEntity job, String operation, String entityNumber) {
        Long id = job.getId();
        if (WfUtils.isEmpty(job.getRootJobId())) {
            job.setRootJobId(id);
        }
        Date date = WfUtils.now();
        Object[] params =
                {id, rightVal(job.getJobType()), job.getLockExpirationTime(), rightVal(job.getLockOwnerId()),
                        rightVal((job.getExecutionId())), rightVal(job.getEventId()),
                        rightVal(job.getProcessDefinitionId()), rightVal(job.getExceptionMessage()),
                        rightVal(job.getJobHandlerType()), rightVal(job.getJobHandlerConfiguration()),
                        rightVal(job.getBusinessKey()), rightVal(operation), rightVal(entityNumber),
                        rightVal(job.getElementId()), date, date, rightVal(job.getRootTraceNo()),
                        (JobStateEnum.ERRORED.getNumber().equals(job.getState()) ? job.getState()
                                : JobStateEnum.CREATED.getNumber()), rightVal(job.getSource()),
                        rightVal(job.getRootJobId()), job.getRetries(), rightVal(job.getBizKey()),
                        rightVal(job.getSrcTraceId()), rightVal(job.getRootEventInstId())};
        return params;
    }

    /**
     * Null or empty strings become a single space, which matches the NOT NULL DEFAULT ' ' columns.
     */
    private String rightVal(String val) {
        return WfUtils.isEmpty(val) ? " " : val;
    }

    /**
     * A null id becomes 0, which matches the numeric column defaults.
     */
    private Long rightVal(Long val) {
        return val == null ? 0L : val;
    }

    /**
     * Writes the executor, state and root trace number of one job. On failure the transaction is
     * marked for rollback and a warning is logged, so the caller gets no exception.
     */
    public void updateState(String dbKey, ExecuteJob entity) {
        String sql = "update t_evt_jobrecord set FEXECUTOR = ?,FSTATE = ?,FROOTTRACENO=? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql,
                    new Object[] {entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Returns null when no row has the given id. It also reads FEXECUTOR, which insert never sets
     * and updateState does.
     */
    public EvtJobEntity findById(Long id, String dbKey) {
        String sql = "select "
                + " FID, FTYPE, FLOCKEXPTIME, FLOCKOWNERID, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FEXCEPTIONMSG, "
                + "FHANDLERTYPE, FHANDLERCFG, FBUSINESSKEY, FOPERATION, FENTITYNUMBER, FELEMENTID, FCREATEDATE, "
                + "FMODIFYDATE, FROOTTRACENO, FSTATE, FSOURCE, FROOTJOBID, FRETRIES, FBIZKEY, FSRCTRACEID," + "  FEXECUTOR, FROOTEVENTINSTID from "
                + JOBTABLENAME + " where fid = ?";

        EvtJobEntity job = DB.query(DBRoute.of(dbKey), sql, new Object[] {id}, new ResultSetHandler<EvtJobEntity>() {
            @Override
            public EvtJobEntity handle(ResultSet rs) throws Exception {
                EvtJobEntity job = null;
                // Only the first row is used; FID is the primary key, so at most one row can
                // match.
                if (rs.next()) {
                    job = new EvtJobEntityImpl();
                    setJobInfo(rs, job);
                }
                return job;
            }
        });

        return job;
    }

    /**
     * Each column read here must appear in the select list of both findById and findExpiredJobs.
     * FPROCESSINSTANCEID maps to processInstanceId, while insert filled it from the event id.
     */
    private void setJobInfo(ResultSet rs, EvtJobEntity job) throws SQLException {
        job.setId(rs.getLong("FID"));
        job.setJobType(rs.getString("FTYPE"));
        // Null timestamps leave the date fields unset instead of causing a null dereference.
        if (rs.getTimestamp("FLOCKEXPTIME") != null) {
            job.setLockExpirationTime(new Date(rs.getTimestamp("FLOCKEXPTIME").getTime()));
        }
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
        if (rs.getTimestamp("FCREATEDATE") != null) {
            job.setCreateDate(new Date(rs.getTimestamp("FCREATEDATE").getTime()));
        }
        if (rs.getTimestamp("FMODIFYDATE") != null) {
            job.setModifyDate(new Date(rs.getTimestamp("FMODIFYDATE").getTime()));
        }
        job.setRootTraceNo(rs.getString("FROOTTRACENO"));
        job.setState(rs.getString("FSTATE"));
        job.setSource(rs.getString("FSOURCE"));
        job.setRootJobId(rs.getLong("FROOTJOBID"));
        job.setRetries(rs.getInt("FRETRIES"));
        job.setBizKey(rs.getString("FBIZKEY"));
        job.setSrcTraceId(rs.getString("FSRCTRACEID"));
        job.setRootEventInstId(rs.getLong("FROOTEVENTINSTID"));
        job.setExecutor(rs.getString("FEXECUTOR"));
    }

    /**
     * The route key is recovered from the job's source. Jobs whose source maps to the workflow
     * route are not deleted here. A failure rolls back and logs the job id without the cause.
     */
    public void deleteJob(EvtJobEntity jobEntity) {
        String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
        if (!DBRoute.workflow.getRouteKey().equals(dbKey)) {
            String sql = "delete from t_evt_jobrecord where fid = ?";
            TXHandle h = TX.beginNew();
            try {
                DB.execute(DBRoute.of(dbKey), sql, new Object[] {jobEntity.getId()});
            } catch (Exception e) {
                h.markRollback();
                logger.warn(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
            } finally {
                h.end();
            }
        }
    }

    /**
     * Overwrites lock expiry, lock owner, retries and state for one id, whatever state the row is
     * currently in.
     */
    public void update(String dbKey, EvtJobEntity entity) {
        String sql = UPDATE + JOBTABLENAME
                + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[] {entity.getLockExpirationTime(), entity.getLockOwnerId(),
                    entity.getRetries(), entity.getState(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Each params array must hold lock expiry, lock owner, retries, state and id, in that order.
     * Only rows currently in created, received or executing are changed; other rows are skipped
     * silently. The value 100 is passed as the batch size. Unlike the other methods, this one uses
     * requiresNew and ends the handle with close.
     */
    public void update(String dbKey, List<Object[]> params) {
        String sql = UPDATE + JOBTABLENAME
                + " set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ? and fstate in ('created','received','executing')";
        TXHandle h = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(DBRoute.of(dbKey), sql, params, 100);
        } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("删除远端库中的evt db[%s]失败，失败原因：[%s]", dbKey, e.getMessage()));
        } finally {
            h.close();
        }
    }

    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
          // If the table is missing, the route key is dropped from the cache and an empty list is
          // returned. If the table is found, the route key is cached.
          boolean exist = WfCacheHelper.existEvtJobRecordTable(dbKey);
          if (!exist) {
              boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
              if (!existTable) {
                  WfCacheHelper.removeSingleEventJobSourceOfDBRouteKey(dbKey);
                  return Collections.emptyList();
              } else {
                  WfCacheHelper.putEventJobSourceOfDbRouteKey(dbKey);
              }
          }
        // When a sharing id is known and checkIfContinue rejects it, polling stops with an empty
        // list. A null sharing id does not stop the query.
        final java.lang.String sharingId = EvtCacheHelper.getSharingIdOfDbRouteKey(dbKey);
        if (null != sharingId && !EvtEngineUtils.checkIfContinue(sharingId)) {
           return Collections.emptyList();
        }

        // The batch size comes from the configuration center and defaults to 50. A value that does
        // not parse, such as "abc", is logged and 50 is kept; "200" gives 200.
        Object countVal = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ACQUIRECOUNTBEC);
        int count = 50;
        try {
            if (countVal != null) {
                count = Integer.parseInt(String.valueOf(countVal));
            }
        } catch (Exception e) {
            logger.warn("val在类型转换时出错！原因：%s" + e.getMessage());
        }
        // The parsed integer is placed directly in the TOP clause. Rows are ordered so the
        // longest-expired locks come first. Rows with a NULL FLOCKEXPTIME never satisfy the <=
        // comparison.
        String sql = new StringBuilder().append("select top  ").append(count)
                .append("  FID,   FTYPE,   FLOCKEXPTIME,   FLOCKOWNERID,   FEXECUTIONID,   FPROCESSINSTANCEID,   FPROCDEFID,   FEXCEPTIONMSG,   FHANDLERTYPE,   FHANDLERCFG,   FBUSINESSKEY,   FOPERATION,   FENTITYNUMBER,   FELEMENTID,   FCREATEDATE,   FMODIFYDATE,   FROOTTRACENO,   FSTATE,   FSOURCE,   FROOTJOBID,   FRETRIES ,  FBIZKEY,  FSRCTRACEID,  FEXECUTOR,  FROOTEVENTINSTID from ").append(JOBTABLENAME)
                .append(" where fstate in (?,?,?) and FLOCKEXPTIME <= ? order by FLOCKEXPTIME asc").toString();

        // The current time is read once and used as the expiry bound for the whole query.
        Date date = WfUtils.now();
        try {
            logger.info(String.format("findExpiredJobs in databse[%s]", dbKey));
            List<EvtJobEntity> jobs = DB.query(DBRoute.of(dbKey), sql,
                    new Object[] {JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                            JobStateEnum.EXECUTING.getNumber(), date},
                    new ResultSetHandler<List<EvtJobEntity>>() {
                        @Override
                        public List<EvtJobEntity> handle(ResultSet rs) throws Exception {
                            // In JDBC, getRow before the first next() returns 0, so it only sets
                            // the initial list capacity.
                            List<EvtJobEntity> ret = new ArrayList<>(rs.getRow());
                            while (rs.next()) {
                                EvtJobEntity job = new EvtJobEntityImpl();
                                setJobInfo(rs, job);
                                ret.add(job);
                            }
                            return ret;
                        }
                    });
            // After a successful query the cached acquired ids for this sharing id are cleared.
            // Then one id is recorded if one job came back, or the first and last ids if several
            // did. These ids follow lock-expiry order, not id order; for ids 7, 3 and 9 the values
            // "7" and "9" are stored. An empty result leaves nothing recorded.
            EvtCacheHelper.removeAcquireEvtJobId(sharingId);
            if (null != jobs) {
                if (jobs.size() == 1) {
                    EvtCacheHelper.putAcquireEvtJobId(sharingId, jobs.get(0).getId().toString());
                } else if (jobs.size() > 1) {
                    EvtCacheHelper.putAcquireEvtJobId(sharingId, jobs.get(0).getId().toString(),
                            jobs.get(jobs.size() - 1).getId().toString());
                }
            }
            return jobs;
        } catch (Exception e) {
            // A table-not-exist error code, compared without regard to case, drops the route key
            // from the cache so the next call checks the table again.
            if (e instanceof KDException) {
                if (((KDException) e).getErrorCode() != null) {
                    if ("bos.sQLTableNotExist".equalsIgnoreCase(((KDException) e).getErrorCode().getCode())) {
                        WfCacheHelper.removeSingleEventJobSourceOfDBRouteKey(dbKey);
                    }
                }
            }
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // A failure returns null rather than an empty list, so callers must handle both.
            return null;
        }
    }

    /**
     * Overwrites FEXCEPTIONMSG for one job in its own transaction. A failure is logged with the
     * job id and its cause.
     */
    public void updateErrorMsg(String dbKey, Long taskId, String error) {
        String sql = UPDATE + JOBTABLENAME + " set FEXCEPTIONMSG = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[] {error, taskId});
        } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
        } finally {
            h.end();
        }
    }

}
