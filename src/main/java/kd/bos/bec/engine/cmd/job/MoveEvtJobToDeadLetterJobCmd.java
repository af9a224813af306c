/*
 * Moves one event job to the dead-letter table through the event job manager with the given
 * throwable as its failure, then deletes the original through the job entity manager and returns
 * the new dead-letter entity.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class MoveEvtJobToDeadLetterJobCmd implements Command<EvtDeadLetterJobEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    protected Throwable e;
    protected EvtJobEntity job;

    public MoveEvtJobToDeadLetterJobCmd(EvtJobEntity job, Throwable e) {
        this.e = e;
        this.job = job;
    }

    @Override
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
        // The dead-letter entry is created before the source job is deleted.
        EvtDeadLetterJobEntity evtJob = commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, e);
        commandContext.getEvtJobEntityManager().delete(job);
        return evtJob;
    }
}
