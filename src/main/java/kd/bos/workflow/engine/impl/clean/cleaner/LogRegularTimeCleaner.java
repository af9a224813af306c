/*
 * Deletes the log-form records of the configured entity whose seek field lies between a saved
 * start instant and a retention cutoff, moving forward in fixed-length windows. The start comes
 * from startingTime in params (epoch milliseconds) or from a fixed default. The cutoff is
 * getTargetTime applied to now and the negated retention time. Each window gets its own LogORM
 * delete, and the instant reached is written back as startingTime so the next run resumes there.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * 按保留时间清理日志表单 
 */
public class LogRegularTimeCleaner extends DefaultRegularTimeCleaner {

    private static Log log = LogFactory.getLog(LogRegularTimeCleaner.class);
    
    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam) {
        LogORM logORM = LogORM.create();
        Map<String, Object> parameters = configParam.getParams();
        // A missing params map is replaced and set on the config; the early returns below hand the
        // config's params back unchanged.
        if (parameters == null) {
            parameters = new HashMap<>(1);
            configParam.setParams(parameters);
        }
        // 1. 清理校验
        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.warn(String.format("按保留时间清理日志表单[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return configParam.getParams();
        } 
        if (WfUtils.isEmpty(configParam.getSeekFieldName())) {
            log.warn(String.format("按保留时间清理日志表单[%s]执行清理失败，seekFieldName 为空！", configParam.getMainEntityNumber()));
            return configParam.getParams();
        } 
        String mainEntityNumber = configParam.getMainEntityNumber();
        // Zero means unset: retention defaults to 15 and the window length (stepLength) to 3, and
        // both values are passed to getTargetTime.
        int retentionTime = configParam.getRetentionTime() == 0 ? 15 : configParam.getRetentionTime();
        log.debug(String.format("按保留时间清理日志表单[%s]开始执行清理！保留时间[%s]", configParam.getMainEntityNumber(), retentionTime));

        // 2. 清理条件,从上次记录的起始时间分批清理
        Date maxCleanDate = getTargetTime(WfUtils.now(), -retentionTime);
        Date startingDate = null;
        if (parameters.get("startingTime") != null) {
            // The saved value must be a Long in epoch milliseconds.
            startingDate = new Date((Long) parameters.get("startingTime"));
        }else {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                startingDate = dt.parse("2023-06-01 00:00:00");
            } catch (ParseException e) {
                log.error("init startingDate is error, errorinfo is :" + WfUtils.getExceptionStacktrace(e));
                return configParam.getParams();
            }
        }
        int loopCount = 0;
        int stepLength = configParam.getStepLength() == 0 ? 3 : configParam.getStepLength();
        // Loops while startingDate is before the cutoff, for at most 10,001 windows (loopCount 0
        // through 10000). The last window is capped to end exactly at the cutoff, and that ends
        // the loop.
        while (!startingDate.equals(maxCleanDate) && !startingDate.after(maxCleanDate) && loopCount <= 10000) {
            Date endingDate = getTargetTime(startingDate, stepLength);
            if (endingDate.after(maxCleanDate)) {
                endingDate = maxCleanDate;
            }
            List<QFilter> filters = new ArrayList<>(10);
            // Both bounds are inclusive, so a record that lies exactly on a window edge matches
            // two windows in a row.
            filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
            filters.add(new QFilter(configParam.getSeekFieldName(), ">=", startingDate));
            if (configParam.getConditionFilters() != null) {
                filters.add(configParam.getConditionFilters());
            }
            // 3. 处理删除
            try {
                logORM.delete(mainEntityNumber, filters.toArray(new QFilter[0]));
            } catch (Throwable ex) {
                log.error("deleteData is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
            }
            log.debug(String.format("按保留时间清理日志表单[%s]分批次清理，清理条件[%s]！", mainEntityNumber, filters));
            
            startingDate = endingDate;
            loopCount++;
        }

        // Saves the instant reached; if the loop never ran, the incoming start is saved back
        // unchanged.
        configParam.getParams().put("startingTime", startingDate.getTime());
        log.debug(String.format("按保留时间清理日志表单[%s]开始执行清理！", configParam.getMainEntityNumber()));

        return configParam.getParams();
    }


}
