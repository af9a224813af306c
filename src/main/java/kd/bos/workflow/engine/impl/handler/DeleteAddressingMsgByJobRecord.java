/*
 * Purges finished address-process-event job records and their related event-log and
 * condition-instance rows, one time window per call. The call runs in four steps. It reads
 * completed or errored rows from wf_job and wf_historicjobrecord whose lock expiration time falls
 * in the window. It collects their business keys and drops any key that still has a historical
 * process instance. It then deletes the remaining keys from four tables in one new transaction.
 * The returned date tells the caller how far the window was actually processed, which can be
 * earlier than the requested end when the row limit is hit.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DeleteAddressingMsgByJobRecord extends AbstractDeleteDatasByTimeHandler {
    private Log log = LogFactory.getLog(this.getClass());
    private static final String KEY_DELETEADDRESSINGMSGJOBRECORD = "workflow.schedule.deleteAddressingMsgJobRecord";//调度key
    private static final String STATE = "state";
    private static final String BUSINESSKEY = "businesskey";
    private static final String JOBHANDLERTYPE = "jobhandlertype";
    private static final String LOCKEXPIRATIONTIME = "lockexpirationtime";
    private static final String ADDRESS_PROCESS_EVENT = "address-process-event";

    /**
     * Passes the schedule key and default settings to the base class: keep 30 days of data, run
     * one loop per trigger, and read at most 10000 rows per window.
     */
    public DeleteAddressingMsgByJobRecord() {
        Map<String, Object> parameters = new HashMap(4);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 30);//保留最近30天运行数据
        parameters.put("loopTimes", 1); //循环次数
        parameters.put("limitQuantity", 10000);//每次删除数量
        this.initValues(KEY_DELETEADDRESSINGMSGJOBRECORD, parameters);
    }

    /**
     * 先查后删
     *
     * @param commandContext
     * @param startTimeDate  查询开始时间
     * @param endTimeDate
     * @param valueMap
     * @return 已处理未尾时间点
     */
    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {

        // The limit comes from valueMap first, then from the constructor parameters, and finally
        // falls back to 10000.
        Integer initlimitQuantity = this.parameters.containsKey("limitQuantity") ? (Integer) this.parameters.get("limitQuantity") : 10000;
        Integer limitQuantityValue = valueMap.containsKey("limitQuantity") ? (Integer) valueMap.get("limitQuantity") : initlimitQuantity;

        log.debug(String.format("key:[%s]，执行先查后删，时间区间：[%s]——[%s]，查询限制数量[%s]", this.key, startTimeDate, endTimeDate, limitQuantityValue));
        // Each source table is asked for limit + 1 rows. With a limit of 10000, a 10001st row in
        // lock expiration order shows that the window holds more data than one pass can take.
        DataSet dataSetJob = QueryServiceHelper.queryDataSet("wf_job.deleteAddressingMsgJobRecord",
                "wf_job", "businesskey, lockexpirationtime",
                getFiltersJobRecord(startTimeDate, endTimeDate),
                "lockexpirationtime asc", limitQuantityValue + 1);

        try {
            DataSet dataSetHijob = QueryServiceHelper.queryDataSet("wf_job.deleteAddressingMsgJobRecord",
                    "wf_historicjobrecord", "businesskey, lockexpirationtime",
                    getFiltersJobRecord(startTimeDate, endTimeDate),
                    "lockexpirationtime asc", limitQuantityValue + 1);
            try {
                // The two result sets are merged and re-sorted by lock expiration time, so
                // counting the first limitQuantityValue rows follows time order across both
                // tables.
                DataSet dataSet = dataSetJob.union(dataSetHijob).orderBy(new String[]{LOCKEXPIRATIONTIME});
                try {
                    if (!dataSet.isEmpty()) {
                        // The counter counts rows, not keys. Several rows with the same business
                        // key fold into one entry, so the set can hold fewer keys than the limit.
                        Set<Object> queryResultSet = new HashSet<>(8);
                        int count = 0;
                        Iterator<Row> iterator = dataSet.iterator();
                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            queryResultSet.add(row.getString(BUSINESSKEY));
                            if (++count == limitQuantityValue) {
                                //获取最后一个数的时间作为执行结束时间
                                Date lastOneDataEndTimeDate = row.getDate(LOCKEXPIRATIONTIME);
                                // The window is cut to the last row's lock expiration time only
                                // when rows are left over, so the next run resumes from there. The
                                // rows are ordered by lock expiration time, so no unread row lies
                                // before this point.
                                if (iterator.hasNext()) {//仍有剩余数据，则以最后一条的时间作为结束时间
                                    endTimeDate = lastOneDataEndTimeDate;
                                }
                                break;
                            }
                        }

                        //查询bk在历史流程实例有存在的数据
                        List<String> params = WfUtils.formatInQueryParam(new ArrayList<>(queryResultSet), 200, true);
                        String hiProcSql = "SELECT FBUSINESSKEY FROM T_WF_HIPROCINST WHERE FBUSINESSKEY in ";
                        Set<String> bksHiProReSet = new HashSet<>(8);
                        // Looks up which of the collected keys still exist in T_WF_HIPROCINST. The
                        // keys are passed as IN parameters in groups (200 is the value passed to
                        // formatInQueryParam).
                        try (DataSet ds = WfUtils.batchQueryByIn(hiProcSql, params, "batchQueryByIn.hiprocinst.deleteAddressingMsgJobRecord", true)) {
                            iterator = ds.iterator();
                            while (iterator.hasNext()) {
                                bksHiProReSet.add(iterator.next().getString("FBUSINESSKEY"));
                            }
                        }

                        //剔除查询结果在历史流程实例有存在的的数据，即源流程实例有存在的数据不删除
                        Iterator<Object> iter = queryResultSet.iterator();
                        while (iter.hasNext()) {
                            String businessKey = (String) iter.next();
                            if (bksHiProReSet.contains(businessKey)) {
                                iter.remove();
                            }
                        }

                        // When every key was filtered out, or none were read, nothing is deleted,
                        // but the (possibly shortened) end time is still returned.
                        if (WfUtils.isNotEmptyForCollection(queryResultSet)) {
                            // A separate transaction makes the four deletes commit or roll back as
                            // one unit. If any delete throws, the whole unit is marked for
                            // rollback, the error is logged, and the exception is not passed to
                            // the caller.
                            TXHandle handle = TX.requiresNew();
                            try {
                                //删除事件表
                                String batchDeleteSql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?) AND FPROCINSTID = 0 AND FJOBTYPE = 'address-process-event';";
                                WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                                log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：%s", this.key, "t_wf_evtlog"));

                                //删除源流程流程器事件
                                batchDeleteSql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY in (?) AND FSTATE IN ('completed','errored') AND FHANDLERTYPE = 'address-process-event';";
                                WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                                log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：%s", this.key, "t_wf_jobrecord"));

                                //删除历史流程流程器事件
                                batchDeleteSql = "DELETE FROM T_WF_HIJOBRECORD WHERE FBUSINESSKEY in (?) AND FSTATE IN ('completed','errored') AND FHANDLERTYPE = 'address-process-event';";
                                WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                                log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：%s", this.key, "t_wf_hijobrecord"));

                                //删除历史条件实例
                                batchDeleteSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey in (?);";
                                WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                                log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：%s", this.key, "t_wf_hiconditioninst"));
                            } catch (Exception e) {
                                handle.markRollback();
                                log.error(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", this.key, WfUtils.getExceptionStacktrace(e)));
                            } finally {
                                handle.close();
                            }
                        }
                    }

                    // The limit in use is written back into valueMap, so later calls sharing this
                    // map reuse the same value.
                    valueMap.put("limitQuantity", limitQuantityValue);

                    return endTimeDate;
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            } finally {
                if (dataSetHijob != null) {
                    dataSetHijob.close();
                }
            }
        } finally {
            if (dataSetJob != null) {
                dataSetJob.close();
            }
        }
    }

    /**
     * Builds the window filter on lock expiration time: the value must be non-null and lie in the
     * half-open range [start, end). A row stamped exactly at the end time is picked up by the next
     * window rather than this one. The filter also requires a completed or errored state and the
     * address-process-event handler type.
     */
    private QFilter[] getFiltersJobRecord(Date startTimeDate, Date endTimeDate) {
        QFilter filter0 = new QFilter(LOCKEXPIRATIONTIME, "is not null", null);
        QFilter filter1 = new QFilter(LOCKEXPIRATIONTIME, ">=", startTimeDate);
        QFilter filter2 = new QFilter(LOCKEXPIRATIONTIME, "<", endTimeDate);
        QFilter filter3 = new QFilter(STATE, "in", new String[]{"completed", "errored"});
        QFilter filter4 = new QFilter(JOBHANDLERTYPE, "=", ADDRESS_PROCESS_EVENT);

        return new QFilter[]{filter0, filter1, filter2, filter3, filter4};
    }


    @Override
    protected String[] getStartTimeSql() {
        // The starting point is the create date of the completed or errored T_WF_JOBRECORD row
        // with the lowest FID.
        String startTimeSql = "SELECT TOP 1 FCREATEDATE FROM T_WF_JOBRECORD WHERE FSTATE IN ('completed','errored') ORDER BY FID;";
        return new String[]{startTimeSql, "FCREATEDATE"};
    }

    @Override
    protected String[] getMaxDeleteSql() {
        return null;
    }

}
