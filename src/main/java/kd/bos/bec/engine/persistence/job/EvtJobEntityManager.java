/*
 * Declares storage and lookup operations for evt_job entities on top of the generic EntityManager:
 * fetching a page of jobs to run, inserting a job, several lookups that can also return history
 * jobs, and recording a job in t_evt_jobrecord through verify SQL.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {

    List<EvtJobEntity> findEvtJobsToExecute(Page page);

    boolean insertJobEntity(EvtJobEntity job);

    /**
     * 通过traceid查找EVT_JOB
     * @param traceid
     * @return
     */
    EvtJobEntity findByTraceId(String traceid);
    
    /**
     * 通过rootEventInstId查找EVT_JOB及EVT_HI_JOB
     * @param RootEventInstId
     * @return
     */
    List<EvtJobEntity> findByRootEvtInstIds(Long RootEventInstId);

    /**
     * 通过jobId查找EVT_JOB，找不到时查找EVT_HI_JOB
     * @param jobId
     * @return
     */
    EvtJobEntity findBothJobById(Long jobId);

    /**
     * 通过校验SQL新增或更新t_evt_jobrecord中的任务记录
     *
     * @param job
     * @param ifWillInsert
     */
    void saveOrUpdateByVerifySql(ExecuteJob job,boolean ifWillInsert);
}
