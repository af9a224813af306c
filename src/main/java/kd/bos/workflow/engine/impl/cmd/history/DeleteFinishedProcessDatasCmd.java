/*
 * Runs the scheduled cleanup of finished-process data, unless archiving work is pending. execute
 * first checks the archive table and then optionally runs the compact-data timing cleaners. It
 * then runs four delete handlers in a fixed order and finally empties configured r3 tables in
 * bounded chunks. Each handler and the r3 step is wrapped so that a failure is logged and the
 * remaining steps still run.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.handler.AbstractDeleteDatasByTimeHandler;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByEvtLog;
import kd.bos.workflow.engine.impl.handler.DeleteAddressingMsgByJobRecord;
import kd.bos.workflow.engine.impl.handler.DeleteClosedJobHandler;
import kd.bos.workflow.engine.impl.handler.DeleteFailedJobHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 删除已完结流程的数据
 * 
 */
public class DeleteFinishedProcessDatasCmd implements Command<Void> {
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public Void execute(CommandContext commandContext) {
        // If any archive row is failing, in progress or waiting, the whole run is skipped.
        if (!validate()) {
            return null;
        }
        List<AbstractDeleteDatasByTimeHandler> handlers = new ArrayList<>(4);
        handlers.add(new DeleteAddressingMsgByJobRecord());
        handlers.add(new DeleteAddressingMsgByEvtLog());
        handlers.add(new DeleteClosedJobHandler());
        handlers.add(new DeleteFailedJobHandler());
        // This runs before the handlers and outside their try blocks, so an exception here ends
        // execute before any handler runs.
        if (WfConfigurationUtil.useCleanFrame()) {
            /* 执行压缩数据的定时清理 */
            CleanDataCalculator.create().executeTimingCleaners("wfs_compact");
        }
        for (AbstractDeleteDatasByTimeHandler handler : handlers) {
            try {
                log.debug(String.format("key[%s]，清除数据handler开始执行！", handler.getKey()));
                handler.execute(commandContext);
            } catch (Exception e) {
                log.error(String.format("删除数据失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
            }
        }
        try {
            log.debug("deleteR3Tables，开始执行！");
            deleteR3Tables();
        } catch (Exception e) {
            log.error(String.format("删除r3表数据失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
        }
        return null;
    }

    /**
     * 校验，存在未完成的归档数据时，不执行清除。
     * 
     * @return 是否可以执行清除
     */
    private boolean validate() {
        // A single matching row is enough to block the run, so top 1 keeps the query small.
        StringBuilder sql = new StringBuilder();
        sql.append("select top 1 ");
        sql.append("fid ");
        sql.append("from t_msg_archive where fstate in ('archivefail','archiveing','archivewill')");
        try (DataSet ds = DB.queryDataSet("DeleteFinishedProcessDatasCmd.queryArchive", DBRoute.workflow,
            sql.toString())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                log.debug("流程清除数据调度与归档调度冲突，本次不执行！");
                return false;
            }
        }

        return true;
    }

    /**
     * 按配置删除r3表数据
     */
    private void deleteR3Tables() {
        // The setting is either the string false, which turns this step off; empty, which means
        // the default t_wf_evtlog; or a comma-separated list of table names, each trimmed. For
        // example, "t_a, t_b" clears t_a_r3 and then t_b_r3.
        String tables = (String)WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_SCHEDULE_DELETER3TABLEDATAS);
        if ("false".equals(tables)) {
            log.debug("Do not enable the function of regularly deleting R3 table.");
            return;
        }
        String table = "t_wf_evtlog";
        if (WfUtils.isEmpty(tables)) {
            deleteR3Table(table);
        } else {
            String[] ts = tables.split(",");
            for (int i = 0; i < ts.length; i++) {
                table = ts[i];
                deleteR3Table(table.trim());
            }
        }
    }

    /**
     * Each call deletes at most the configured number of rows from the table name plus _r3, and
     * only if that table exists.
     */
    private void deleteR3Table(String table) {
        String r3Table = String.format("%s_r3", table);
        boolean existTable = DB.exitsTable(DBRoute.workflow, r3Table);
        if (!existTable) {
            log.debug(String.format("table %s not exists!", r3Table));
            return;
        }
        log.debug(String.format("delete tabel %s datas", r3Table));
        int count = 0;
        int limit = getEveryTimeDeleteCount();
        String countSql = String.format("SELECT COUNT(1) CT FROM %s;", r3Table);
        try (DataSet ds = DB.queryDataSet("wf.schedule.countR3TableDatas", DBRoute.workflow, countSql, null)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                count = row.getInteger("CT");
            }
        }
        log.debug(String.format("There is %s data in table %s.", count, r3Table));
        // Example: 120000 rows with the default limit of 50000 gives a size of 50000, so the other
        // 70000 wait for later runs; an empty table gives 0 and the method returns.
        int size = Math.min(count, limit);
        if (size < 1) {
            return;
        }

        List<Object[]> idList = new ArrayList<Object[]>(size);
        String sql = String.format("SELECT TOP %s FID FROM %s;", size, r3Table);
        try (DataSet ds = DB.queryDataSet("wf.schedule.queryDeleteR3TableDatas", DBRoute.workflow, sql, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // Each id is wrapped in a one-element array, which is the single parameter of the
                // delete statement.
                idList.add(new Long[] { row.getLong("FID") });
            }
        }
        if (idList.isEmpty()) {
            log.debug("There is no data to delete.");
            return;
        }

        String deleteSql = String.format("DELETE FROM %s WHERE FID = ?;", r3Table);
        // Rows are deleted one FID per statement, with the statements sent in batches of 1000.
        WfUtils.executeBatch(deleteSql, idList, 1000);
    }

    /**
     * The regex admits only 1 to 8 digits, so parseInt cannot overflow. A missing or non-numeric
     * value keeps 50000, while 0 turns the r3 deletion off.
     */
    private int getEveryTimeDeleteCount() {
        int deleteCount = 50000;
        String count = (String)WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_SCHEDULE_DELETER3TABLEDATAS_COUNT);
        if (count != null && count.matches("^\\d{1,8}$")) {
            deleteCount = Integer.parseInt(count);
        }
        return deleteCount;
    }
}
