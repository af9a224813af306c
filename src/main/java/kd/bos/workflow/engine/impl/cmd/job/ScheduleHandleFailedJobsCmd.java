package kd.bos.workflow.engine.impl.cmd.job;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.ToDoJobUtil;

/**
 * Runs as a command inside a CommandContext, which supplies the entity managers for dead-letter
 * and failed jobs.
 */
public class ScheduleHandleFailedJobsCmd implements Command<Void> {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Config-center keys: each windowed pass stores its own cursor under one of these, so the two
     * windows advance independently.
     */
    private static final String KEY_HANDLEFAILEDJOBS = "workflow.schedule.handleFailedJobs";
    private static final String KEY_MOVETERMINALPROCESSDEADJOBTOFAILEDJOB = "workflow.schedule.moveTerminalProcessDeadJobToFailedJob";
    /**
     * JSON field names inside the stored cursor value; getValue detects a seeded cursor by the
     * presence of the startingTime text.
     */
    private static final String VALUE_RETENTIONTIME = "retentionTime";
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String VALUE_SCOPE = "scope";

    private static final String ENDTIME = "endtime";
    private static final String WF_CONFCENTER = "wf_confcenter";

    private static final String VALUE = "value";

    /**
     * The passes run one after another in the same command context; a failure while re-executing a
     * single dead-letter job is caught and logged, so it does not stop the later passes.
     */
    @Override
    public Void execute(CommandContext commandContext) {

        // 激活异常流程
        activateDeadLetterJobs(commandContext);

        // 任务处理失败
        handleFailedJobs(commandContext);

        // 转移中止的流程的异常任务
        moveTerminalProcessDeadJobToFailedJob(commandContext);

        return null;
    }

