/*
 * Removes timer jobs whose business keys are in the given list, copying some of them into failed
 * jobs first. execute quotes each key for SQL and hands the keys in groups of 1000 to
 * deletePartTimerJobs. That method queries T_WF_TIMERJOB by business key inside its own new
 * transaction and deletes each row it finds. An empty key list returns before any work is done.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 
 * @Description 被关闭流程的定时任务清理器
 */
@SuppressWarnings("unchecked")
public class TimerJobCleaner implements ProcessCleaner {

    private Log log = LogFactory.getLog(TimerJobCleaner.class);

    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
        List<Long> procInstIds) {
        if (!WfUtils.isNotEmptyForCollection(businessKeys)) {
            return;
        }
        TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
        FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();

        List<Object> businessKeyList = new ArrayList<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            // 转义单引号，避免拼接到SQL中出错
            businessKeyList.add(String.format("'%s'", businessKey == null ? null : businessKey.replace("'", "''")));
        }
        List<Object> params = new ArrayList<>(1000);
        // Keys are flushed every 1000: 2500 keys give calls with 1000 and 1000 keys here, and the
        // last 500 go through the check after the loop.
        for (int i = 0; i < businessKeyList.size(); i++) {
            params.add(businessKeyList.get(i));
            if ((i + 1) % 1000 == 0) {
                deletePartTimerJobs(timerJobManager, failedJobManager, params);
                params.clear();
            }
        }
        if (WfUtils.isNotEmptyForCollection(params)) {
            deletePartTimerJobs(timerJobManager, failedJobManager, params);
        }

    }

    private void deletePartTimerJobs(TimerJobEntityManager timerJobManager, FailedJobEntityManager failedJobManager,
        List<Object> businessKeys) {
        // WfUtils.formatInQueryParam turns the quoted keys into the parameter list that
        // batchQueryByIn uses with the IN clause of the SELECT below.
        List<String> params = WfUtils.formatInQueryParam(businessKeys, 200, false);

        String fields = "FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, FENTITYNUMBER, FTYPE, FHANDLERTYPE, FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
        String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in ";
        // A separate transaction is opened so a failure rolls back only this group. The exception
        // is logged and swallowed, so execute carries on with the next group.
        TXHandle handle = TX.requiresNew();
        try {
            try (DataSet ds = WfUtils.batchQueryByIn(sql, params, "wf.engine.deleteFinishedProcessTimerJobs", true)) {
                Iterator<Row> iter = ds.iterator();
                Long jobId = null;
                while (iter.hasNext()) {
                    Row row = iter.next();
                    jobId = row.getLong("FID");
                    // The failed-job copy is built from the same row before the timer job is
                    // deleted, and only when RuntimeUtil.isNeedToRemoveFailedJob accepts the
                    // handler type and configuration. Otherwise the timer job is simply deleted.
                    if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"),
                        row.getString("FHANDLERCFG"))) {
                        failedJobManager.createFailedJobByTimerJob(row);
                    }
                    timerJobManager.delete(jobId);
                }
                // The logged count is the size of the formatted parameter list, not the number of
                // rows deleted.
                log.debug(String.format(
                    "deleteClosedJob_deleteTimerJobs，删除并将timerJob表中的数据移动到failedJob中执行成功！数据量[%s]", params.size()));
            }
        } catch (Exception e) {
            handle.markRollback();
            log.error(String.format("deleteClosedJob, 删除并将timerJob表中的数据移动到failedJob中出现异常。异常信息：[%s]",
                WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }

    }
}
