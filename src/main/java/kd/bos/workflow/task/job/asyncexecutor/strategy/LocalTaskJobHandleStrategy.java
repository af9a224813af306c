package kd.bos.workflow.task.job.asyncexecutor.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.util.WfBOUtil;

/**
 * 任务作业（taskMessage、taskTimer）的本地处理策略：作业存放在 wf_taskjobrecord，死信在 wf_taskdeadletterjob。
 * 任务作业没有自己的实体管理器，读写都直接走数据库；作业对象仍是工作流作业实体（JobEntity）。
 */
public class LocalTaskJobHandleStrategy implements ILocalJobHandleStrategy {

	private static final String ENTITY = "wf_taskjobrecord";
	private static final String DEADLETTER_ENTITY = "wf_taskdeadletterjob";

	protected Log logger = LogFactory.getLog(this.getClass());
	/** The helper makes a new strategy per call and not every caller sets the configuration, so the default engine's is taken. */
	private ProcessEngineConfigurationImpl pf = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();

	@Override
	@SuppressWarnings("rawtypes")
	public JobEntity extraMessageToJob(Map jsonObject) {
		if (jsonObject != null) {
			JobEntity jobEntity = findJob((Long) jsonObject.get("id"), true);
			if (jobEntity != null && WfUtils.isNotEmpty(jobEntity.getJobHandlerConfiguration())) {
				WfUtils.restoreRequestContext(jobEntity.getJobHandlerConfiguration());
			}
			return jobEntity;
		}
		return null;
	}

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.pf = processEngineConfiguration;
	}

	@Override
	public void setSource(String source) {
		logger.debug("enter setSource");
	}

	/**
	 * Removes the task job row when its process instance has no record in wf_hiprocinst.
	 */
	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		if (WfUtils.isNotEmpty(jobEntity.getProcessInstanceId()) && !QueryServiceHelper.exists("wf_hiprocinst", jobEntity.getProcessInstanceId())) {
			DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", jobEntity.getId()) });
		}
	}

	/**
	 * Both ways read the table; a missing row or a load error gives null.
	 */
	@Override
	public JobEntity findJob(Long id, boolean cache) {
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
	 * The task jobs due by their lock expiration time and not yet finished.
	 */
	@Override
	public List<JobEntity> findExpiredJobs(String dbKey) {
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
	public void updateJobState(ExecuteJob wfJob, boolean cache) {
		if (cache) {
			pf.getCommandExecutor().execute(new SaveEntityCmd<>(wfJob));
		} else {
			TXHandle h = TX.beginNew();
			try {
				SaveServiceHelper.save(new DynamicObject[] { wfJob.getDynamicObject() });
			} catch (Exception e) {
				h.markRollback();
				logger.info(WfUtils.getExceptionStacktrace(e));
			} finally {
				h.end();
			}
		}
	}

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		try {
			JobEntity jobEntity = findJob(jobId, false);
			if (jobEntity != null) {
				jobEntity.setExceptionMessage(error);
				updateJobState(jobEntity, false);
			}
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
	}

	@Override
	public void deleteJob(ExecuteJob wfJob) {
		DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", wfJob.getId()) });
	}

	@Override
	public void insertJobToLocal(ExecuteJob job) {
		pf.getExecuteJobManager().saveOrUpdate(job);
	}

	@Override
	public boolean isLocalJob(String routeKey) {
		return DBRoute.workflow.getRouteKey().equals(routeKey);
	}

	@Override
	public boolean exsitDeadLetterJob(Long id) {
		return WfBOUtil.existByORM(DEADLETTER_ENTITY, id);
	}

	@Override
	public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
		// No caller asks task jobs by id lists.
		return new ArrayList<>();
	}
}
