/*
 * Runs one async event job only after its state allows it. canExecute works out a MsgStatus and,
 * for async-event-dispatch jobs, may swap the job field for the local copy, or insert the job
 * locally on its first run. executeJob then marks the job executing, runs it, marks it completed,
 * saves it, collects timing indicators and dispatches a success event. When the status does not
 * allow execution, a finished job gets a close-time JobFinishNotification and its local copy's
 * state is synced. An event carrying the reason is then dispatched.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WfJobException;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.lang.time.DateFormatUtils;

public class ExecuteAsyncEvtJobCmd implements Command<Object>, Serializable {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExecuteAsyncEvtJobCmd.class);
	protected ExecuteJob job;
	/**
	 * Read once at construction from configuration; executeJob uses it to choose
	 * saveOrUpdateByVerifySql or plain saveOrUpdate.
	 */
	protected boolean saveByVerifySql;

	public ExecuteAsyncEvtJobCmd(ExecuteJob job) {
		this.job = job;
		saveByVerifySql = !WfConfigurationUtil.notSaveByVerifySql();
	}

	@Override
	public Object execute(CommandContext commandContext) {
		if (job == null) {
			log.error("ExecuteAsyncJobCmd Job is null!");
			return null;
		}

		// Must run before executeJob: it can replace the job field with the local copy and decides
		// whether this is a first-run insert.
		MsgStatus info = canExecute(job, commandContext);
		if (info.canExecute()) {
			log.info(String.format("job[%s] is sutiable for executing because of [%s]", job.getId(), info.getMsg()));
			// A first run inserts the job record, and any other run updates it, so the trace flag
			// is the inverse of willInsert.
			WfTraceType.getOrCreate().getEmptyJobInfo().setIsUpdate(!info.isWillInsert());
			executeJob(commandContext, info.isWillInsert());
			return null;
		}

		// 不能执行的话
		log.info(String.format("job[%s] is not sutiable for executing because of [%s]", job.getId(), info.getMsg()));
		// Finished means COMPLETED or ERRORED; executing and other states, such as UNKNOWN, skip
		// this block.
		if (info.isFinished()) {
			// 在数据库中已经被处理 在Finished清除内存中的作业
			commandContext.addCloseListener(new JobFinishNotification(job));

			// 同步本地消息的状态，因为消息已经处理完成
			ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
					.getLocalJobHandleStrategy(job.getJobType());
			ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), false);
			String state = localJob == null ? "" : localJob.getState();

			// Only a local copy still in CREATED or PREEXECUTING is overwritten with the finished
			// state, so a local job already past those states keeps its own state.
			if (localJob != null && (JobStateEnum.CREATED.getNumber().equals(state)
					|| JobStateEnum.PREEXECUTING.getNumber().equals(state))) {
				localJob.setState(info.getResult());
				commandContext.getExecuteJobManager().saveOrUpdate(localJob);
			}
			log.error(String.format("消息[%s]已经被处理,原因[%s]！", job.getId(), info.getMsg()));
		} else if (info.isExecuting()) {
			// 正在被执行的消息又被通知执行，正常情况下不会走到这里
			log.error(String.format("消息[%s]正在被执行，正常情况下不会走到这里.", job.getId()));
		}
		// 发出异步消息目前无法处理的事件
		if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			// Sent for every non-executable case, including UNKNOWN, using the
			// JOB_EXECUTION_SUCCESS event type with the reason text as its payload.
			Context.getProcessEngineConfiguration().getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
							job.getJobHandlerType(),
							String.format(ResManager.loadKDString("job[%1$s]目前无法处理，原因[%2$s]",
									"ExecuteAsyncJobCmd_1", "bos-wf-engine", new Object[0]), job.getId(), info.getMsg()),
							job));
		}
		return null;
	}

	private void executeJob(CommandContext commandContext, boolean ifWillInsert) {
		// If no strategy is found, the EXECUTING state and trace number are not set or persisted
		// before the run.
		JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
		if (strategy != null) {
			job.setState(JobStateEnum.EXECUTING.getNumber());
			job.setRootTraceNo(RequestContext.get().getTraceId());
			strategy.updateJobState(job, false);
		}
		log.debug("start Executing async job [" + job.getId() + "] really!");
		long start = Context.getProcessEngineConfiguration().getClock().getCurrentTime().getTime();
		// Clears any previous error text to a single space before the run.
		job.setExceptionMessage(" ");
		try {
			commandContext.getJobManager().execute(job);
		} catch (Throwable exception) {
			// Exceptions that don't match the whitelist propagate, so completion, saving and the
			// success event are skipped; whitelisted ones are only logged, and the job is then
			// recorded as completed and successful.
			if (!EvtEngineUtils.ifMatchWhiteList(job, exception)) {
				throw exception;
			} else {
				log.warn(String.format("[%s]异常白名单匹配成功。", job.getId()));
			}
		}
		// The close-time finish notification is added only on the first-run insert path.
		if (ifWillInsert) {
			JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
			commandContext.addCloseListener(deleteOtherDBJob);
		}
		job.setState(JobStateEnum.COMPLETED.getNumber());
		job.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		// Execution time only, e.g. start at 1000 ms and end at 1350 ms gives 350.
		job.setDuration(job.getEndTime().getTime() - start);
		job.setSuccess(true);
		// ifWillInsert is passed along so the verify-SQL save knows this is the first-run record.
		if (saveByVerifySql) {
			commandContext.getExecuteJobManager().saveOrUpdateByVerifySql(ifWillInsert, job);
		} else {
			commandContext.getExecuteJobManager().saveOrUpdate(job);
		}
		// Collection failures are caught inside and only logged, so they never fail the job.
		collectMessageData(job);
		log.debug("Executing async job successful [" + job.getId() + "]");
		// 发出异步消息成功事件
		if (commandContext.getEventDispatcher().isEnabled()) {
			commandContext.getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
							job.getJobHandlerType(), job.getJobHandlerConfiguration(), job));
		}
	}

	/**
	 * 正常消费：采集异步消息的耗时数据
	 */
	private void collectMessageData(ExecuteJob job) {
		try {
			IndicatorInfo info = new IndicatorInfo("becAsyncMessage", "success");
			info.addToSpecialProperty("procDefId", job.getProcessDefinitionId());
			info.addToSpecialProperty("createDate", job.getCreateDate());
			// The detailed properties are added only when an executionId exists; it is reported as
			// subscriptionId, and processInstanceId as eventId.
			if (WfUtils.isNotEmpty(job.getExecutionId())) {
				// The end time is reduced to a yyyyMMdd day key.
				info.addToSpecialProperty("endTime", DateFormatUtils.format(job.getEndTime(), "yyyyMMdd"));
				info.addToSpecialProperty("subscriptionId", job.getExecutionId());
				info.addToSpecialProperty("eventId", job.getProcessInstanceId());
				info.addToSpecialProperty("completedTotal", 1);
				// 消息执行时长
				info.addToSpecialProperty("completedDuration", job.getDuration());
				// 消息全生命周期时长
				info.addToSpecialProperty("subFullDuration", job.getEndTime().getTime() - job.getCreateDate().getTime());
			}

			WorkflowDevopsService.create().exceutionDataCollection(info);
		} catch (Exception e) {
			// 采集数据异常不作raise和异步消息重试，只打印异常日志
			log.error(EvtUtils.getExceptionStacktrace(e));
		}
	}

	private MsgStatus canExecute(ExecuteJob wfJob, CommandContext commandContext) {
		try {
			// The incoming job's own state is checked first; if that state is not runnable, it is
			// returned without any local lookup.
			MsgStatus status = getRetState(wfJob);
			if (!status.canExecute())
				return status;
			// Handler types other than async-event-dispatch keep the incoming status and job
			// unchanged.
			if (!"async-event-dispatch".equals(job.getJobHandlerType()))
				return status; // 只对异步消息生效
			// 更新为本地Job
			ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
					.getLocalJobHandleStrategy(wfJob.getJobType());
			localJobHandleStrategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
			// If a local copy exists, it takes the incoming trace number, executor and queue name,
			// then replaces the job field, and its state decides the status; both objects must be
			// EvtJobEntity for the casts.
			ExecuteJob localJob = localJobHandleStrategy.findJob(wfJob.getId(), false);
			if (localJob != null) {
				localJob.setRootTraceNo(job.getRootTraceNo());
				localJob.setExecutor(job.getExecutor());
				((EvtJobEntity) localJob).setQueueName(((EvtJobEntity) job).getQueueName());
				job = localJob;
				return getRetState(localJob);
			}
			// The route key points at the local store, yet the job is missing, so UNKNOWN is
			// returned; that state is neither runnable nor finished.
			if (localJobHandleStrategy.isLocalJob(JobHandleStrategyFactory.getDBRouteKey(wfJob.getSource()))) {
				return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(),
						String.format(
								ResManager.loadKDString(
										"未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s],可能已经被删除",
										"ExecuteAsyncJobCmd_8", "bos-wf-engine", new Object[0]),
								wfJob.getSource(), wfJob.getId()));
			}
			// 第一次执行，若存在Hi表记录就返回，若不存在就插入Local库
			ExecuteJob localHiJob = commandContext.getEvtHiJobEntityManager().findById(wfJob.getId());
			// A history record means the job has already been through the local store, so its
			// recorded state decides the status.
			if (localHiJob != null) {
				return getRetState(localHiJob);
			}
			// Otherwise the job is copied into the local store, and the status carries willInsert
			// true with the incoming job's state.
			localJobHandleStrategy.insertJobToLocal(wfJob);
			return new MsgStatus(wfJob.getState(),
					ResManager.loadKDString("第一次执行", "ExecuteAsyncJobCmd_3", "bos-wf-engine", new Object[0]), true);
		} catch (Exception e) {
			// Any failure during the check is rethrown as a WfJobException carrying the job id.
			throw new WfJobException(e, WFErrorCode.jobHandledError(), wfJob.getId(), e);
		}
	}

	private MsgStatus getRetState(ExecuteJob wfJob) {
		// A null state becomes UNKNOWN; if JobStateEnum.of yields null for an unrecognized value,
		// the last branch reports it.
		JobStateEnum state = wfJob.getState() == null ? JobStateEnum.UNKNOWN : JobStateEnum.of(wfJob.getState());
		if (state != null) {
			if (JobStateEnum.CREATED == state || JobStateEnum.PREEXECUTING == state) {
				return new MsgStatus(state.getNumber(),
						ResManager.loadKDString("状态OK,可以执行", "ExecuteAsyncJobCmd_4", "bos-wf-engine", new Object[0]));
			} else if (JobStateEnum.EXECUTING == state) {
				return new MsgStatus(state.getNumber(), String.format(ResManager
						.loadKDString("正在被执行,状态是[%s]", "ExecuteAsyncJobCmd_5", "bos-wf-engine", new Object[0]),
						state.getName()));
			} else {
				// Covers COMPLETED, ERRORED, UNKNOWN and any other state, but only COMPLETED and
				// ERRORED count as finished in MsgStatus.
				return new MsgStatus(state.getNumber(), String.format(
						ResManager.loadKDString("已经执行,状态是[%s]", "ExecuteAsyncJobCmd_6", "bos-wf-engine", new Object[0]),
						state.getName()));
			}
		} else {
			return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(),
					String.format(
							ResManager.loadKDString(
									"未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s]或者state不正确",
									"ExecuteAsyncJobCmd_7", "bos-wf-engine", new Object[0]),
							wfJob.getSource(), wfJob.getId()));
		}
	}

	/**
	 * Holds a state number in result and a reason text; the three predicates below compare result
	 * against JobStateEnum numbers.
	 */
	private static class MsgStatus {
		private String result;
		private String msg;
		private boolean willInsert;
		private ExecuteJob localJob;

		public boolean isWillInsert() {
			return willInsert;
		}

		public MsgStatus(String ret, String msg) {
			this.result = ret;
			this.msg = msg;
		}

		public MsgStatus(String ret, String msg, ExecuteJob localJob) {
			this.result = ret;
			this.msg = msg;
			this.localJob = localJob;
		}

		/**
		 * Only the first-run insert path in canExecute sets willInsert to true.
		 */
		public MsgStatus(String ret, String msg, boolean willInsert) {
			this.result = ret;
			this.msg = msg;
			this.willInsert = willInsert;
		}

		public boolean isExecuting() {
			return JobStateEnum.EXECUTING.getNumber().equals(result);
		}

		public boolean isFinished() {
			return JobStateEnum.COMPLETED.getNumber().equals(result)
					|| JobStateEnum.ERRORED.getNumber().equals(result);
		}

		public boolean canExecute() {
			return JobStateEnum.CREATED.getNumber().equals(result)
					|| JobStateEnum.PREEXECUTING.getNumber().equals(result);
		}

		public String getResult() {
			return result;
		}

		public String getMsg() {
			return msg;
		}

		public ExecuteJob getLocalJob() {
			return localJob;
		}
	}

}
