package kd.bos.workflow.task.job.asyncexecutor.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.LocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.util.WfBOUtil;

/**
 * 任务作业（taskMessage、taskTimer）的本地处理策略：作业存放在 wf_taskjobrecord，死信在 wf_taskdeadletterjob。
 * 任务作业没有自己的实体管理器，查找与删除直接走数据库；保存、错误信息等沿用工作流作业的本地策略。
 */
public class LocalTaskJobHandleStrategy extends LocalJobHandleStrategy {

	private static final String ENTITY = "wf_taskjobrecord";
	private static final String DEADLETTER_ENTITY = "wf_taskdeadletterjob";

	private ProcessEngineConfigurationImpl pf;

	public LocalTaskJobHandleStrategy() {
		// the helper makes a new strategy per call and not every caller sets the configuration
		setProcessEngineConfiguration(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
	}

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super.setProcessEngineConfiguration(processEngineConfiguration);
		// Kept as a field of its own because findJob and findExpiredJobs use its job entity
		// manager and clock. Setting it through this override keeps it equal to the parent's copy.
		this.pf = processEngineConfiguration;
	}

	/**
	 * Removes the task job row when its process instance has no record in wf_hiprocinst.
	 */
	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		// A job with no process instance id is never removed here. Otherwise it is removed only
		// when wf_hiprocinst has no row for that id.
		if (WfUtils.isNotEmpty(jobEntity.getProcessInstanceId()) && !QueryServiceHelper.exists("wf_hiprocinst", jobEntity.getProcessInstanceId())) {
			deleteJob(jobEntity);
		}
	}

	/**
	 * Both ways read the table; a missing row or a load error gives null.
	 */
	@Override
	public JobEntity findJob(Long id, boolean cache) {
		// The cache flag is not read. A load failure is only logged at info level, so callers
		// cannot tell it from a missing row.
		if (WfBOUtil.existByORM(ENTITY, id)) {
			try {
				return pf.getJobEntityManager().create(BusinessDataServiceHelper.loadSingle(id, ENTITY));
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * The task jobs due by their lock expiration time and not yet run.
	 */
	@Override
	public List<JobEntity> findExpiredJobs(String dbKey) {
		// Only ids are read here. Each job is then loaded in full by findJob, and one that is gone
		// between the two reads is skipped. The time bound is inclusive.
		DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {
				new QFilter("lockExpirationTime", "<=", pf.getClock().getCurrentTime()),
				new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber() }) });
		List<JobEntity> jobs = new ArrayList<>(objs.length);
		for (DynamicObject obj : objs) {
			JobEntity job = findJob(obj.getLong("id"), false);
			if (job != null) {
				jobs.add(job);
			}
		}
		return jobs;
	}

	@Override
	public void deleteJob(ExecuteJob wfJob) {
		DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", wfJob.getId()) });
	}

	@Override
	public boolean exsitDeadLetterJob(Long id) {
		// Looks in the dead-letter table, not wf_taskjobrecord.
		return WfBOUtil.existByORM(DEADLETTER_ENTITY, id);
	}
}
