/*
 * Purges finished event job records and event logs in batches, driven by a parameter map kept as
 * JSON in the wf_confcenter entry keyed bec.schedule.deleteEventClosedJob. execute loads or
 * creates that map, then runs two loops over the same map object. Job records are deleted window
 * by window, each window scope days wide from startingTime, and a window is handled only once it
 * lies wholly before the retention cutoff. Logs older than startingTime are then deleted in
 * ascending id order from a saved cursor. Each loop writes its advanced position and counts back
 * to the entry, so the next run resumes where this one stopped.
 */
package kd.bos.bec.engine.cmd.job;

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
import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @description 事件中心删除已结束事件,配置中心保存Map key:bec.schedule.deleteEventClosedJob, value:Map(
 * startingTime:开始删除的基准时间,scope:每批删除的时间跨度（天）,retentionTime:数据保留时间,maxDeleteCount:最大删除记录条数,everytimeDeleteCount:每次删除的记录数)
 */
public class DeleteFinishedEvtJobCmd implements Command<Void> {

    private static Log log = LogFactory.getLog(DeleteFinishedEvtJobCmd.class);
    private static final String KEY_DELETEEVENTCLOSEDJOB = "bec.schedule.deleteEventClosedJob";
    private static final String VALUE_RETENTIONTIME = "retentionTime";
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String VALUE_SCOPE = "scope";
    private static final String CREATEDATE = "createdate";
    private static final String VALUE = "value";
    private static final String KEYWORD = "key";
    private static final String VALUE_MAXDELETECOUNT = "maxDeleteCount";
    private static final String VALUE_EVERYTIMEDELETECOUNT = "everytimeDeleteCount";
    private static final String VALUE_MAXDELETECOUNTLOG = "maxDeleteCountLog";
    private static final String VALUE_EVERYTIMEDELETECOUNTLOG = "everytimeDeleteCountLog";
    private static final String VALUE_BECDELETELOGCURSOR = "becDeleteLogCursor";
    /**
     * Retention days from the system parameter, read once when the command is constructed.
     * getValue writes it into the stored map whenever the stored retention differs, so the system
     * parameter wins.
     */
    Integer sysParam = BecSystemParamterUtils.getRetentionTime();

    /**
     * The time query picks the creation date of the lowest-id completed or errored job record, and
     * it is used only when no stored map exists. The job loop runs before the log loop and mutates
     * the same map, so the log loop sees the startingTime the job loop advanced. A failure is
     * logged and not rethrown; a failure in the job loop also skips the log loop.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        log.debug("获取事件删除集合参数。");
        String timeSql = "SELECT TOP 1 FCREATEDATE FROM T_EVT_JOBRECORD WHERE FSTATE in ('completed','errored') ORDER BY FID ;";
        Map<String, Object> value = getValue(KEY_DELETEEVENTCLOSEDJOB, 3, timeSql, "FCREATEDATE");

        if (value != null && !value.isEmpty()) {
            try {
                //3，按最大总量循环分批删除
                Integer maxDeleteCount = convertInt(5000000, value.get(VALUE_MAXDELETECOUNT));
                Integer everytimeDeleteCount = convertInt(50000, value.get(VALUE_EVERYTIMEDELETECOUNT));
                deleteEventClosedJobLoop(maxDeleteCount, everytimeDeleteCount, value, EventConstants.EVT_JOB);

                Integer maxDeleteCountLog = convertInt(2000000, value.get(VALUE_MAXDELETECOUNTLOG));
                Integer everytimeDeleteCountLog = convertInt(50000, value.get(VALUE_EVERYTIMEDELETECOUNTLOG));
                deleteEventClosedJobLoop(maxDeleteCountLog, everytimeDeleteCountLog, value, EventConstants.EVT_LOG);
            } catch (Exception e) {
                log.error(String.format("事件中心定时删除失败。 %s", WfUtils.getExceptionStacktrace(e)));
            }
            return null;
        }
        log.debug("获取事件删除集合参数失败。");
        return null;
    }

    /**
     * A stored value is cast directly, so it must already be an Integer; an absent key falls back
     * to the default.
     */
    private Integer convertInt(Integer defaultVal, Object obj) {
        if (obj != null) {
            return (Integer) obj;
        }
        return defaultVal;
    }

