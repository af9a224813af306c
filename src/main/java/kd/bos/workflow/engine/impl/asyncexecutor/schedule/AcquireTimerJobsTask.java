/*
 * Scheduled task that acquires due timer jobs and can keep only some of them by the last character
 * of their id. Under a distributed lock it moves the kept jobs to executable jobs, schedules them
 * in one batch and reports negative indicator counts to the devops service. It then runs the
 * task-job provider's timer schedule unless "executeNewTaskJobSchedule" holds a non-empty string.
 * Each stage catches and logs its own exception at info level, so a failure in the first does not
 * stop the second. The elapsed time is logged at the end.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.devopos.WFDevopsUtils;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.TaskJobHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;

/**
 * @description 启用timer任务时要执行的职责
 * 
 */
public class AcquireTimerJobsTask extends AbstractTask {

	private static Log log = LogFactory.getLog(AcquireTimerJobsTask.class);

	public void execute(RequestContext context, Map<String, Object> param) throws KDException {
		long start = System.currentTimeMillis();
		log.debug("{} starting to acquire async jobs due");

		// 当引擎未初始化时，不应执行以下操作
		if (!ProcessEngines.isInitialized()) {
			return;
		}
		
		try {
			AsyncExecutor asyncExecutor = getAsyncExecutor();
			// An empty array means no filter is applied, because filtering needs at least one
			// allowed character.
			char[] supports = new char[0];
			String index = "";
			if(param != null)
			{
				String val = (String)param.get("mods");
				if(null != val) {
					supports = val.toCharArray();
				}
				// Appended to the lock key, so tasks given different indexes take different locks
				// and tasks sharing an index take the same one.
				index = (String)param.get("index");
			}
			
			
			CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
			
			List<TimerJobEntity> acquiredJobs = commandExecutor
					.execute(new AcquireTimerJobsCmd(asyncExecutor));

			if (acquiredJobs != null && !acquiredJobs.isEmpty()) {
				
				Object threeTimerTasks =
						WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.THREE_TIMER_TASKS);
				// Filtering needs both the config center value to be exactly the string "true" and
				// a non-empty "mods" parameter.
				if ("true".equals(threeTimerTasks) && supports.length > 0) {
					// Sorted because Arrays.binarySearch needs an ordered array.
					Arrays.sort(supports);

					List<TimerJobEntity> filteredJobs = new ArrayList<>();
					for (TimerJobEntity tjob : acquiredJobs) {
						String id = String.valueOf(tjob.getId());
						char end = id.charAt(id.length() - 1);
						// binarySearch returns an index of 0 or more only when the character is
						// present. For example, with mods "13", id 1003 ends in '3' and is kept,
						// while 1005 ends in '5' and is dropped.
						if (Arrays.binarySearch(supports, end) > -1) {
							filteredJobs.add(tjob);
						}
					}
					// The list is refilled in place rather than reassigned, because the anonymous
					// command below reads it and so it must stay effectively final.
					acquiredJobs.clear();
					acquiredJobs.addAll(filteredJobs);
				}
				
				log.debug(String.format("AcquireTimerJobsTask acquiredJobs size is %s,%s,%s", acquiredJobs.size(),String.valueOf(supports),index));
				// try-with-resources releases the lock when the block ends, whether or not the
				// command succeeded.
				try(DLock lock = DLock.create(LockConstants.MOVETIMERJOBSTOEXECUTE + index,
                        "move timerJobs to executableJob").fastMode()) {
					// Waits up to 60000 ms. If the lock is not taken, the acquired jobs are not
					// moved in this run.
					boolean canLock = lock.tryLock(60000);

					if (canLock) {
						// Moving, batch scheduling and indicator collection run in one command, so
						// all of them share a single command context.
						commandExecutor.execute(new Command<Void>() {

							@Override
							public Void execute(CommandContext commandContext) {

								List<JobEntity> executeJobs = new ArrayList<JobEntity>(acquiredJobs.size());
								JobManager jobManager = getJobManager();
								for (TimerJobEntity job : acquiredJobs) {
									// 移动到执行定时器
									executeJobs.add(jobManager.moveTimerJobToExecutableJob(job));
								}
								jobManager.batchScheduleAsyncJob(executeJobs);
								// Counts are reported only after the moved jobs have been
								// scheduled.
								collectMessageData(acquiredJobs);
								return null;
							}

						});
					}

				}
				 
			}
		} catch (Exception e) {
			// Logged at info and not rethrown, so the task-job stage below still runs.
			log.info(WfUtils.getExceptionStacktrace(e));
		}

