/*
 * Job handling strategy that reads and writes jobs for one database route through the shared
 * JobDAO singleton. setSource must be called before the per-job methods, because they all use the
 * route key it derives. findExpiredJobs turns a route's expired jobs into jobs to dispatch. It
 * skips jobs that are already locked or running on a live node, moves jobs older than one day to
 * the dead-letter table, and stamps lock data on the rest in one batch update.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class DistributeJobHandleStrategy implements JobHandleStrategy {
	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Engine configuration; findExpiredJobs uses it for the command executor and async executor,
	 * so it must be set before that call.
	 */
	private ProcessEngineConfigurationImpl pf;
	private String dbRouteKey;

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.pf = processEngineConfiguration;
	}

	@Override
	public void setSource(String source) {
		this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
	}

	@Override
	public JobEntity extraMessageToJob(Map jsonObject) {
		if (jsonObject != null) {
			// The message id must be a Long; any other numeric type fails the cast.
			Long id = (Long) jsonObject.get("id");
			JobEntity jobEntity = this.findJob(id, false);
			// The request context is restored from the job's handler configuration before the
			// withdraw check, even when null is returned afterwards.
			if (jobEntity != null && WfUtils.isNotEmpty(jobEntity.getJobHandlerConfiguration())) {
				WfUtils.restoreRequestContext(jobEntity.getJobHandlerConfiguration());
			}
			String entityNumber = (String) jsonObject.get("entityNumber");
			// A job found in the database is still dropped when
			// WfCacheHelper.existWithdrawDeleteBizJobs is true for this entity number and id.
			if (WfCacheHelper.existWithdrawDeleteBizJobs(entityNumber, id)) {
				return null;
			} else {
				return jobEntity;
			}
		}
		return null;
	}

	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		this.deleteJob(jobEntity);
	}

	@Override
	public void deleteJob(ExecuteJob jobEntity) {
		JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.deleteJob((JobEntity) jobEntity);
	}

	@Override
	public JobEntity findJob(Long id, boolean cache) {
		JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		return jobDao.findById(id, this.dbRouteKey);
	}

	/**
	 * 分布式查询机制
	 */
	@Override
	public List<JobEntity> findExpiredJobs(String dbKey) {
		List<JobEntity> result = new ArrayList<>();
		JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		List<JobEntity> ret = jobDao.findExpiredJobs(dbKey);
		List<Object[]> params = new ArrayList<>();
		if (ret != null && ret.size() > 0) {
			List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
			for (JobEntity entity : ret) {
				if(WfUtils.isEmpty(entity.getId())) {
					continue;
				}
				// An existing execute lock on the root job id means the job is already being run,
				// so it is skipped.
				DLockInfo tmp = DLock.getLockInfo(String.format(LockConstants.JOBEXECUTE,entity.getRootJobId()));
				// 任务执行锁存在时跳过
				if(tmp != null) {
					logger.info(String.format("job[%s] 正在被执行,不会重复发送消息。", entity.getId()));
					continue;
				}
				if(JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState())||JobStateEnum.EXECUTING.getNumber().equals(entity.getState())) {
					// For a pre-executing or executing job, a live executor means the job is left
					// alone and its cache entry refreshed. A dead executor means the entry is
					// cleared and the job is re-acquired below.
					boolean alive = WfCommonUtil.isServiceNodeAlive(services, entity.getExecutor());
					if(alive) {
						logger.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", entity.getId()));
						WfCacheHelper.putCurrentExecuteJobState(entity.getId(),entity.getBusinessKey(),entity.getEntityNumber());
						continue;
					}else {
						logger.info(String.format("job[%s] 正在执行中，原执行机已宕机，删除缓存。", entity.getId()));
						WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
					}
				}
				try {
					if(entity.getCreateDate() != null) {
						Date now = WfUtils.now();
						// Subtracting 86,400,000 ms gives the cutoff. A job created 25 hours ago
						// has a create date before now minus 24 hours, so it is moved to dead
						// letters.
						now = new Date(now.getTime() - 1000 * 60 * 60 * 24);
						// 创建超过1天的任务，移动到死信队列
						if(now.after(entity.getCreateDate())) {
							String markId = String.format(LockConstants.MOVETODEADLETTERJOB,entity.getId());
							boolean flag = false;
							try {
								// A result above zero makes this caller owner of the move mark, so
								// only one caller moves the job. The flag ensures only that owner
								// removes the mark in finally.
								if(WfCacheHelper.putCurrentExecuteBySceneAndKey(markId)>0) {
									flag = true;
									DeadLetterJobEntity deadJob = pf.getCommandExecutor().execute(new GetSingleEntityCmd<>(entity.getRootJobId(),"wf_deadletterjob"));
									// 死信任务不存在时才移入死信队列
									if(deadJob == null) {
										// The dead-letter command runs in a new transaction with
										// distrute set to true, so it does not delete the job
										// itself. Deletion follows here whether or not a
										// dead-letter row already existed.
										CommandConfig commandConfig = pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
										WFEngineException e = new WFEngineException(new RuntimeException(ResManager.loadKDString("底层组件异常","EvtJobEntityManagerImpl_1","bos-wf-engine",new Object[0])), WFErrorCode.jobUnKnowError());
										pf.getCommandExecutor().execute(commandConfig,new DeadLetterJobLastHandleCmd(entity,e,true));
									}
									// 删除原任务
									this.deleteJob(entity);
								}
							}finally {
								if(flag) {
									WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
								}
							}
							continue;
						}
					}

					JobUtil.setJobLockProperty(entity, pf, pf.getAsyncExecutor());
					if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState()))
						entity.setState(JobStateEnum.PREEXECUTING.getNumber());
					// Each row holds lockExpirationTime, lockOwnerId, retries, state and id in
					// this order, which is what jobDao.update receives per job.
					params.add(new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(),entity.getRetries(), entity.getState(), entity.getId() });
					result.add(entity);
				}catch (Exception e) {
					logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]",entity.getId(),e.getMessage()));
				}
			}
			// The batch update runs once per call, and only when at least one job was stamped.
			if (!params.isEmpty())
				jobDao.update(dbKey, params);
		}
		return result;
	}

	@Override
	public void updateJobState(ExecuteJob wfJob, boolean cache) {
		JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.updateState(this.dbRouteKey, wfJob);
	}

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.updateErrorMsg(this.dbRouteKey, jobId, error);
	}

	@Override
	public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
		JobDAO jobDao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		return jobDao.findByIds(ids, this.dbRouteKey);
	}
}
