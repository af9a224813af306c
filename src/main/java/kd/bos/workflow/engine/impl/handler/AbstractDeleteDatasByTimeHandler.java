/*
 * Drives a resumable purge in day-sized windows. Progress for each task key is kept as a JSON map
 * in wf_confcenter holding the next start time, the window size in days, the retention days and
 * the loop count. execute reads or seeds that record through getValue and computes a cutoff equal
 * to the max-delete time minus the retention days. It then calls the subclass's executeBatchDelete
 * on [start, start + scope days) windows, saving the returned time as the new start after each one
 * through updateValue. initValues must run before execute, because key and parameters are used
 * throughout.
 */
package kd.bos.workflow.engine.impl.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @Description 基础类、按时间范围删除数据
 */
public abstract class AbstractDeleteDatasByTimeHandler {
    private Log log = LogFactory.getLog(getClass());
    /**调度任务生成固化数据的表*/
    private final static String WFCONFCENTER = "wf_confcenter";
    /**调度任务生成固化数据配置表的配置字段*/
    private final static String VALUE = "value";
    /**调度任务数据保留的天数*/
    protected final static String VALUE_RETENTIONTIME = "retentionTime";
    /**调度任务记录任务已执行到的数据时间*/
    protected final static String VALUE_STARTINGTIME = "startingTime";
    /**调度任务数据处理的颗粒度*/
    protected final static String VALUE_SCOPE = "scope";
    /**调度任务单次调度循环次数*/
    protected final static String VALUE_LOOPTIMES = "loopTimes";
    /**最大单位时间内数据量*/
    protected final static String VALUE_LIMITQUANTITY = "limitQuantity";
    /**调度任务任务唯一标识key（需要唯一）*/
    protected String key;
    /**任务参数*/
    protected Map<String, Object> parameters;

