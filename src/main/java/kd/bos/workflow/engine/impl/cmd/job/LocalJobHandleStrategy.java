/*
 * Handles queued jobs whose data lives in the workflow's own database: it turns a message into a
 * job by id, reads and writes wf_job rows, and clears the rows of jobs whose process instance is
 * gone. Most methods take a cache flag. When it is true, engine commands run in the current
 * CommandContext or through the command executor. When it is false, the ORM service helpers are
 * called directly. The engine configuration must be set before the executor-based paths run.
 * updateJobErrorMsg chains findJob and updateJobState on the uncached path.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.util.WfBOUtil;

/**
 * 
 * 当消息队列消费到本地job时，使用本地job数据处理策略进行消息处理
 * 
 *
 */
public class LocalJobHandleStrategy implements ILocalJobHandleStrategy {

	protected Log logger = LogFactory.getLog(this.getClass()); 
	/**
	 * Engine configuration that supplies the command executor and the job, execute-job and
	 * dead-letter managers used below.
	 */
	private ProcessEngineConfigurationImpl pf;
	private String dbRouteKey;
	
	/**
	 * Reads the job id from the message's "id" entry, which must hold a Long, and loads the job
	 * through the cached path. If the job carries a handler configuration, the request context
	 * saved there is restored before returning, so later handling runs under it. A null map or an
	 * unknown id yields null.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public JobEntity extraMessageToJob(Map jsonObject) {
		if (jsonObject != null) {
			// 按消息中的id查找job，并恢复请求上下文
			Long id = (Long) jsonObject.get("id");
			JobEntity jobEntity = findJob(id, true);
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
		this.dbRouteKey = DBRoute.workflow.getRouteKey();
	}

	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		// 检查流程实例是否存在，不存在则删除job表中相关数据
		if (WfUtils.isNotEmpty(jobEntity.getProcessInstanceId())&& !QueryServiceHelper.exists("wf_hiprocinst", jobEntity.getProcessInstanceId())) {
			DeleteServiceHelper.delete("wf_job", new QFilter[] { new QFilter("id", "=", jobEntity.getId()) });
			if ("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
				ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
				if (eventDispatcher.isEnabled()) {
					eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, jobEntity));
				}
			}
			
		}
	}

	/**
	 * Cached reads run GetSingleEntityCmd inside the active CommandContext, or through the
	 * executor when none exists. Uncached reads check that the row exists, load it and convert it
	 * with the job entity manager; a failure is logged and yields null.
	 */
	@Override
	public JobEntity findJob(Long id, boolean cache) {
		if (cache) {
			// 从缓存中取数，取不到时取本地数据库
			CommandContext ctx = Context.getCommandContext();
			if (ctx == null) {
				return pf.getCommandExecutor().execute(new GetSingleEntityCmd<>(id, "wf_job"));
			} else {
				return new GetSingleEntityCmd<JobEntity>(id, "wf_job").execute(ctx);
			}
		} else {
			// 直接从本地数据库中查找
			if (WfBOUtil.existByORM("wf_job", id)) {
				try {
					DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "wf_job");
					return pf.getJobEntityManager().create(obj);
				} catch (Exception e) {
					logger.info(e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The query runs inside an executor command so the entity manager has a CommandContext; null
	 * is passed as its argument.
	 */
	@Override
	public List<JobEntity> findExpiredJobs(String dbKey) {
		// 创建任务查询对象，进行查询。
		return pf.getCommandExecutor().execute(new Command<List<JobEntity>>() {
			@Override
			public List<JobEntity> execute(CommandContext commandContext) {
				return pf.getJobEntityManager().findJobsToExecute(null);
			}
		});
	}

	/**
	 * The uncached save runs in a new transaction. A failure marks it for rollback and is only
	 * logged, so the caller gets no exception, and the handle is closed in finally.
	 */
	@Override
	public void updateJobState(ExecuteJob wfJob, boolean cache) {
		if (cache) {
			pf.getCommandExecutor().execute(new SaveEntityCmd(wfJob));
		} else {
			// 直接更新数据库中数据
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

	/**
	 * Reads and writes skip the cache, so the message goes straight to the database. A missing job
	 * is skipped and any failure is only logged.
	 */
	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		try {
			// 此处不使用cache，直接读写数据库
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
		pf.getCommandExecutor().execute(new DeleteEntityCmd(wfJob.getId(), "wf_job"));

	}

	@Override
	public void insertJobToLocal(ExecuteJob job) {
		pf.getExecuteJobManager().saveOrUpdate(job);
	}

	@Override
	public boolean isLocalJob(String dBRouteKey) {
		return DBRoute.workflow.getRouteKey().equals(dBRouteKey);
	}

	@Override
	public boolean exsitDeadLetterJob(Long id) {
		return pf.getDeadLetterJobEntityManager().exist(id);
	}

	/**
	 * Returns null for a null or empty list. A single id goes through findJob, so the list can
	 * hold one null element. Several ids use one "id in" query. Missing ids are simply absent, and
	 * a failed uncached load returns null.
	 */
	@Override
	public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
		if (ids==null||ids.size()==0) {
			return null;
		}
		int size = ids.size();
		List<ExecuteJob> list = new ArrayList<ExecuteJob>(size);
		if(size==1) {
			list.add(findJob(ids.get(0), cache));
			return list;
		}
		if (cache) {
			// 从缓存中取数，取不到时取本地数据库
			CommandContext ctx = Context.getCommandContext();
			EntityQueryBuilder<JobEntity> eb=pf.getJobEntityManager().createQueryBuilder();
			eb.addFilter("id", "in", ids.toArray());
			List<JobEntity> jobEntityList=null;
			if (ctx == null) {
				jobEntityList= pf.getCommandExecutor().execute(new FindEntityCmd<>(eb, "wf_job"));
			} else {
				jobEntityList= new FindEntityCmd<JobEntity>(eb, "wf_job").execute(ctx);
			}
			if(jobEntityList!=null&&jobEntityList.size()>0) {
				list.addAll(jobEntityList);	
			}
			return list;
		} else {
			// 直接从本地数据库中查找	
			DynamicObject[] objs;
			try {
				EntityMetadataCache.getDataEntityType("wf_job");
				objs = BusinessDataServiceHelper.load(ids.toArray(),EntityMetadataCache.getDataEntityType("wf_job"));
				if(objs!=null&&objs.length>0) {
					for (DynamicObject obj:objs) {
						list.add(pf.getJobEntityManager().create(obj));
					}
				}
				return list;
			}catch (Exception e) {
				logger.debug(String.format("find no job, %1$s--%2$s",ids, WfUtils.getExceptionStacktrace(e)));
				logger.warn(String.format("find no job, %s",ids));
				return null;
			}
		}	
	}

}
