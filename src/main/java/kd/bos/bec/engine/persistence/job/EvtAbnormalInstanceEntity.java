/*
 * Declares the abnormal event job and restates the root job id accessors from the event job.
 */
package kd.bos.bec.engine.persistence.job;

/**
 * 异常实例
 */
public interface EvtAbnormalInstanceEntity extends EvtJobEntity {

    @Override
    public Long getRootJobId();

    @Override
    public void setRootJobId(Long rootJobId);

}