		try {
			// The same gate as in the async-due task: an absent, null or empty value lets the
			// provider's timer schedule run.
			if (param == null || param.get("executeNewTaskJobSchedule") == null
					|| WfUtils.isEmpty((String) param.get("executeNewTaskJobSchedule"))) {
				TaskJobHelper.getTaskJobManagerProvider().executeTimerTaskSchedule(context, param);
			}
		} catch (Exception e) {
			log.info("TaskJobe xecute Filed :" + WfUtils.getExceptionStacktrace(e));
		}
		long end = System.currentTimeMillis();
		log.debug(String.format("AcquireTimerJobsTask end%s - start%s = %s", end, start, end - start));

	}

	public AsyncExecutor getAsyncExecutor() {
		ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		AsyncExecutor asyncExecutor = configuration.getAsyncExecutor();

		return asyncExecutor;
	}

	public JobManager getJobManager() {
		ProcessEngineConfigurationImpl configuration = ProcessEngines
				.getDefaultProcessEngine().getProcessEngineConfiguration();
		return configuration.getJobManager();
	}
	
	/**
	 * Builds two per-definition count maps, "timer" for jobs whose type is "timer" and "message"
	 * for all others, and passes them with the address count to batchBuildIndicatorInfo. For
	 * example, three timer jobs of definition 7 give timer {7=3}.
	 */
	@SuppressWarnings("unchecked")
	private void collectMessageData(List<TimerJobEntity> jobs) {
		Date asyncMessageStartTime = WFDevopsUtils.getAsyncMessageStartTime();
		int addressAddCount = 0;
		// 指标数据收集
		Map<String ,  Map<Long, Integer>> map = new HashMap<String ,  Map<Long, Integer>>(2);
		map.put("timer",new HashMap<Long, Integer>(500));
		map.put("message",new HashMap<Long, Integer>(500));
		for (TimerJobEntity job : jobs) {
			// A job is old when it was created before the async-message start time from
			// WFDevopsUtils.
			boolean isOld = job.getCreateDate().before(asyncMessageStartTime);
			// Only new address-process-event jobs go to the separate counter. Old ones fall
			// through to the per-definition counting below.
			if ("address-process-event".equalsIgnoreCase(job.getJobHandlerType()) && !isOld) {
				addressAddCount++;
				continue;
			}
			// Jobs without a process definition id are not counted anywhere.
			if (WfUtils.isEmpty(job.getProcessDefinitionId())) {
				continue;
			}
			
			Map<Long, Integer> joinJobsMap;
			if("timer".equals(job.getJobType())) {
				joinJobsMap = map.get("timer");
			}else {
				joinJobsMap = map.get("message");
			}
			
			// If the definition already has a count it is raised by one; otherwise it starts at 1.
			if (StringUtils.isNotBlank(joinJobsMap.get(job.getProcessDefinitionId()))) {
				joinJobsMap.put(job.getProcessDefinitionId(), joinJobsMap.get(job.getProcessDefinitionId())+1);
			}else {
				joinJobsMap.put(job.getProcessDefinitionId(), 1);
			}
		}
		List<IndicatorInfo> infos =  new ArrayList<IndicatorInfo>(jobs.size());
		infos.addAll(batchBuildIndicatorInfo(map,addressAddCount));
		WorkflowDevopsService.create().batchExceutionDataCollection(infos);
	}

	/**
	 * Turns each count into an IndicatorInfo with the value negated and the definition id stored
	 * as "procDefId". Entries from the "timer" map use "product" and all others use "timing". For
	 * example, timer {7=3} gives ("asyncMessage", "product", -3) with procDefId 7.
	 */
	private List<IndicatorInfo> batchBuildIndicatorInfo(Map<String , Map<Long, Integer>> versionJobsMap,
			int addressCount) {
		List<IndicatorInfo> infos = new ArrayList<IndicatorInfo>(versionJobsMap.size());
		for (Map.Entry<String , Map<Long, Integer>> entry : versionJobsMap.entrySet()) {
			if("timer".equals(entry.getKey())) {
				//根据流程定义，扣减定时器任务数
				entry.getValue().forEach((key, value) -> {
		            IndicatorInfo indicatorInfo = new IndicatorInfo(
		            		"asyncMessage", "product", -value);
		            // 自定义数据，每个指标单独一行，流程定义Id：procDefId
		            indicatorInfo.addToSpecialProperty("procDefId", key);
		            infos.add(indicatorInfo);
		        });
			}else {
				//根据流程定义，扣减异步消息任务数
				entry.getValue().forEach((key, value) -> {
		            IndicatorInfo indicatorInfo = new IndicatorInfo(
		            		"asyncMessage", "timing", -value);
		            // 自定义数据，每个指标单独一行，流程定义Id：procDefId
		            indicatorInfo.addToSpecialProperty("procDefId", key);
		            infos.add(indicatorInfo);
		        });
			}
			
		}
		

		// 地址事件数直接扣减
		if (addressCount > 0) {
			IndicatorInfo indicatorInfo = new IndicatorInfo(
					"addressMessage", "timing", -addressCount);
			infos.add(indicatorInfo);
		}
		return infos;
	}
}
