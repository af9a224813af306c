/*
 * Saves a job through saveOrUpdateByVerifySql on one of two managers, chosen by the job's runtime
 * type, and passes the ifWillInsert flag along. It always returns null despite the type parameter.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 *
 * <p>保存实体</p>
 *
 */
public class SaveOrUpdateByVerifySqlCmd<T extends Entity> implements Command<T>, Serializable {
    
	private ExecuteJob job;

	boolean ifWillInsert;
    
	private static final long serialVersionUID = -270724115552138786L;
    
    public SaveOrUpdateByVerifySqlCmd(ExecuteJob job, boolean ifWillInsert) {
    	this.job = job;
    	this.ifWillInsert = ifWillInsert;
    }

	@Override
	public T execute(CommandContext commandContext) {
		// EvtJobEntity instances go to the event job manager. Every other job, including a null
		// one, since instanceof is false for null, goes to the general job manager.
		if (job instanceof EvtJobEntity)
			commandContext.getEvtJobEntityManager().saveOrUpdateByVerifySql(this.job,ifWillInsert);
		else
			commandContext.getJobEntityManager().saveOrUpdateByVerifySql(this.job,ifWillInsert);
		return null;
	}
}
