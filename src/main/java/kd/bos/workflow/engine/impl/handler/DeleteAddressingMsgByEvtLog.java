/*
 * Purges addressing event log rows that have no process instance and lie beyond the 30-day
 * retention cutoff, together with condition-instance rows that share their business keys. Any
 * business key that also appears in T_WF_HIPROCINST is skipped. Each window reads at most
 * limitQuantity rows in timestamp order. If more rows remain, the window is cut at the last read
 * row's timestamp and that time is returned, so the parent resumes from it. The constructor sets
 * 3-day windows, 30-day retention, one window per run and a 30000-row limit, and the cutoff is
 * counted back from the current time.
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

/**
 * @Description 任务处理类：按照时间范围删除路由寻址事件相关日志数据
 * 1.先查询出没有流程实例信息的路由寻址事件数据
 * 2.排除在流程历史实例中存在的业务标识
 * 3.分批删除事件日志及条件实例数据
 */
public class DeleteAddressingMsgByEvtLog extends AbstractDeleteDatasByTimeHandler {
    private Log log = LogFactory.getLog(getClass());
    /**任务KEY，必须唯一，对应调度任务配置*/
    private final static String KEY_DELETEADDRESSINGMSGEVTLOG = "workflow.schedule.deleteAddressingMsgEvtLog";
    /**事件类型*/
    private final static String JOBTYPE = "jobtype";
    /**事件时间*/
    private final static String TIMESTAMP = "timestamp";
    /**业务唯一编码*/
    private final static String BUSINESSKEY = "businesskey";
    /**流程实例id*/
    private final static String PROCESSINSTANCEID = "processinstanceid";
    /**路由寻址事件类型*/
    private final static String ADDRESS_PROCESS_EVENT = "address-process-event";

    public DeleteAddressingMsgByEvtLog() {
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put(VALUE_SCOPE,3);//单次执行数据时间跨度：单位（天）
        parameters.put(VALUE_RETENTIONTIME,30);//数据保留时间：单位（天）
        parameters.put(VALUE_LOOPTIMES,1);//单次轮询循环的次数
        parameters.put(VALUE_LIMITQUANTITY, 30000);//单次查询限制数量
        // These are defaults that getValue writes into a new wf_confcenter record. Once that
        // record exists, its stored scope, retention and loop count take precedence.
        initValues(KEY_DELETEADDRESSINGMSGEVTLOG, parameters);
	}

