/*
 * Declares the event-job accessors layered over the workflow job entity: a source trace id, a
 * business key and the root event instance id.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

public interface AbstractEvtJobEntity extends AbstractJobEntity {
    public void setSrcTraceId(String traceId);

    public String getSrcTraceId();

    public void setBizKey(String bizKey);

    public String getBizKey();

    public void setRootEventInstId(Long firstEventInstId);

    public Long getRootEventInstId();
}