    /**
     * Must run before execute: key selects the wf_confcenter row, and parameters supplies the
     * defaults for scope, retention and loop count.
     */
    protected void initValues(String key, Map<String, Object> parameters) {
        this.key = key;
        this.parameters = parameters;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * @Title: execute
     * @Description: 按时间范围删除数据执行方法
     * @Param commandContext:
     * @return void
     *
     * @Description 执行流程：
     *      1、获取初始化时间：从配置表wf_confcenter取配置，无值则执行子类提供的起始时间sql获取
     *      2、获取截止时间：起始时间 + scope天
     *      3、轮询：每圈对起始时间至截止时间时间范围内的数据进行处理，重复此步骤直至循环结束或进入数据保留时间区间
     */
    public void execute(CommandContext commandContext) {
        String[] startTimeSql = getStartTimeSql();
        // The subclass must return exactly two non-empty entries: the query and the name of the
        // date column it returns. Otherwise the run does nothing.
        if (startTimeSql == null || startTimeSql.length != 2 || WfUtils.isEmpty(startTimeSql[0]) || WfUtils.isEmpty(startTimeSql[1])) {
            log.debug(String.format("调度任务key[%s]，获取起始时间sql为空，请检查子类配置", key));
            return;
        }
        // Defaults to 1. This value is written only into a newly seeded record; an existing
        // record's loopTimes takes precedence at the next step.
        Integer initloopTimes = this.parameters.containsKey(VALUE_LOOPTIMES) ? (Integer) this.parameters.get(VALUE_LOOPTIMES) : 1;
        Map<String, Object> valueMap = getValue(startTimeSql[0], startTimeSql[1], initloopTimes);
        // Null means no config row existed and the start-time query found no date, so there is
        // nothing to purge yet.
        if(valueMap == null || valueMap.isEmpty()) {
            log.debug(String.format("调度任务key[%s]，获取起始时间失败，暂无需要处理的数据。", key));
            return;
        }
        Long startTimeValue = (Long) valueMap.get(VALUE_STARTINGTIME);
        Integer scopeValue = (Integer) valueMap.get(VALUE_SCOPE);
        Integer retentionTimeValue  = (Integer) valueMap.get(VALUE_RETENTIONTIME);
        // A stored loopTimes overrides the parameter default, so changing the default does not
        // affect a key that already has a record.
        Integer loopTimesValue = valueMap.containsKey(VALUE_LOOPTIMES) ? (Integer) valueMap.get(VALUE_LOOPTIMES) : initloopTimes;
        //本轮处理的起始时间
        Date startTimeDate = new Date(startTimeValue);
        //本轮处理的截止时间（不包括）
        Date endTimeDate = getTargetTime(startTimeValue, scopeValue);
        // The max-delete time comes from the subclass query when it supplies a valid two-entry
        // pair, otherwise from the current clock.
        String[] maxDeleteSql = getMaxDeleteSql();
        Long timeStamp = null;
        if(maxDeleteSql != null && maxDeleteSql.length == 2 && !WfUtils.isEmpty(maxDeleteSql[0]) && !WfUtils.isEmpty(maxDeleteSql[1])) {
            timeStamp = getMaxDeleteTime(maxDeleteSql[0], maxDeleteSql[1]);
        } else {
            //子类未提供最大删除时间sql时，取系统当前时间
            timeStamp = System.currentTimeMillis();
        }
        // Reachable only when the subclass query returns no row or a null date.
        if (null == timeStamp) {
            log.debug(String.format("调度任务key[%s]，获取不到允许删除的最大时间。", key));
            return;
        }
        //最大允许删除的时间
        Date maxDeleteDate = getTargetTime(timeStamp, -retentionTimeValue);
        log.debug(String.format("调度任务key:[%s]开始执行，起始时间[%s]，截止时间[%s]，本次循环执行次数[%s]", key, startTimeDate, endTimeDate, loopTimesValue));
        int loopTime = 1;// 轮询循环次数
        while(loopTime <= loopTimesValue) {
            // The loop stops once a window's end reaches the cutoff. Example with start at day 0,
            // scope 3, retention 30 and max-delete at day 35: the cutoff is day 5, so window [0,3)
            // runs, and the next window [3,6) stops the loop because day 5 is not after day 6. A
            // window ending exactly on the cutoff also stops it.
            if (maxDeleteDate.compareTo(endTimeDate) <= 0) {
                log.debug(String.format("调度任务key[%s]，本次删除调度的第[%s]次循环的时间区间进入数据保留时间区间，停止删除！时间区间[%s]——[%s]", key, loopTime, startTimeDate, endTimeDate));
                break;
            }
            Date newStartTimeDate;
            try {
                // The subclass may return a time earlier than endTimeDate, for example when it hit
                // a row limit. The next window then starts from that returned point rather than
                // from the planned end.
                newStartTimeDate = executeBatchDelete(commandContext, startTimeDate, endTimeDate, valueMap);
                // 下次循环执行的起始时间、截至时间
                startTimeDate = newStartTimeDate;
                endTimeDate = getTargetTime(startTimeDate.getTime(), scopeValue);
                //更新时间到wf_confcenter
                valueMap.put(VALUE_STARTINGTIME, startTimeDate.getTime());
                log.debug(String.format("调度任务key[%s]，第[%s]次循环，下次调度起始时间[%s]", key, loopTime, startTimeDate));
                // updateValue logs and swallows its own errors, so a failed save does not stop
                // this loop; the in-memory start still advances.
                updateValue(this.key, (HashMap<String, Object>) valueMap);
            } catch (Exception e) {
                log.warn(String.format("调度任务key:[%s]，出现异常时间段[%s]到[%s]，本调度内第[%s]次循环删除出错！出错信息：[%s]", key, startTimeDate, endTimeDate, loopTime, WfUtils.getExceptionStacktrace(e)));
                // Any exception ends this run. The stored start stays at the last window that was
                // saved, so the next run resumes from there.
                break;
            }
            loopTime++;
        }
    }

    /**
     * @Title: executeBatchDelete
     * @Description: 执行时间区间内数据的处理
     * @Param commandContext:
     * @Param startTimeDate: 数据查询的起始时间
     * @Param endTimeDate: 数据查询的截止时间
     * @Param valueMap: 需要更新入wf_confcenter的映射对象
     * @return java.util.Date: 返回本次循环实际的截止时间，为下一次循环赋值
     */
    protected abstract Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
        Map<String, Object> valueMap);

    /**
     * @Title: getStartTimeSql
     * @Description: 获取配置表无值时，起始时间sql、对应sql返回值字段
     * @return java.lang.String[]
     */
    protected abstract String[] getStartTimeSql();

    /**
     * @Title: getMaxDeleteSql
     * @Description: 获取最大允许删除时间的sql、对应sql返回值字段，为空时取系统当前时间
     * @return java.lang.String[]
     */
    protected abstract String[] getMaxDeleteSql();

