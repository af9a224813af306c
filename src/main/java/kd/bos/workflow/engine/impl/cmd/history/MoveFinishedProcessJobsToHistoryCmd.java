/*
 * Moves the finished jobs of a process tree into job history. It resolves the ids of historic
 * process instances that have the given business keys and the given root process instance id. It
 * then deletes their 'async-timing' job records in a separate transaction. Finally it keeps the
 * finished jobs of those processes plus each group's source-job chain, and copies each one into
 * the history table before deleting it.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;

public class MoveFinishedProcessJobsToHistoryCmd implements Command<Void> {
    private static Log log = LogFactory.getLog(MoveFinishedProcessJobsToHistoryCmd.class);
    private List<String> businessKeys;
    private List<String> entityNumbers;
    /**
     * The root process instance id that sub-processes are matched against in getSubProcInstIds.
     */
    private Long procInstId;

    /**
     * Leaves entityNumbers and procInstId null, so execute returns at once and moves nothing.
     */
    @Deprecated
    public MoveFinishedProcessJobsToHistoryCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    /**
     * Leaves procInstId null, so execute likewise returns without doing any work.
     */
    @Deprecated
    public MoveFinishedProcessJobsToHistoryCmd(List<String> entityNumbers, List<String> businessKeys) {
        this.entityNumbers = entityNumbers;
        this.businessKeys = businessKeys;
    }

    public MoveFinishedProcessJobsToHistoryCmd(List<String> entityNumbers, List<String> businessKeys, Long procInstId) {
        this.entityNumbers = entityNumbers;
        this.businessKeys = businessKeys;
        this.procInstId = procInstId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // If any of the three inputs is empty or null, the command ends before any query or
        // delete.
        if (WfUtils.isEmptyForCollection(this.businessKeys) || WfUtils.isEmptyForCollection(this.entityNumbers)
            || WfUtils.isEmpty(this.procInstId)) {
            return null;
        }
        JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
        List<Long> procInstIds = this.getSubProcInstIds(commandContext, this.businessKeys, this.procInstId);
        List<Object> params = new ArrayList(procInstIds.size());
        params.addAll(procInstIds);
        String batchSql =
            "DELETE FROM T_WF_JOBRECORD WHERE FHANDLERTYPE = 'async-timing' AND FPROCESSINSTANCEID IN (?);";
        // requiresNew gives the delete its own transaction; a failure rolls back only that delete
        // and is logged, and execution still goes on to move the jobs.
        TXHandle txHandle = TX.requiresNew();

        try {
            WfDBUtils.executeBatchDeleteByIn(batchSql, params, 500, true);
        } catch (Exception e) {
            txHandle.markRollback();
            log.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            txHandle.close();
        }

        List<JobEntity> jobEntityList = this.findNeedMoveJobs(jobEntityManager, procInstIds);
        HistoricJobRecordEntityManager manager = commandContext.getHistoricJobRecordEntityManager();
        if (jobEntityList != null) {
            Iterator jobIterator = jobEntityList.iterator();

            while (jobIterator.hasNext()) {
                JobEntity jobEntity = (JobEntity)jobIterator.next();
                // Each job is copied into the history table first and removed from the job table
                // after, so no job is deleted before its history copy is written.
                manager.copyAndInsert(jobEntity);
                jobEntityManager.delete(jobEntity);
            }
        }

        return null;
    }

    /**
     * Returns an empty list when no process ids were found; otherwise it narrows the finished jobs
     * of the entity numbers and business keys to those of the resolved processes, in the order of
     * procInstIds.
     */
    private List<JobEntity> findNeedMoveJobs(JobEntityManager jobEntityManager, List<Long> procInstIds) {
        if (WfUtils.isEmptyForCollection(procInstIds)) {
            return new ArrayList(1);
        } else {
            List<JobEntity> allJobEntityList =
                jobEntityManager.findFinshedJobsByEntityNumbersAndBusinessKeys(this.entityNumbers, this.businessKeys);
            if (WfUtils.isEmptyForCollection(allJobEntityList)) {
                return allJobEntityList;
            } else {
                List<JobEntity> needMoveJobs = new ArrayList(allJobEntityList.size());
                Iterator procInstIdIterator = procInstIds.iterator();

                while (procInstIdIterator.hasNext()) {
                    Long processInstId = (Long)procInstIdIterator.next();
                    // With ids [1, 2] and jobs A (process 1, source B), B (process 9, source C), C
                    // (process 9, no source) and D (process 2), process 1 yields [A], which
                    // becomes [A, B, C] once its chain is added; process 2 yields [D]; the result
                    // is [A, B, C, D].
                    List<JobEntity> oneProcJobs = new ArrayList(allJobEntityList.size());
                    Iterator jobIterator = allJobEntityList.iterator();

                    while (jobIterator.hasNext()) {
                        JobEntity jobEntity = (JobEntity)jobIterator.next();
                        if (processInstId != null && processInstId.equals(jobEntity.getProcessInstanceId())) {
                            oneProcJobs.add(jobEntity);
                        }
                    }

                    // Only the group's first job starts the source-job chain; the sources of the
                    // other jobs are not followed.
                    if (WfUtils.isNotEmptyForCollection(oneProcJobs)) {
                        JobEntity firstJob = oneProcJobs.get(0);
                        oneProcJobs.addAll(this.getAddressAndStartingJob(firstJob, allJobEntityList));
                    }

                    needMoveJobs.addAll(oneProcJobs);
                }

                return needMoveJobs;
            }
        }
    }

    /**
     * Repeatedly matches the current source id against the job ids in allJobEntityList, so only
     * jobs inside that list can be reached.
     */
    private List<JobEntity> getAddressAndStartingJob(JobEntity firstJob, List<JobEntity> allJobEntityList) {
        Long srcJobId = firstJob.getSrcJobId();
        List<JobEntity> addressAndStartingJobs = new ArrayList(2);

        // follow the source-job chain until it ends or a source job is not in the list
        while (true) {
            // The starting job itself is never added; only the jobs it leads to are added, in the
            // order they are reached.
            if (WfUtils.isNotEmpty(srcJobId)) {
                boolean findSrcJobSuccess = false;
                Iterator jobIterator = allJobEntityList.iterator();

                while (jobIterator.hasNext()) {
                    JobEntity jobEntity = (JobEntity)jobIterator.next();
                    if (srcJobId.equals(jobEntity.getId())) {
                        addressAndStartingJobs.add(jobEntity);
                        srcJobId = jobEntity.getSrcJobId();
                        findSrcJobSuccess = true;
                        break;
                    }
                }

                if (findSrcJobSuccess) {
                    continue;
                }
            }

            return addressAndStartingJobs;
        }
    }

    /**
     * Queries historic process instances by business key and root process instance id, reading
     * only the id field in ascending order; an empty result gives an empty list.
     */
    private List<Long> getSubProcInstIds(CommandContext commandContext, List<String> businessKeys, Long procInstId) {
        List<Long> allProcInstIds = new ArrayList(10);
        List<HistoricProcessInstanceEntity> allProcInsts =
            commandContext.getHistoricProcessInstanceEntityManager()
                .findByQueryFilters(
                    new QFilter[] {new QFilter("businessKey", "in", businessKeys),
                        new QFilter("rootProcessInstanceId", "=", procInstId)},
                    "id",
                    "id asc");
        if (WfUtils.isEmptyForCollection(allProcInsts)) {
            return allProcInstIds;
        } else {
            Iterator procInstIterator = allProcInsts.iterator();

            while (procInstIterator.hasNext()) {
                HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity)procInstIterator.next();
                allProcInstIds.add(procInst.getId());
            }

            return allProcInstIds;
        }
    }
}
