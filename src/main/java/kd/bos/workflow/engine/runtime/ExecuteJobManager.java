/*
 * Saves and deletes ExecuteJob records through the process engine configuration. Both save methods
 * run their command directly inside the current command context when one is open. Otherwise they
 * hand a new command to the configured command executor. Delete picks the entity manager from the
 * job's runtime class or job type.
 */
package kd.bos.workflow.engine.runtime;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveOrUpdateByVerifySqlCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

public class ExecuteJobManager {

	protected static Log logger = LogFactory.getLog(ExecuteJobManager.class);

	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public ExecuteJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * 保存、更新
	 * 
	 * @param job
	 */
	public void saveOrUpdate(ExecuteJob job) {
		// Running the command in the open context keeps the save within the caller's command
		// context; with no context open, the executor is asked to run the command instead.
		if (Context.getCommandContext() != null) {
			new SaveEntityCmd<ExecuteJob>(job).execute(Context.getCommandContext());
		} else {
			processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd<ExecuteJob>(job));
		}
	}

	/**
	 * 带验证的保存、更新
	 * 
	 * @param ifWillInsert
	 *            是否插入
	 * @param job
	 */
	public void saveOrUpdateByVerifySql(boolean ifWillInsert, ExecuteJob job) {
		// The same context rule as saveOrUpdate applies; ifWillInsert is passed through unchanged
		// to choose between insert and update handling in the command.
		if (Context.getCommandContext() != null) {
			new SaveOrUpdateByVerifySqlCmd(job, ifWillInsert).execute(Context.getCommandContext());
		} else {
			processEngineConfiguration.getCommandExecutor()
					.execute(new SaveOrUpdateByVerifySqlCmd(job, ifWillInsert));
		}
	}

	public void delete(ExecuteJob job) {
		// The order of checks matters. Event jobs are matched first. Next, task timer and task
		// message job types, compared ignoring case, go to the wf_taskjobrecord manager. Only
		// after that comes the plain JobEntity check, so a JobEntity of those two types never
		// reaches the job entity manager.
		if (job instanceof EvtJobEntity) {
			processEngineConfiguration.getEvtJobEntityManager().delete((EvtJobEntity) job);
		} else if (JobEntityImpl.JOB_TYPE_TASK_TIMER.equalsIgnoreCase(job.getJobType())
				|| JobEntityImpl.JOB_TYPE_TASK_MESSAGE.equalsIgnoreCase(job.getJobType())) {
			processEngineConfiguration.getEntityManagerByEntityName("wf_taskjobrecord").delete(job);
		} else if (job instanceof JobEntity) {
			processEngineConfiguration.getJobEntityManager().delete((JobEntity) job);
		} else {
			// A job that matches no branch is only logged at debug level with its id and class,
			// and nothing is deleted.
			logger.debug(String.format("delete job[%s] error ! ",
					job == null ? null : String.format("%s-%s", job.getId(), job.getClass())));
		}
	}
}