    /**
     * @Title: getValue
     * @Description: 从配置表wf_confcenter取value配置值，若配置表无值，执行startTimeSql获取起始时间，插入配置值
     *      若查出为NULL，因表中无数据，返回null
     * @Param startTimeSql:
     * @Param findValue:
     * @Param loopTimes:
     * @return java.util.Map<java.lang.String,java.lang.Object>
     *
     * @Description {"retentionTime":180,"startingTime":1639810560000,"scope":1,"loopTimes":"2"}
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getValue(String startTimeSql, String  findValue, Integer loopTimes){
        //先从wf_confcenter取配置
        QFilter selectValueFilter = new QFilter("key", "=", key);
        QFilter[] selectValueFilters = { selectValueFilter};
        // A row here means earlier runs already stored progress. Its JSON is returned as it is,
        // without refreshing scope or retention from the parameters.
        DynamicObject value = QueryServiceHelper.queryOne(WFCONFCENTER, VALUE, selectValueFilters);
        if(null == value) {
            Map<String, Object> valueMap = new HashMap<>(4);
            Date startingTime = null;
            // Seeds the start from the subclass's earliest-time query, reading only the first
            // row's column named by findValue.
            try (DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime", DBRoute.workflow, startTimeSql, null)){
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    startingTime = row.getDate(findValue);
                }
            }
            // A missing row or null date writes no record, so the next run queries again.
            if(null == startingTime){
                return null;
            }
            valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
            // Scope and retention are copied from parameters without checking; if either key is
            // absent, the stored value is null.
            valueMap.put(VALUE_SCOPE, parameters.get(VALUE_SCOPE));
            valueMap.put(VALUE_RETENTIONTIME, parameters.get(VALUE_RETENTIONTIME));
            valueMap.put(VALUE_LOOPTIMES, loopTimes);
            //插入wf_confcenter
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(WFCONFCENTER);
            DynamicObject dynObj = new DynamicObject(mainEntityType);
            dynObj.set("key", key);
            dynObj.set("value", JSONObject.toJSONString(valueMap));
            DynamicObject[] dynObjs = { dynObj };
            // The record is saved right away, so later runs read it instead of running the
            // start-time query again.
            SaveServiceHelper.save(dynObjs);
            return valueMap;
        }
        return SerializationUtils.fromJsonString(value.get(VALUE).toString(), Map.class);
    }

    /**
     *@param scope:偏移的天数，可为负数
     *@return 偏移后的时间
     */
    protected Date getTargetTime(Long time, int scope) {
        // Adds whole calendar days in the default time zone; a negative scope moves backwards, and
        // year boundaries are handled by Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_YEAR, scope);
        return calendar.getTime();
    }

    /**
     * @Title: getMaxDeleteTime
     * @Description: 执行sql，获取最大允许删除的时间值
     * @return java.lang.Long
     */
    private Long getMaxDeleteTime(String sql, String findValue) {
        Date timeStamp = null;
        try (DataSet ds = DB.queryDataSet("wf.engine.CalculateMaximumTime", DBRoute.workflow, sql, null)){
            Iterator<Row> iter = ds.iterator();
            // Only the first row is read. The result is null when the query returns no row or a
            // null date.
            if (iter.hasNext()) {
                Row row = iter.next();
                timeStamp = row.getDate(findValue);
            }
        }
        if(null == timeStamp) {
            return null;
        }
        return timeStamp.getTime();
    }

    /**
     * @Title updateValue
     * @Description: 将valueMap更新到wf_confcenter表配置，无配置时新增
     * @Param key:
     * @Param valueMap:
     * @return void
     */
    private void updateValue(String key, HashMap<String, Object> valueMap) {
        // Runs in its own new transaction, so the progress save commits apart from the delete's
        // transaction and the caller's.
        TXHandle handle = TX.requiresNew();
        try {
            QFilter selectValueFilter = new QFilter("key", "=", key);
            QFilter[] selectValueFilters = { selectValueFilter };
            // The id is loaded along with the value so that the save updates the existing row.
            // When no row exists, a new record with this key is created instead.
            DynamicObject value =
                BusinessDataServiceHelper.loadSingle(WFCONFCENTER, "id,"+VALUE, selectValueFilters);
            if (value == null) {
                value = new DynamicObject(EntityMetadataCache.getDataEntityType(WFCONFCENTER));
                value.set("key", key);
            }
            value.set(VALUE, JSONObject.toJSONString(valueMap));
            DynamicObject[] dynObjs = { value };
            SaveServiceHelper.save(dynObjs);
        } catch (Exception e) {
            // The error is rolled back and logged without being rethrown, so execute keeps looping
            // with its in-memory start even if the stored start did not advance.
            handle.markRollback();
            log.warn(String.format("更新wf_confcenter出错，当前事务回滚，key:[%s]，错误信息[%s]", key, WfUtils.getExceptionStacktrace(e)));
            return;
        } finally {
            handle.close();
        }
    }
}
