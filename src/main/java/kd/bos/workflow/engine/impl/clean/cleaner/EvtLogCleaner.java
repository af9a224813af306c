/*
 * Purges old event-log data, choosing one of two paths on each run. execute reads a starting
 * instant (epoch milliseconds) from the FPARAMS JSON of the timing-mode clean config row for
 * evt_hijob. It then checks whether T_EVT_LOG holds any row created after that instant. If it
 * does, T_EVT_LOG rows created before the instant are deleted in id-ordered batches; otherwise
 * evt_loges records are deleted by opdate in one-day windows. Each path keeps its own resume
 * cursor in the params map, which is returned so the caller can persist it; null means nothing
 * advanced or the run failed.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

public class EvtLogCleaner implements RegularTimeCleaner{

    private static Log log = LogFactory.getLog(EvtLogCleaner.class);
    /**
     * Key in the FPARAMS JSON whose value, in epoch milliseconds, is the exclusive upper bound of
     * what either path may delete.
     */
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String CREATEDATE = "createdate";
    /**
     * Key that holds the last deleted T_EVT_LOG id, so the next run continues after it.
     */
    private static final String VALUE_BECDELETELOGCURSOR = "becDeleteLogCursor";
    /**
     * Key that holds the opdate cursor of the evt_loges path, in epoch milliseconds.
     */
    private static final String VALUE_STARTINGREALTIME = "ormStartingRealTime";

    Integer sysParam = BecSystemParamterUtils.getRetentionTime();

    @Override
    public Map<String, Object> execute(CleanTaskConfigParam configParam) {
        Long startingTime = null;
        log.debug("捡漏删除获取参数集合。");
        // 获取删除起始参数
        String sql = "SELECT TOP 1 FPARAMS FROM T_WF_CLEANDYNAMICCONFIG WHERE FCLEANMODE = 'timing' AND FENTITYNUMBER = 'evt_hijob';";
        // Only the first matching config row is read. A missing row, an empty FPARAMS or a missing
        // startingTime each end the run with null and leave params untouched.
        try (DataSet ds = DB.queryDataSet("wf.engine.evt.EvtLogCleaner", DBRoute.workflow, sql, null)) {
            if (ds != null && ds.hasNext()) {
                String param = ds.next().getString("FPARAMS");
                if (WfUtils.isEmpty(param)){
                    log.debug("捡漏删除获取到参数为空。");
                    return null;
                }
                Map<String, Object> paramMap = SerializationUtils.fromJsonString(param, Map.class);
                if (paramMap.get(VALUE_STARTINGTIME) == null) {
                    log.debug("捡漏删除获取时间为空。");
                    return null;
                }
                // Going through toString lets the JSON value arrive as any numeric type before it
                // is parsed as a long.
                startingTime = Long.valueOf(paramMap.get(VALUE_STARTINGTIME).toString());
                log.debug("捡漏删除获取的时间：" + startingTime);
            }
        }
        if (startingTime == null) {
            log.debug("捡漏删除时间为空。");
            return null;
        }
        // The newest T_EVT_LOG row picks the path. If it was created after startingTime, the
        // id-batch path runs; an empty table, a null date or a newest row at or before
        // startingTime falls through to the evt_loges path.
        boolean deleteFlag = false;
        // 判断是否可以删除结束事件
        String sqlLog = "SELECT TOP 1 FCREATEDATE FROM T_EVT_LOG ORDER BY FCREATEDATE DESC;";
        try (DataSet ds = DB.queryDataSet("wf.engine.evtlog", DBRoute.workflow, sqlLog, null)) {
            if (ds != null && ds.hasNext()) {
                Date date = ds.next().getDate("FCREATEDATE");
                if (date != null && date.after(new Date(startingTime))){
                    deleteFlag = true;
                }
            }
        }
        // A fresh map is used when the config carries none; either loop writes its cursor into
        // this same map and returns it.
        Map<String, Object> params = configParam.getParams() == null ? new HashMap<>(16) : configParam.getParams();
        // 删除事件日志
        if (deleteFlag) {
            // Zero means unset, so the defaults are 2,000,000 rows per run and 50,000 rows per
            // batch, which gives 40 batches.
            int maxDeleteCountLog = configParam.getLimitQuantity() == 0 ? 2000000 : configParam.getLimitQuantity();

            int everytimeDeleteCountLog = configParam.getStepLimitQuantity() == 0 ? 50000 : configParam.getStepLimitQuantity();

            return deleteEventClosedJobLoop(params, startingTime, maxDeleteCountLog, everytimeDeleteCountLog);
        }
        // 删除日志
        return deleteLogOrmLoop(params, startingTime, configParam.getStepLength());
    }

    /**
     * 批量删除事件日志表
     * @param startingTime
     * @return
     */
    Map<String, Object> deleteEventClosedJobLoop(Map<String, Object> params, Long startingTime, int maxDeleteCountLog, int everytimeDeleteCountLog) {
        try {
            // Without a saved cursor the first query is bounded only by id > -1.
            Long becDeleteLogCursor = convertLong(-1L, params.get(VALUE_BECDELETELOGCURSOR));
            // Ceiling division: a limit of 120,000 with a step of 50,000 gives 2 + 1 = 3 batches.
            int times = maxDeleteCountLog / everytimeDeleteCountLog + (maxDeleteCountLog % everytimeDeleteCountLog != 0 ? 1 : 0);
            int i = 0;
            for (i = 0; i < times; i++) {
                // Each batch returns the largest id it read, and that id becomes the next
                // exclusive lower bound; null means the query found no rows.
                Long id = deleteEventClosedJob(everytimeDeleteCountLog, startingTime, becDeleteLogCursor);
                if (id == null) {
                    log.debug(String.format("第%1$s批删除结束。",i + 1));
                    break;
                }
                becDeleteLogCursor = id;
            }
            // i counts the batches that found rows. If the first batch finds nothing, i stays 0
            // and null is returned, so the stored cursor is not rewritten.
            if (i > 0) {
                params.put(VALUE_BECDELETELOGCURSOR, becDeleteLogCursor);
                log.debug(String.format("第%1$s全部删除结束,更新后的事件参数为%2$s", i, params.toString()));
                return params;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any exception ends the loop and returns null, so this run does not update the cursor
            // kept in params.
            log.error(String.format("事件中心捡漏删除失败。 %s", WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }

    /**
     * 删除表单日志
     * @param startingTime
     * @param stepLength
     * @return
     */
    Map<String, Object> deleteLogOrmLoop(Map<String, Object> params, Long startingTime, int stepLength) {
        try {
            int i = 0;
            // stepLength is the largest number of one-day windows per run; zero or less disables
            // this path.
            if (stepLength <= 0) {
                log.debug("事件中心捡漏删除日志表单步长小于等于0，退出。");
                return null;
            } else {
                // Without a saved cursor, deletion starts from a fixed default instant in epoch
                // milliseconds.
                Long startingRealTime = convertLong(1685548800000L, params.get(VALUE_STARTINGREALTIME)); // 2023-6-1 00:00:00
                for (i = 0; i < stepLength; i++) {
                    // Each call deletes one window and returns its end, which becomes the next
                    // start; null means the cursor has reached startingTime.
                    Long date = deleteLogOrmExecute(startingTime, startingRealTime);
                    if (date == null) {
                        log.debug(String.format("第%1$s批删除日志表单结束。",i + 1));
                        break;
                    }
                    startingRealTime = date;
                }
                // i is 0 only if the cursor was already at or past startingTime; then null is
                // returned and params stay as they were.
                if (i > 0) {
                    params.put(VALUE_STARTINGREALTIME, startingRealTime);
                    log.debug(String.format("第%1$s全部删除日志表单结束, 更新后的事件参数为%2$s", i, params.toString()));
                    return params;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            log.error(String.format("事件中心捡漏删除日志表单失败。 %s", WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }

    /**
     * Casts the stored value to Long, or returns defaultVal when the key is absent.
     */
    private Long convertLong(Long defaultVal, Object o) {
        if (o != null) {
            return (Long) o;
        } else {
            return defaultVal;
        }
    }

    /**
     * 捡漏删除T_EVT_LOG中已经删除的事件实例
     * @return becDeleteLogCursor
     */
    private Long deleteEventClosedJob(Integer maxcount, Long startingTime, Long becDeleteLogCursor) {
        Date startingDate = new Date(startingTime);
        QFilter filter = new QFilter(CREATEDATE, "<", startingDate);
        QFilter filter1 = new QFilter("id", ">", becDeleteLogCursor);
        QFilter[] filters = {filter,filter1};

        // Reads at most maxcount ids with createdate before startingTime and id above the cursor,
        // in ascending order, so the last id read is the largest in the batch.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("EvtLogCleaner", EventConstants.EVT_LOG, "id", filters, "id asc", maxcount)){
            int i = 0;
            List<Object> idList = new ArrayList<>(16);
            Long id = null;
            while (dataSet != null && dataSet.hasNext()) {
                i++;
                id = Long.valueOf(dataSet.next().getString("id"));
                idList.add(id);
                // Deletes in chunks of 2000 ids: with 4500 ids, chunks go out at 2000 and 4000,
                // and the remaining 500 go through the check below.
                if (i % 2000 == 0) {
                    deleteEventClosedExecute(idList);
                    idList.clear();
                }
            }
            if (i % 2000 > 0) {
                // 最后一次可能不超过2000条
                deleteEventClosedExecute(idList);
            }
            log.debug(String.format("the log size is %s", i));
            // id stays null only when the query returned no row.
            if (id == null) {
                // 返回空，表示不需要再小批执行
                return null;
            }
            return id;
        }
    }
    /**
     * 删除对应的电子表单
     */
    private void deleteEventClosedExecute(List<Object> idList) {
        // Each chunk runs in its own new transaction. An exception rolls it back and is only
        // logged, so the caller carries on and its cursor still moves past these ids.
        if (idList != null && !idList.isEmpty()) {
            //删除
            TXHandle handle = TX.requiresNew();
            try {
                log.debug("捡漏删除开始执行：");
                String sql = "DELETE FROM T_EVT_LOG WHERE FID in ( ? ) ;";
                WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
                log.debug("捡漏T_EVT_LOG中已结束事件 的记录...");
            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("捡漏删除EventLog出错！ %s",WfUtils.getExceptionStacktrace(e)));
                return;
            } finally {
                handle.close();
            }
        }

    }

    /**
     * 删除对应的日志电子表单
     */
    private Long deleteLogOrmExecute(Long startingTime, Long startingRealTime) {
        // Once the cursor reaches startingTime this returns null, and that null is what ends the
        // loop.
        if (startingTime <= startingRealTime) {
            return null;
        }
        Date startingRealDate = new Date(startingRealTime);
        // 每次最多删除一天的数据
        startingTime = startingRealTime + 86400000L > startingTime ? startingTime: startingRealTime + 86400000L;
        //删除
        Date startingDate = new Date(startingTime);
        QFilter filter = new QFilter("opdate", "<", startingDate);
        QFilter filter1 = new QFilter("opdate", ">=", startingRealDate);
        QFilter[] filters = {filter,filter1};

        final TXHandle handle = TX.requiresNew();
        try {
            log.debug("捡漏删除orm开始执行：");
            // Deletes evt_loges records whose opdate falls in [start, end) inside a new
            // transaction.
            int deleteCount = LogORM.create().delete("evt_loges", filters);
            log.debug(String.format("捡漏T_EVT_LOGS中已结束事件 的记录,共%s条记录", deleteCount));
        } catch (Throwable e) {
            handle.markRollback();
            log.error(String.format("捡漏删除orm logs出错。 %s",WfUtils.getExceptionStacktrace(e)));
            // Even after a failed delete the window end is returned, so the caller moves past this
            // window.
            return startingTime;
        } finally {
            handle.close();
        }
        return startingTime;
    }
}
