/*
 * Builds statistics for event job execution from the t_evt_jobrecord table. Date windows are
 * worked out from compact year-month or year-month-day keys. For each window, statisticsData
 * queries record counts and summed durations per execution id and state for four handler types,
 * and merges the rows into a caller-owned map. Other helpers find the oldest record's creation
 * date and seed the statistics moments in the config center. The windows are capped at the
 * real-time statistics moment read from that config center.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 事件监控实体statisticsData自定义任务
 */
@Deprecated
public class EventCenterStatisticsTask extends AbstractStatisticsTask {
    /**
     * These strings are the column aliases from getQuerySQL and the keys of each statistics entry
     * map, so they must stay in step with the SQL text.
     */
    private static final String JOBRECORDCOUNT = "jobrecordcount";
    private static final String COUNT = "count";
    private static final String TOTALTIME = "totaltime";
    private static final String STATE = "state";
    private static final String TOTALDURATION = "totalduration";
    private static final String HANDLERTYPE = "handlertype";
    private static final String SUBSCRIPTION_ID = "subscriptionId";
    private static final String FSTATE = "fstate";
    private static final String FEXECUTIONID = "fexecutionid";
    private static final String BEC_SCHEDULE_STATISTICSDAYS = "bec.schedule.statisticsdays";
    private static Log logger = LogFactory.getLog(EventCenterStatisticsTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) {
    }

    /**
     * Returns the creation date of the row with the lowest fid. It returns null when the table is
     * empty or the query fails; a failure is only logged as a warning.
     */
    private Date getOldestTime() {
        Date date = null;
        try (
            DataSet ds = DB.queryDataSet("getQuerySQLForOldestTime", DBRoute.workflow, getQuerySQLForOldestTime())) {
            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row r = it.next();
                date = (Date)r.get("fcreatedate");
            }
        } catch (Exception e) {
            logger.warn("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
        }
        return date;
    }

    private String getQuerySQLForOldestTime() {
        StringBuilder sql = new StringBuilder();
        sql.append("select top 1 ");
        sql.append("fcreatedate ");
        sql.append("from t_evt_jobrecord ");
        sql.append("order by ");
        sql.append("fid asc ");
        return sql.toString();
    }

    /**
     * 初始化统计节点
     */
    private String initHandlerDate() {
        // Saves the current month, formatted as a month key, as the statistics moment and returns
        // that key. It writes the real-time statistics moment only when the config center has no
        // value yet, so an existing value is never overwritten.
        long time = WfUtils.now().getTime();
        String format = getYearsDateFormatToMonth().format(time);
        saveConfcenter(BEC_SCHEDULE_STATISTICS_MOMENT, format);
        String beginSearchTime = (String)WfConfigurationUtil.getConfigCenterVal(BEC_SCHEDULE_REALTIMESTATISTICS_MOMENT);
        if (beginSearchTime == null) {
            saveRealtimeStatisticsMoment();
        }
        return format;
    }

