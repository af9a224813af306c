/*
 * Removes job records for the given business keys. Async-timing jobs are deleted outright.
 * Completed and errored jobs are first copied into the history job store and then deleted from
 * T_WF_JOBRECORD. The copy has to run before the second delete, because it reads the same rows
 * that the delete removes.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 已完结流程的job记录删除
 *
 */
public class ClearFinishedProcessJobsCmd implements Command<Void> {
    private List<String> businessKeys;

    public ClearFinishedProcessJobsCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // With no keys there is nothing to delete, and an IN clause with no values would be left
        // unbuilt.
        if (WfUtils.isEmptyForCollection(businessKeys)) {
            return null;
        }
        /* 删除异步定时消息 */
        List<Object> params = new ArrayList<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            params.add(businessKey);
        }

        String batchSql = "DELETE FROM T_WF_JOBRECORD WHERE FHANDLERTYPE = 'async-timing' AND FBUSINESSKEY IN (?);";
        // The keys are bound to the IN (?) placeholder, with 500 as the cap on how many keys go
        // into one IN list.
        WfDBUtils.executeBatchDeleteByIn(batchSql, params, 500, true);

        List<String> stateList = new ArrayList<>(3);
        stateList.add(JobStateEnum.COMPLETED.getNumber());
        stateList.add(JobStateEnum.ERRORED.getNumber());
        // Only jobs in a finished state are archived; pending or running jobs for these keys stay
        // where they are.
        QFilter[] filter = new QFilter[]{new QFilter("state", "in", stateList), new QFilter("businessKey", "in", businessKeys)};
        List<JobEntity> jobEntityList = commandContext.getJobEntityManager().findByQueryFilters(filter);
        HistoricJobRecordEntityManager manager = commandContext.getHistoricJobRecordEntityManager();
        // Each job found is copied into the history store one row at a time.
        if (jobEntityList != null) {
            for (JobEntity jobEntity : jobEntityList) {
                manager.copyAndInsert(jobEntity);
            }
        }
        String deledteSql = "DELETE FROM T_WF_JOBRECORD WHERE FSTATE in ('completed','errored') AND FBUSINESSKEY IN (?);";
        // This delete covers exactly the rows copied above, so it must stay after the copy loop.
        WfDBUtils.executeBatchDeleteByIn(deledteSql, params, 500, true);

        return null;
    }

}