    private void activateDeadLetterJobs(CommandContext commandContext) {
        DeadLetterJobEntityManager deadJobManager = commandContext.getDeadLetterJobEntityManager();
        EntityQueryBuilder<DeadLetterJobEntity> queryBuilder = deadJobManager.createQueryBuilder();
        String fields = String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s", "jobType",
                "executionId", "processInstanceId", "processDefinitionId",
                "businessKey", "entityNumber", "jobHandlerType",
                "jobHandlerConfiguration", "elementId", "operation",
                "retries");
        queryBuilder.setSelectFields(fields)
                .addFilter("jobHandlerType", "async-todo")
                .addFilter("retries", "<", 5)
                .setLimit(50);
        List<DeadLetterJobEntity> deadJobs = deadJobManager.findByQueryBuilder(queryBuilder);
        if (deadJobs == null || deadJobs.isEmpty()) {
            return;
        }
        for (DeadLetterJobEntity job : deadJobs) {
            try {
                // The delete runs only if re-execution returns normally; on an exception the
                // dead-letter job is kept and only logged, so it is tried again on a later run.
                ToDoJobUtil.reExecuteDeadLetterJob(commandContext, job);
                // 激活成功则删除异常任务
                commandContext.getDeadLetterJobEntityManager().delete(job);
            } catch (Exception e) {
                log.info(String.format("激活异常流程失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            }
        }
    }

    private void handleFailedJobs(CommandContext commandContext) {
        /*
        从startingTime 到getTargetTime 计算出一个合适的时间窗
      （1）再从计算出的时间窗查出的跳过筛选的时间，最终返回查处的结果集
      （2）再把查询的部分从HandleFailedJobsCmd中重试
      （3）更新上次执行的时间
         */
        Map<String, Object> value = getValue(KEY_HANDLEFAILEDJOBS, 3, 10);

        // Null means no process instance has an end time yet, so there is no window to process.
        if (null == value || value.isEmpty()) {
            return;
        }

        Long startingTime = (Long) value.get(VALUE_STARTINGTIME);
        Integer scope = (Integer) value.get(VALUE_SCOPE);
        Integer retentionTime = (Integer) value.get(VALUE_RETENTIONTIME);

        // 目标时间戳
        Date endTime = this.getTargetTime(startingTime, scope);

        // 流程删除的最大时间戳
        Long timeStamp = getMaxDeleteTime();
        if (null == timeStamp) {
            return;
        }

        // Worked example: if the newest process ended at time T and retentionTime is 10,
        // maxDeleteTime is T minus 10 days; with startingTime S and scope 3 the window ends at S
        // plus 3 days and is processed only if that is earlier than T minus 10 days.
        Date maxDeleteTime = this.getTargetTime(timeStamp, -retentionTime.intValue());

        // When the window is too recent, nothing runs and the cursor is left as is, so the same
        // window is checked again on the next run.
        if (maxDeleteTime.compareTo(endTime) > 0) {
            Date startingDate = new Date(startingTime.longValue());
            // Both window bounds are inclusive here, so a process ending exactly at startingTime
            // or endTime is selected.
            QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
            QFilter filter1 = new QFilter(ENDTIME, ">=", startingDate);
            QFilter filter2 = new QFilter(ENDTIME, "<=", endTime);
            QFilter[] filters = {filter0, filter1, filter2};
            DynamicObjectCollection businesskeyCollection = QueryServiceHelper.query("wf_historicalprocesses", "businesskey", filters);
            // 如果结果是没有数据应该也记录最新的值不然下一次还是会取这一次的数据
            List<String> businesskeyList = new ArrayList<>(businesskeyCollection.size());
            for (DynamicObject dynamicObject : businesskeyCollection) {
                businesskeyList.add((String) dynamicObject.get("businesskey"));
            }
            FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
            EntityQueryBuilder<FailedJobEntity> queryBuilder = failedJobManager.createQueryBuilder().setSelectFields("id").setSelectFields("processinstanceid,jobtype");
            // Picks at most 50 failed jobs with fewer than 5 retries whose business key belongs to
            // a process ended in the window, oldest occurrence first.
            queryBuilder.addFilter("retries", "<", 5);
            queryBuilder.addFilter("businessKey", "in", businesskeyList).setLimit(50)
                    .orderBy("occurrencetime");
            List<FailedJobEntity> failedJobs = failedJobManager.findByQueryBuilder(queryBuilder);
            // Only an empty result moves the cursor: startingTime becomes endTime, while scope and
            // retentionTime are written back unchanged.
            if (null == failedJobs || failedJobs.isEmpty()) {
                HashMap<String, Object> valuMap = new HashMap<>(3);
                valuMap.put(VALUE_STARTINGTIME, endTime);
                valuMap.put(VALUE_SCOPE, scope);
                valuMap.put(VALUE_RETENTIONTIME, retentionTime);
                updateValue(KEY_HANDLEFAILEDJOBS, valuMap);
                return;
            }
            List<Long> ids = new ArrayList<Long>(failedJobs.size());
            for (FailedJobEntity job : failedJobs) {
                ids.add(job.getId());
            }

            // 重试任务
            new HandleFailedJobsCmd(ids).execute(commandContext);

            // The cursor stays at the window start, so jobs beyond the 50 limit are taken next
            // run. Each retry raises a job's retries, so the window empties and the cursor then
            // jumps to its end above.
        }
    }

    /**
     * Same window logic as handleFailedJobs, but it reads dead-letter jobs directly with SQL,
     * joined to their localized row and to the ended process instance.
     */
    @SuppressWarnings("resource")
    private void moveTerminalProcessDeadJobToFailedJob(CommandContext commandContext) {
        Map<String, Object> value = getValue(KEY_MOVETERMINALPROCESSDEADJOBTOFAILEDJOB, 3, 10);

        if (null == value || value.isEmpty()) {
            return;
        }

        Long startingTime = (Long) value.get(VALUE_STARTINGTIME);
        Integer scope = (Integer) value.get(VALUE_SCOPE);
        Integer retentionTime = (Integer) value.get(VALUE_RETENTIONTIME);

        // 目标时间戳
        Date endTime = this.getTargetTime(startingTime, scope);

        // 流程删除的最大时间戳
        Long timeStamp = getMaxDeleteTime();
        if (null == timeStamp) {
            return;
        }

        Date maxDeleteTime = this.getTargetTime(timeStamp, -retentionTime.intValue());

        if (maxDeleteTime.compareTo(endTime) > 0) {
            Date startingDate = new Date(startingTime.longValue());

            // The request language picks which localized row of T_WF_DEADLETTERJOB_L is joined; a
            // job without a row in that language is not selected.
            String lang = String.valueOf(RequestContext.get().getLang());
            FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
            String fields = "D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, D.FOPERATION, D.FENTITYNUMBER, D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, D.FERRORTYPE, D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
            sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
            sb.append("INNER JOIN T_WF_HIPROCINST H ON D.FPROCESSINSTANCEID = H.FID ");
            // Unlike handleFailedJobs, the upper bound is exclusive, so a process ending exactly
            // at endTime falls into the next window.
            sb.append("WHERE H.FENDTIME IS NOT NULL AND H.FENDTIME >= ? AND H.FENDTIME < ? ");
            Object[] params = {lang, startingDate, endTime};

            List<Object> ids = new ArrayList<>();
            // try-with-resources closes the DataSet even if creating a failed job throws part way
            // through the rows.
            try (DataSet ds = DB.queryDataSet("wf.engine.moveTerminalProcessDeadJobToFailedJob", DBRoute.workflow, sb.toString(), params)) {
                Iterator<Row> iter = ds.iterator();
                Long jobId = null;
                while (iter.hasNext()) {
                    Row row = iter.next();
                    jobId = row.getLong("FID");
                    // Only rows that RuntimeUtil.isNeedToRemoveFailedJob accepts are copied into
                    // failed jobs from the row data and queued for removal; the others stay as
                    // dead-letter jobs.
                    if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
                        failedJobManager.createFailedJobByDeadLetterJob(row);
                        ids.add(jobId);
                    }
                }
            }

            if (!ids.isEmpty()) {
                // The moved dead-letter jobs are not deleted here; their ids go to a listener
                // registered on the command context's close.
                commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(ids.toArray()));
            }

            // The cursor advances to endTime, stored as epoch milliseconds, after every processed
            // window, whether or not any job was moved, since the query has no row limit.
            HashMap<String, Object> valuMap = new HashMap<>(3);
            valuMap.put(VALUE_STARTINGTIME, endTime.getTime());
            valuMap.put(VALUE_SCOPE, scope);
            valuMap.put(VALUE_RETENTIONTIME, retentionTime);
            updateValue(KEY_MOVETERMINALPROCESSDEADJOBTOFAILEDJOB, valuMap);
        }
    }

