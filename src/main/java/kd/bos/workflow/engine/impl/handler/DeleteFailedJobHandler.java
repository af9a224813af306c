/*
 * Purges rows from t_wf_failedjob, together with same-id rows in t_wf_failedjob_l, one time window
 * at a time, keeping the most recent 90 days. The earliest and latest occurrence times in the
 * table bound the range to clean. Each executeBatchDelete call first reads the ids in its window
 * and then deletes by those ids from both tables in a new transaction.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DeleteFailedJobHandler extends AbstractDeleteDatasByTimeDirectlyHandler {
    private Log log = LogFactory.getLog(this.getClass());
    private static final String KEY_DELETEFAILEDJOB = "workflow.schedule.deletefailedJob";// 调度key

    public DeleteFailedJobHandler() {
        Map<String, Object> parameters = new HashMap(6);
        parameters.put("scope", 3);
        parameters.put("retentionTime", 90);// 保留最近90天运行数据
        parameters.put("loopTimes", 1);// 循环次数
        parameters.put("batchCount", 2000);// 每批数量
        this.initValues(KEY_DELETEFAILEDJOB, parameters);
    }

    @Override
    protected String[] getStartTimeSql() {
        String startTimeSql = "SELECT MIN(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
        return new String[] {startTimeSql, "FOCCURRENCETIME"};
    }

    @Override
    protected String[] getMaxDeleteSql() {
        // The latest occurrence time gives the upper bound of the data that can be deleted.
        String maxDeleteSql = "SELECT MAX(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
        return new String[] {maxDeleteSql, "FOCCURRENCETIME"};
    }

    /**
     * 返回删除的sql
     * 
     * @return 删除的sql
     */
    @Override
    protected String getDeleteSql() {
        // BETWEEN includes both ends, so a row lying exactly on a shared boundary matches two
        // adjacent windows.
        String deleteSql = "DELETE FROM t_wf_failedjob WHERE FOCCURRENCETIME BETWEEN ? AND ? ;";
        return deleteSql;
    }

    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
        Map<String, Object> valueMap) {
        log
            .debug(String.format("executeBatchDelete,调度任务key:[%s]，起始时间[%s]，截止时间[%s]", this.key, startTimeDate, endTimeDate));
        // Both deletes run in their own transaction, so a failure part way through rolls back the
        // main-table and language-table deletes together. The error is logged as a warning and not
        // passed to the caller.
        TXHandle handle = TX.requiresNew();
        String sql = "SELECT fid id FROM t_wf_failedjob WHERE FOCCURRENCETIME BETWEEN ? AND ? ;";
        List<Object> ids = new ArrayList<>(10);
        try (DataSet ds =
            DB.queryDataSet("EventJobPlugin", DBRoute.workflow, sql, new Object[] {startTimeDate, endTimeDate})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong("id"));
            }
            String deleteSql = "DELETE FROM t_wf_failedjob WHERE fid in (?);";
            // The ids are sent in IN-clause batches of 500. The same id list then clears the
            // matching language rows in t_wf_failedjob_l.
            WfDBUtils.executeBatchDeleteByIn(deleteSql, ids, 500, true);
            log.debug(String.format("调度任务key:[%s]，删除sql[%s]", this.key, deleteSql));
            String deleteSqlMulti = "DELETE FROM t_wf_failedjob_l WHERE fid in (?);";
            WfDBUtils.executeBatchDeleteByIn(deleteSqlMulti, ids, 500, true);
            log.debug(String.format("调度任务key:[%s]，删除sql[%s]", this.key, deleteSqlMulti));
        } catch (Exception e) {
            handle.markRollback();
            log.warn(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", this.key, WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
        // The full requested end time is returned even when the deletes were rolled back.
        return endTimeDate;
    }

}