    /**
     * Runs one grouped query per handler type over the half-open window [begin, end) of theMonth.
     * It adds the rows into initDataMap, which it changes in place and also returns.
     */
    private Map<String, Map<String, Object>> statisticsData(Map<String, Map<String, Object>> initDataMap,
        YearsInfo theMonth) {
        // 记录订阅类型
        List<String> type = new ArrayList<String>();
        type.add("event-execute-plugin");
        type.add("event-send-message");
        type.add("event-execute-operation");
        type.add("trigger-http-api");
        for (int i = 0; i < type.size(); i++) {
            Object[] params =new Object[] {theMonth.getBegin(),
            theMonth.getEnd(), type.get(i)} ;
            try (
                DataSet ds = DB.queryDataSet("statisticsData", DBRoute.workflow, getQuerySQL(), params)) {
                Iterator<Row> it = ds.iterator();
                while (it.hasNext()) {
                    Row r = it.next();
                    // 保存执行订阅数据
                    Map<String, Object> dataMap = Maps.newHashMap();
                    long count = r.getLong(JOBRECORDCOUNT);
                    String state = r.getString(FSTATE);
                    long totaltime = r.getLong(TOTALDURATION);
                    long subscriptionId = r.getLong(FEXECUTIONID);

                    // The key joins execution id and state, for example "1001_success", and does
                    // not include the handler type. Rows for the same id and state under a second
                    // handler type land on the first type's entry.
                    String subscrStateKey = subscriptionId + "_" + state;
                    // 如果有相同订阅id
                    Map<String, Object> map = initDataMap.get(subscrStateKey);
                    // On a repeated key only the count is added to the stored entry; total time
                    // and handler type keep the values from the first row.
                    if (map != null) {
                        count += (long)map.get(COUNT);
                        map.put(COUNT, count);
                        continue;
                    }
                    dataMap.put(COUNT, count);
                    dataMap.put(STATE, state);
                    dataMap.put(TOTALTIME, totaltime);
                    dataMap.put(SUBSCRIPTION_ID, subscriptionId);
                    dataMap.put(HANDLERTYPE, type.get(i));
                    initDataMap.put(subscrStateKey, dataMap);
                }
            } catch (Exception e) {
                // A failed query for one handler type is logged and skipped, and the loop goes on
                // with the remaining types.
                logger.warn("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
            }
        }
        return initDataMap;
    }

    /**
     * 获取下次要处理的时间
     *
     * @param handledYears 已处理的年份最新时间,时间格式为"uuuuMM"
     */
    private List<YearsInfo> getToBeHandledYearsInfoList(String handledYears, int handledDays) {
        // 实时数据处理配置中心值
        String beginSearchTime = (String)WfConfigurationUtil.getConfigCenterVal(BEC_SCHEDULE_REALTIMESTATISTICS_MOMENT);
        // If the stored moment is missing or does not parse, the moment stays null and no window
        // is capped.
        Date realTimeStatisticsMoment = null;
        try {
            realTimeStatisticsMoment = getRunningTimeDateFormat().parse(beginSearchTime);
        } catch (Exception e) {
            logger.warn("getToBeHandledYearsInfoList方法转换数据失败，异常信息：" + e.getMessage());
        }
        List<YearsInfo> yearsInfoList = new ArrayList<>(); // 初始化为空的
        // Anything other than exactly six digits yields an empty list.
        if (handledYears == null || !handledYears.matches("^\\d{6}$")) {
            return yearsInfoList;
        }
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = getYearsDateFormatToMonth().parse(handledYears);
            calendar.setTime(date);
            YearsInfo info = null;
            // 初始化实时统计时刻标识
            boolean isRealTimeStatisticsMoment = false;
            // Slices the month into windows of handledDays days, each starting where the previous
            // one ended. For "202403" with 10 days the windows are Mar 1–11, 11–21, 21–31, then
            // 31–Apr 10. The loop stops there because the end has left March, and the last end is
            // later reset to Apr 1. Each pass moves the calendar forward by handledDays, and the
            // loop exits only when an end leaves the month or reaches the real-time moment.
            do {
                info = new YearsInfo();
                info.setBegin(calendar.getTime()); // 已处理日期-->初始化为已统计月份第一天
                calendar.add(Calendar.DAY_OF_YEAR, handledDays);

                // 如果结束时间大于实时统计时间，则需要将“endDate=实时统计时间”
                if (null != realTimeStatisticsMoment && calendar.getTime().compareTo(realTimeStatisticsMoment) > 0) {
                    // Reaching the real-time moment caps this window and marks the month as
                    // complete up to now.
                    info.setEnd(realTimeStatisticsMoment);
                    // 标识数据已统计完成,实时统计时刻
                    isRealTimeStatisticsMoment = true;
                } else {
                    info.setEnd(calendar.getTime());
                }
                info.setYears(getYearsDateFormatToMonth().format(info.getBegin()));
                yearsInfoList.add(info);
                // 计算出来的“endDate”跨月或到达实时统计时刻时退出
            } while (getYearsDateFormatToMonth().format(info.getEnd()).equals(handledYears)
                && !isRealTimeStatisticsMoment);
            // 如果是实时统计时刻的话则表明当前月统计完毕，直接return即可
            if (isRealTimeStatisticsMoment) {
                return yearsInfoList;
            }
            // The calendar is reset to the first of the handled month before adding one month.
            // This way the last window ends exactly at the next month's start instead of spilling
            // into it.
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, 1);
            // 将最后一个时间区间的endDate赋值为下个月月初
            YearsInfo yearsInfo = yearsInfoList.get(yearsInfoList.size() - 1);
            yearsInfo.setEnd(calendar.getTime());
            return yearsInfoList;
        } catch (ParseException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return yearsInfoList;
        }
    }

    /**
     * 获取下次要处理的时间
     *
     * @param handledYears 上次查询的截止时间,时间格式为"uuuuMM"
     */
    private YearsInfo getNextToBeHandledYears(String handledYears) {
        if (handledYears == null || !handledYears.matches("^\\d{6}$")) {
            return null;
        }
        // Only the begin and the month key are filled in; the end stays unset. For "202403" the
        // begin is Feb 1 and the key is "202402".
        YearsInfo info = new YearsInfo();
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = getYearsDateFormatToMonth().parse(handledYears);
            calendar.setTime(date);
            // 将时间向前推一个月
            calendar.add(Calendar.MONTH, -1);
            info.setBegin(calendar.getTime());
            info.setYears(getYearsDateFormatToMonth().format(info.getBegin()));
            return info;
        } catch (ParseException e) {
            logger.warn("getNextToBeHandledYears方法计算下次要处理的时间失败，异常信息：" + e.getMessage());
            return null;
        }
    }

    /**
     * The three placeholders are bound in order as window begin, window end and handler type,
     * which matches the params array built in statisticsData. The end bound is exclusive.
     */
    protected String getQuerySQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append("fexecutionid ,count(1) jobrecordcount ,fstate ,sum(fduration) totalduration ");
        sql.append("from t_evt_jobrecord ");
        sql.append("where ");
        sql.append("fcreatedate  >=  ?  and  fcreatedate < ?   ");
        sql.append("and fhandlertype =  ?  ");
        sql.append("group by fexecutionid,fstate ");
        return sql.toString();
    }

    /**
     * @param handledYears 已处理的年份最新时间,时间格式为"uuuuMMdd"
     */
    protected YearsInfo getToBeHandledYearsInfo(String handledYears, int handledDays) {
        // Only eight-digit day keys are accepted; anything else returns null.
        if (handledYears == null || !handledYears.matches("^\\d{8}$")) {
            return null;
        }
        YearsInfo info = new YearsInfo();
        Calendar calendar = Calendar.getInstance();
        try {
            // Builds a window of handledDays days that ends just after the given day. For
            // "20240315" with 7 days, the end is Mar 16, the begin is Mar 9 and the key is
            // "20240309". A parse failure is logged and returns null.
            Date date = getYearsDateFormat().parse(handledYears);
            calendar.setTime(date);
            // 明天的时间
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            info.setEnd(calendar.getTime());

            calendar.add(Calendar.DAY_OF_YEAR, -handledDays);
            info.setBegin(calendar.getTime());
            info.setYears(getYearsDateFormat().format(info.getBegin()));
            return info;
        } catch (ParseException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }
}