    /**
     * Parses through toString, so a cursor stored as an Integer, such as the initial -1, is
     * accepted as well as a Long.
     */
    private Long convertLong(Long defaultVal, Object obj) {
        if (obj != null) {
            return Long.valueOf(obj.toString());
        }
        return defaultVal;
    }

    /**
     * Runs at most ceil(maxCount / everytimeCount) batches: 5,000,000 and 50,000 give 100, while
     * 120,000 and 50,000 give 2 plus 1 for the remainder, so 3. A batch size of zero throws
     * ArithmeticException, which reaches execute's catch. The loop ends early when a batch returns
     * null.
     */
    private void deleteEventClosedJobLoop(Integer maxCount, Integer everytimeCount, Map<String, Object> value, String type) {
        int times = maxCount / everytimeCount + (maxCount % everytimeCount != 0 ? 1 : 0);
        int i = 0;
        for (; i < times; i++) {
            Map<String, Object> valueMap = deleteEventClosedJob(value, everytimeCount, type);
            if (valueMap == null) {
                log.debug(String.format("第%1$s批%2$s删除结束。", i + 1, type));
                break;
            }
            value = valueMap;
        }
        // i counts the batches that returned a map, so nothing is saved when the first batch
        // already returned null. Otherwise the counts are stored under this type's keys, which
        // turns defaults for missing keys into stored values, and the whole map is persisted.
        if (i > 0) {
            log.debug(String.format("第%1$s全部%2$s删除结束。", i, type));
            if (EventConstants.EVT_JOB.equals(type)) {
                value.put(VALUE_MAXDELETECOUNT, maxCount);
                value.put(VALUE_EVERYTIMEDELETECOUNT, everytimeCount);
            }
            if (EventConstants.EVT_LOG.equals(type)) {
                value.put(VALUE_MAXDELETECOUNTLOG, maxCount);
                value.put(VALUE_EVERYTIMEDELETECOUNTLOG, everytimeCount);
            }
            updateValue(KEY_DELETEEVENTCLOSEDJOB, value);
        }
    }