    /**
     * @Title:executeBatchDelete
     * @Description: 执行数据的查询、删除
     * @param: commandContext
     * @param: startTimeDate 数据查询的起始时间
     * @param: endTimeDate 数据查询的截止时间
     * @param: valueMap 需要更新入wf_confcenter的映射对象
     * @return: java.util.Date
     */
    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {
        Integer initLimitQuantity = this.parameters.containsKey(VALUE_LIMITQUANTITY) ? (Integer)this.parameters.get(VALUE_LIMITQUANTITY) : 30000;
        // A limitQuantity stored in wf_confcenter overrides the constructor value. The value
        // chosen here is written back into valueMap below and persisted by the parent.
        Integer limitQuantityValue = valueMap.containsKey(VALUE_LIMITQUANTITY) ? (Integer) valueMap.get(VALUE_LIMITQUANTITY) : initLimitQuantity;
        log.info(String.format("key:[%s]，执行先查后删，时间区间：[%s]——[%s]，查询限制数量[%s]", this.key, startTimeDate, endTimeDate, limitQuantityValue));
        //先查
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("wf_eventlogentry.deleteAddressingMsgEvtLog", "wf_eventlogentry", BUSINESSKEY + ", " + TIMESTAMP,
            getFiltersEvtLog(startTimeDate, endTimeDate), TIMESTAMP + " asc", limitQuantityValue + 1)) {
            // The query fetched limit+1 rows, which lets the loop tell whether the window holds
            // more rows than the limit.
            Set<Object> queryResultSet = new HashSet<>(8);
            Iterator<Row> iter = dataSet.iterator();
            int count = 0;
            while (iter.hasNext()) {
                Row row = iter.next();
                queryResultSet.add(row.getString(BUSINESSKEY));
                count++;
                // At the limit, if another row follows, the window end is pulled back to this
                // row's timestamp. Example: with limit 30000 and 30001 rows in the window, 30000
                // rows' keys are processed, and the next window starts at the 30000th row's
                // timestamp, so rows at that timestamp are read again. If exactly 30000 rows
                // exist, the planned end is kept.
                if (count == limitQuantityValue) {
                    Date lastOneDataEndTimeDate = row.getDate(TIMESTAMP);
                    if (iter.hasNext()) {
                        endTimeDate = lastOneDataEndTimeDate;
                        break;
                    }
                }
            }
            //排除在T_WF_HIPROCINST中存在的业务标识
            List<String> params = WfUtils.formatInQueryParam(new ArrayList<>(queryResultSet), 200, true);
            String hiProcSql = "SELECT FBUSINESSKEY FROM T_WF_HIPROCINST WHERE FBUSINESSKEY in ";
            Set<String> bksHiProReSet = new HashSet<>(8);
            try (DataSet ds = WfUtils.batchQueryByIn(hiProcSql, params, "batchQueryByIn.hiprocinst.deleteAddressingMsgEvtLog", true)) {
                if (ds != null) {
                    iter = ds.iterator();
                    while (iter.hasNext()) {
                        bksHiProReSet.add(iter.next().getString("FBUSINESSKEY"));
                    }
                }
            }
            // Keys still referenced by a historical process instance are removed from the set, so
            // their event log and condition rows are kept.
            Iterator<Object> iterator = queryResultSet.iterator();
            while(iterator.hasNext()) {
                String businessKey = (String)iterator.next();
                if(bksHiProReSet.contains(businessKey)) {
                    iterator.remove();
                }
            }
            // When the set is empty, either because nothing was found or every key was excluded,
            // the deletes are skipped but the window still advances.
            if (WfUtils.isNotEmptyForCollection(queryResultSet)) {
                // Both deletes share one new transaction, so a failure in the second also rolls
                // back the first.
                TXHandle handle = TX.requiresNew();
                try {
                    // The event-log delete repeats the no-instance and addressing-type conditions,
                    // so other rows with the same business key stay. The condition-instance delete
                    // matches on business key alone.
                    String batchDeleteSql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?) AND FPROCINSTID = 0 AND FJOBTYPE = 'address-process-event';";
                    WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                    log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：t_wf_evtlog", this.key));
                    batchDeleteSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey in (?);";
                    WfDBUtils.executeBatchDeleteByIn(batchDeleteSql, new ArrayList<>(queryResultSet), 500, true);
                    log.debug(String.format("key:[%s]，执行查询后的删除成功！表名：t_wf_hiconditioninst", this.key));
                } catch (Exception e) {
                    // The error is logged and not rethrown, so the returned end time still moves
                    // the parent past this window.
                    handle.markRollback();
                    log.warn(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", this.key, WfUtils.getExceptionStacktrace(e)));
                } finally {
                    handle.close();
                }
            }
        }
        // Kept in valueMap so the parent's save stores the limit in wf_confcenter.
        valueMap.put(VALUE_LIMITQUANTITY, limitQuantityValue);
        //当前数据处理的截止时间
        return endTimeDate;
    }

    /**
     * @Title: getFiltersEvtLog
     * @Description: 条件：没有流程实例信息、时间区间内的路由寻址事件数据
     *
     * @Param [startTimeDate, endTimeDate]
     * @return kd.bos.orm.query.QFilter[]
     */
    private QFilter[] getFiltersEvtLog(Date startTimeDate, Date endTimeDate) {
        //没有流程实例信息
        QFilter filter0 = new QFilter(PROCESSINSTANCEID,"=", 0);
        QFilter filter1 = new QFilter(TIMESTAMP, "is not null", null);
        // The window is half-open, with the start included and the end excluded, matching how the
        // parent chains windows end to start.
        QFilter filter2 = new QFilter(TIMESTAMP, ">=", startTimeDate);
        QFilter filter3 = new QFilter(TIMESTAMP, "<", endTimeDate);
        QFilter filter4 = new QFilter(JOBTYPE, "=", ADDRESS_PROCESS_EVENT);
        return new QFilter[] {filter0, filter1, filter2, filter3, filter4};
    }

    /**
     * @Title: getStartTimeSql
     * @Description: 组装sql，获取配置表无值时，起始时间sql、对应sql返回值字段
     * @return java.lang.String[]
     */
    @Override
    protected String[] getStartTimeSql() {
        // The earliest timestamp among no-instance event rows seeds the first start. This query
        // does not filter on job type, so early windows may hold no addressing events.
        String startTimeSql = "SELECT MIN(FTIMESTAMP) FTIMESTAMP FROM T_WF_EVTLOG WHERE FPROCINSTID = 0;";
        return new String[]{startTimeSql, "FTIMESTAMP"};
    }

    /**
     * @Title: getMaxDeleteSql
     * @Description: 不提供最大删除时间sql，取系统当前时间
     * @return java.lang.String[]
     */
    @Override
    protected String[] getMaxDeleteSql() {
        // Returning null makes the parent use the current time, so the cutoff is now minus the
        // retention days.
        return null;
    }
}