    /**
     * Overwrites the JSON value of an existing record; it expects the record for key to exist, as
     * getValue saves one before either pass can reach an update.
     */
    private void updateValue(String key, HashMap<String, Object> valueMap) {
        QFilter selectValueFilter = new QFilter("key", "=", key);
        QFilter[] selectValueFilters = {selectValueFilter};
        DynamicObject value = BusinessDataServiceHelper.loadSingle(WF_CONFCENTER, "id,value", selectValueFilters);
        value.set(VALUE, JSONObject.toJSONString(valueMap));
        DynamicObject[] dynObjs = {value};
        SaveServiceHelper.save(dynObjs);
    }


    /**
     * 流程删除的最大时间戳
     */
    @SuppressWarnings("resource")
    private Long getMaxDeleteTime() {
        Date timeStamp = null;
        String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
        try (DataSet ds = DB.queryDataSet("wf.engine.CalculateMaximumTime", DBRoute.workflow, maxDeleteSql, null)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                timeStamp = row.getDate("FENDTIME");
            }
        }
        if (null == timeStamp) {
            return null;
        }
        return timeStamp.getTime();
    }

    /**
     * startingTime: long 起始时间戳
     * scope: int 向后偏移的天数，表示一次处理多少天的失败任务
     */
    private Date getTargetTime(Long startingTime, Integer scope) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startingTime);
        c.add(Calendar.DAY_OF_YEAR, scope);
        return c.getTime();
    }

    /**
     * 初始化查询配置中心的时间戳
     */
    private Map<String, Object> getValue(String key, int scope, int retentionTime) {
        QFilter selectValueFilter = new QFilter("key", "=", key);
        QFilter[] selectValueFilters = {selectValueFilter};
        DynamicObject value = QueryServiceHelper.queryOne(WF_CONFCENTER, VALUE, selectValueFilters);

        // value.get(0) is the only selected column, the stored JSON text.
        if (null == value || !String.valueOf(value.get(0)).contains(VALUE_STARTINGTIME)) {
            Map<String, Object> valueMap = new HashMap<>(3);
            Date startingTime = null;

            // 最早的流程结束时间
            String timeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
            try (DataSet ds = DB.queryDataSet("wf.engine.selectTime", DBRoute.workflow, timeSql, null)) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    startingTime = row.getDate("FENDTIME");
                }
            }
            // With no ended process there is nothing to seed, so no record is saved and null is
            // returned.
            if (null == startingTime) {
                return null;
            }
            valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
            valueMap.put(VALUE_SCOPE, scope);
            valueMap.put(VALUE_RETENTIONTIME, retentionTime);
            // 配置中心插入一条记录，记录最早结束流程的时间戳
            MainEntityType type = EntityMetadataCache.getDataEntityType(WF_CONFCENTER);
            DynamicObject dynObj = new DynamicObject(type);
            dynObj.set("key", key);
            dynObj.set(VALUE, JSONObject.toJSONString(valueMap));
            DynamicObject[] dynObjs = {dynObj};
            SaveServiceHelper.save(dynObjs);
            return valueMap;
        } else {
            return SerializationUtils.fromJsonString(value.get(VALUE).toString(), Map.class);
        }
    }
}