    /**
     * @param value 起始时间+保留时长
     */
    private Map<String, Object> deleteEventClosedJob(Map<String, Object> value, Integer maxcount, String type) {
        // Deletes one batch of at most maxcount ids and returns the same map with its position
        // advanced, or null when this type has nothing more to delete.
        Long startingTime = (Long) value.get(VALUE_STARTINGTIME);
        Date startingDate = new Date(startingTime);
        QFilter[] filters = null;
        String algoKey = null;
        String orderBy = null;
        Date endTime = null;
        if (EventConstants.EVT_JOB.equals(type)) {
            //1，每批删除的时间跨度（天）
            Integer scope = (Integer) value.get(VALUE_SCOPE);
            //2，数据保留天数
            Integer retentionTime = (Integer) value.get(VALUE_RETENTIONTIME);
            endTime = getTargetTime(startingTime, scope);
            //3，定时任务执行时间当前时间
            Long timeStamp = System.currentTimeMillis();
            //4，往前推数据保留时长得到的截止时间（大于这个时间的再保留）
            Date maxDeleteTime = getTargetTime(timeStamp, -retentionTime);
            // A window is purged only when the retention cutoff lies after its end. With
            // startingTime at day 0 and scope 3, endTime is day 3. At day 40 with 30 days of
            // retention, the cutoff is day 10 and the window is deleted; at day 32, the cutoff is
            // day 2, null is returned and the loop stops.
            if (endTime != null && maxDeleteTime.compareTo(endTime) > 0) {
                QFilter filter0 = new QFilter(CREATEDATE, "is not null", null);
                QFilter filter1 = new QFilter(CREATEDATE, ">=", startingDate);
                QFilter filter2 = new QFilter(CREATEDATE, "<", endTime);
                QFilter filter3 = new QFilter("state", "in", new String[]{"completed", "errored"});
                filters = new QFilter[]{filter0, filter1, filter2, filter3};
                algoKey = "DeleteFinishedEvtJobRecordCmd";
                orderBy = "createdate asc";
            } else {
                log.debug("最大可删除时间>此次要删除的最后时间");
                return null;
            }
        }

        if (EventConstants.EVT_LOG.equals(type)) {
            // Logs are read from a persisted id cursor that defaults to -1, so every id qualifies
            // at first, and only logs created before startingTime, the bound the job loop has
            // reached, are taken.
            Long becDeleteLogCursor = convertLong(-1L, value.get(VALUE_BECDELETELOGCURSOR));
            QFilter filter = new QFilter(CREATEDATE, "<", startingDate);
            QFilter filter1 = new QFilter("id", ">", becDeleteLogCursor);
            filters = new QFilter[]{filter, filter1};
            algoKey = "DeleteFinishedEvtLogCmd";
            orderBy = "id asc";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, type, "id", filters, orderBy, maxcount);
        try {
            //5，以maxDeleleCount为记录条数过滤出较早的数据（创建日期，排序，取前maxCount行）
            //6，获取过滤出来的Job的ID集合,先删除eventlog，再删除job（主外键关系）
            int i = 0;
            List<Object> idList = new ArrayList<Object>(16);
            Long id = null;
            while (dataSet != null && dataSet.hasNext()) {
                i++;
                Row row = dataSet.next();
                id = Long.valueOf(row.getString("id"));
                idList.add(id);
                // Ids are flushed every 2,000 rows and the remainder once at the end. 4,500 rows
                // give deletes of 2,000, 2,000 and 500, while exactly 4,000 rows need no final
                // flush.
                if (i % 2000 == 0) {
                    deleteEventClosedExecute(idList, type);
                    idList.clear();
                }
            }
            if (i % 2000 > 0) {
                deleteEventClosedExecute(idList, type);
            }
            if (EventConstants.EVT_JOB.equals(type)) {
                log.debug(String.format("the jobreocrd size is %s", i));
                // Fewer than maxcount rows means the window is used up, so startingTime moves to
                // endTime. A full batch keeps the same window, because the deleted rows no longer
                // match and the next query returns the following ones.
                if (i < maxcount && endTime != null) {
                    value.put(VALUE_STARTINGTIME, endTime.getTime());
                }
                return value;
            }

            if (EventConstants.EVT_LOG.equals(type)) {
                log.debug(String.format("the log size is %s", i));
                // When no row was read, no log is left past the cursor; otherwise the cursor moves
                // to the last, and largest, id read.
                if (id == null) {
                    return null;
                }
                value.put(VALUE_BECDELETELOGCURSOR, id);
                return value;
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return null;
    }

    private void deleteEventClosedExecute(List<Object> idList, String type) {
        if (idList == null || idList.isEmpty()) {
            return;
        }

        // Each chunk runs in its own new transaction and is deleted through IN lists of 500 ids;
        // for job records, the logs pointing at them are deleted first. A failure rolls back only
        // this chunk and is logged, not rethrown, so the caller carries on and may move its
        // position past ids that were not deleted.
        TXHandle handle = TX.requiresNew();
        try {
            if (EventConstants.EVT_JOB.equals(type)) {
                String sql = "DELETE FROM T_EVT_LOG WHERE FJOBID in ( ? );";
                WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
                sql = "DELETE FROM T_EVT_JOBRECORD WHERE FID in ( ? ) ;";
                WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
            }
            if (EventConstants.EVT_LOG.equals(type)) {
                String sql = "DELETE FROM T_EVT_LOG WHERE FID in ( ? ) ;";
                WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
            }

        } catch (Exception e) {
            handle.markRollback();
            if (EventConstants.EVT_JOB.equals(type)) {
                log.warn(String.format("删除已结束事件JobRecord和EventLog出错！ %s", WfUtils.getExceptionStacktrace(e)));
            }

            if (EventConstants.EVT_LOG.equals(type)) {
                log.warn(String.format("捡漏删除EventLog出错！ %s", WfUtils.getExceptionStacktrace(e)));
            }
        } finally {
            handle.close();
        }
    }

    /**
     * 获取删除参数，不存在时按最早的已结束记录初始化
     */
    private Map<String, Object> getValue(String key, int scope, String timeSql, String findValue) {

        QFilter selectValueFilter = new QFilter(KEYWORD, "=", key);
        QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "key,value", selectValueFilters);
        // On first use no entry exists, so the map is seeded from the earliest finished job
        // record, with default counts and a log cursor of -1, and then saved. If there is no
        // finished record yet, null is returned and nothing is saved.
        if (dynamicObject == null) {
            Date startingTime = null;
            try (DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime", DBRoute.workflow, timeSql,
                    null)) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    startingTime = row.getDate(findValue);
                }
            }
            if (null == startingTime) {
                return null;
            } else {
                Map<String, Object> valueMap = new HashMap<>(8);
                valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
                valueMap.put(VALUE_SCOPE, scope);
                valueMap.put(VALUE_RETENTIONTIME, sysParam);
                valueMap.put(VALUE_MAXDELETECOUNT, 5000000);
                valueMap.put(VALUE_EVERYTIMEDELETECOUNT, 50000);
                valueMap.put(VALUE_MAXDELETECOUNTLOG, 2000000);
                valueMap.put(VALUE_EVERYTIMEDELETECOUNTLOG, 50000);
                valueMap.put(VALUE_BECDELETELOGCURSOR, -1);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
                DynamicObject dynObj = new DynamicObject(mainEntityType);
                dynObj.set(KEYWORD, key);
                dynObj.set(VALUE, JSONObject.toJSONString(valueMap));
                DynamicObject[] dynObjs = new DynamicObject[]{dynObj};
                SaveServiceHelper.save(dynObjs);
                return valueMap;
            }
        } else {
            Object dynamicObjectValue = dynamicObject.get(VALUE);
            log.debug("表中已经存在事件中心定时清理的参数数据。参数为" + dynamicObjectValue.toString());
            Map<String, Object> timeMap = SerializationUtils.fromJsonString(dynamicObjectValue.toString(), Map.class);
            // The stored retention is parsed through its string form. When it differs from
            // sysParam, the map is rewritten with sysParam and updated; otherwise the stored map
            // is returned as it is.
            Integer day = Integer.valueOf(String.valueOf(timeMap.get(VALUE_RETENTIONTIME)));
            log.debug(String.format("表中默认保留  %s 天。", day));
            log.debug(String.format("系统参数默认保留  %s 天。", sysParam));
            if (day.equals(sysParam)) {
                return SerializationUtils.fromJsonString(dynamicObject.get(VALUE).toString(), Map.class);
            } else {
                timeMap.put(VALUE_RETENTIONTIME, sysParam);
                dynamicObject.set(VALUE, JSONObject.toJSONString(timeMap));
                SaveServiceHelper.update(dynamicObject);
                return timeMap;
            }
        }
    }

    /**
     * 在指定时间上加减天数
     */
    private Date getTargetTime(Long time, int scope) {
        // Calendar.add on DAY_OF_YEAR rolls over month and year boundaries, and a negative count
        // moves back in time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_YEAR, scope);
        return c.getTime();
    }

    private void updateValue(String key, Map<String, Object> valueMap) {

        QFilter selectValueFilter = new QFilter(KEYWORD, "=", key);
        QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
        DynamicObject value = BusinessDataServiceHelper
                .loadSingle("wf_confcenter", "id,value", selectValueFilters);
        // The entry is created when it is missing, so the save still succeeds if the entry was
        // removed during the run.
        if (value == null) {
            value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
            value.set(KEYWORD, key);
        }
        value.set(VALUE, JSONObject.toJSONString(valueMap));
        DynamicObject[] dynObjs = new DynamicObject[]{value};
        SaveServiceHelper.save(dynObjs);
    }

}
