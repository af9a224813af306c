/*
 * Keeps trace state for workflow execution on each thread. create() binds a new WfTraceType to the
 * current thread's ThreadLocal, and get() or getOrCreate() return it to later code on the same
 * thread. The instance holds a trace type label, a testing flag, a child job id and a
 * WfTraceJobInfo snapshot of the job being run. WfTraceJobInfo copies ids and keys from an
 * AbstractJobEntity, reads a bill number from the job handler configuration JSON, and collects
 * JobEntity objects queued to run after the current job. clear() empties that queue and drops the
 * job info and testing flag, but the instance stays bound to the thread.
 */
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class WfTraceType {

    /**
     * Holds one instance per thread; a later create() on the same thread replaces the bound
     * instance rather than reusing it.
     */
    private static ThreadLocal<WfTraceType> instance = ThreadLocals.create();

    private String traceType;

    private boolean testing;

    private WfTraceJobInfo jobInfo = null;

    private Long childJob;

    public static WfTraceType create(){
        WfTraceType wfTraceType = new WfTraceType();
        instance.set(wfTraceType);
        return wfTraceType;
    }

    public static WfTraceType get(){
        return instance.get();
    }

    /**
     * Reuses the instance already bound to this thread if there is one, and otherwise creates and
     * binds a new one; either way it returns the bound instance.
     */
    public static WfTraceType getOrCreate(){
        if (WfTraceType.get() == null)
            WfTraceType.create();
        return WfTraceType.instance.get();
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public String getTraceType() {
        return this.traceType;
    }

    public Long getChildJob() {
        return childJob;
    }

    public void setChildJob(Long childJob) {
        this.childJob = childJob;
    }

    public void setTesting(boolean unitTest) {
        this.testing = unitTest;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setJobInfo(AbstractJobEntity jobInfo, RepeatJobModel repeatJob) {
        this.jobInfo = new WfTraceJobInfo(jobInfo, repeatJob);
    }

    public void setJobInfo(AbstractJobEntity jobInfo) {
        this.jobInfo = new WfTraceJobInfo(jobInfo, null);
    }

    /**
     * Replaces any current job info with a blank one and returns it, so jobs queued on the
     * previous job info are no longer reachable through this instance.
     */
    public WfTraceJobInfo getEmptyJobInfo() {
        this.jobInfo = new WfTraceJobInfo();
        return this.jobInfo;
    }

    public WfTraceJobInfo getJobInfo() {
        return this.jobInfo;
    }

    /**
     * Clears the queued jobs before dropping the job info, so callers that still hold the list see
     * it empty; traceType and childJob are left unchanged.
     */
    public void clear() {
        if (jobInfo != null)
            jobInfo.clearJobsAfterJobExecute();
        this.jobInfo = null;
        this.testing = false;
    }

    public static class WfTraceJobInfo {
        private Long currentJobId;
        private Long srcJobId;
        private Long rootJobId;
        private String jobType;
        private String elementId;
        private String entityNumber;
        private String businessKey;
        private Long processInstanceId;
        private Long processDefinitionId;
        private String billNo;
        private String lockKey;
        /**
         * The getter returns this list itself, so callers add to and read from the same queue.
         */
        private List<JobEntity> jobsAfterJobExecute = new ArrayList<>(2);
        /**
         * A Boolean that stays null until setIsUpdate is called.
         */
        private Boolean isUpdate;

        public WfTraceJobInfo(){}

        public Boolean getIsUpdate() {
            return isUpdate;
        }

        public void setIsUpdate(Boolean isUpdate){
            this.isUpdate = isUpdate;
        }

        /**
         * Works out the root: a JobEntity supplies its own root job id, and any other
         * AbstractJobEntity counts as its own root. For example, a non-JobEntity with id 42 gets
         * rootJobId 42.
         */
        public WfTraceJobInfo(AbstractJobEntity jobInfo, RepeatJobModel repeatJob){
            this.currentJobId = jobInfo.getId();
            this.jobType = jobInfo.getJobHandlerType();
            this.srcJobId = jobInfo.getSrcJobId();
            this.elementId = jobInfo.getElementId();
            this.businessKey = jobInfo.getBusinessKey();
            if (jobInfo instanceof JobEntity){
                rootJobId = ((JobEntity) jobInfo).getRootJobId();
            }else{
                rootJobId = jobInfo.getId();
            }
            this.businessKey = jobInfo.getBusinessKey();
            this.entityNumber = jobInfo.getEntityNumber();
            this.processDefinitionId = jobInfo.getProcessDefinitionId();
            this.processInstanceId = jobInfo.getProcessInstanceId();
            // lockKey is taken only from the repeat job; with the single-argument setJobInfo it is
            // null.
            this.lockKey = (repeatJob == null) ? null : repeatJob.getLockKey();

            setBillNoIfNeed(jobInfo);
        }

        /**
         * Only a JobEntity with a non-empty handler configuration is read. The JSON is parsed into
         * a Map, and "_billno_" is copied only when it is present and billNo is still empty. A
         * value that is not a String fails the cast.
         */
        private void setBillNoIfNeed(AbstractJobEntity jobInfo) {
            if (jobInfo instanceof JobEntity){
                if (WfUtils.isNotEmpty(jobInfo.getJobHandlerConfiguration())){
                    Map<String, Object> jobConfig  = (Map<String, Object> )
                            SerializationUtils.fromJsonString(jobInfo.getJobHandlerConfiguration(),Map.class);
                    if (jobConfig != null && jobConfig.get("_billno_") != null
                            && WfUtils.isEmpty(this.billNo)){
                        this.setBillNo((String) jobConfig.get("_billno_"));
                    }
                }
            }
        }

        public void setCurrentJobId(Long currentJobId) {
            this.currentJobId = currentJobId;
        }

        public Long getCurrentJobId() {
            return this.currentJobId;
        }

        public void setJobType(String jobType){
            this.jobType = jobType;
        }

        public void setSrcJobId(Long srcJobId){
            this.srcJobId = srcJobId;
        }

        public String getJobType() {
            return jobType;
        }

        public Long getRootJobId() {
            return rootJobId;
        }

        public Long getSrcJobId() {
            return srcJobId;
        }

        public String getElementId() {
            return elementId;
        }

        public void setElementId(String elementId){
            this.elementId = elementId;
        }

        public String getBusinessKey() {
            return businessKey;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setBusinessKey(String businessKey){
            this.businessKey = businessKey;
        }

        public void setEntityNumber(String entityNumber){
            this.entityNumber = entityNumber;
        }

        public Long getProcessDefinitionId() {
            return processDefinitionId;
        }

        public Long getProcessInstanceId() {
            return processInstanceId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getLockKey() {
            return lockKey;
        }

        public void addJobsAfterJobExecute(JobEntity job) {
            jobsAfterJobExecute.add(job);
        }

        public List<JobEntity> getJobsAfterJobExecute() {
            return jobsAfterJobExecute;
        }

        public void clearJobsAfterJobExecute(){
            jobsAfterJobExecute.clear();
        }
    }
}
