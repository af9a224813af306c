/*
 * Declares the job operations the engine's async executor works through: factory methods that turn
 * an execution, task, event subscription, message context, handle log or bill key into a job
 * entity; scheduling of executable jobs singly, behind a callback or in a batch; running an
 * ExecuteJob; and moves between the executable, timer, suspended and dead-letter job entity types.
 * Most create methods return a JobEntity, but the timing and expire ones return a TimerJobEntity,
 * one returns a DeadLetterJobEntity and one returns nothing. The engine configuration is handed in
 * through a setter rather than a constructor. The two task schedule hooks do nothing by default.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 工作流作业管理：创建各类异步作业，调度（入库并通知执行），执行，以及在可执行、定时、挂起、死信之间移动作业。
 */
public interface JobManager {

	/**
	 * Gives the manager the engine configuration it works against; it comes through this setter,
	 * not through construction.
	 */
	void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

	// create

	JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive);

	JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity execution, boolean exclusive);

	JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive);

	/**
	 * Unlike the other execution-based async jobs, this one takes the incoming sequence flow
	 * instead of an exclusive flag.
	 */
	JobEntity createAsyncExecutionConversionJob(ExecutionEntity execution, SequenceFlow incomingFlow);

	/**
	 * Keyed by a bill (business key and entity number) and an operation rather than by an
	 * execution, with a variables map alongside.
	 */
	JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber, Map<String, Object> variables);

	JobEntity createEventAddressMessageJob(String entityNumber, String businessKey, String eventNumber, Map<String, Object> variables);

	/**
	 * Takes an event subscription and a payload map instead of an execution.
	 */
	JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscription, Map<String, Object> payload);

	/** 启动订阅的异步启动作业：负载加上订阅标识（_CONFIGURATIONID_）作配置，由启动作业处理器交给订阅启动流程 */
	JobEntity createStartProcessEventJob(EventSubscriptionEntity eventSubscription, Map<String, Object> payload);

	JobEntity createStartRPAProcessJob(ExecutionEntity execution);

	JobEntity createCirculateJob(ExecutionEntity execution, Long taskId);

	/**
	 * Overload of the circulate job that also names the user ids and carries a localized
	 * suggestion.
	 */
	JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, List<Long> userIds, ILocaleString suggestion);

	JobEntity createCompensationTaskJob(TaskEntity task, Map<String, Object> variables);

	JobEntity createCompensationConvertTaskJob(TaskEntity task, Map<String, Object> variables);

	JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task);

	JobEntity createTaskTransferHandler(TaskHandleLogEntity taskHandleLog);

	/**
	 * Takes only a map of names to long ids rather than an entity.
	 */
	JobEntity createWithdrawTaskTransferHandler(Map<String, Long> param);

	JobEntity createDelayBroadcastJob(ExecutionEntity execution, Map<String, Object> payload);

	JobEntity createToDoJob(MessageContext ctx, ToDoInfo info, String type);

	JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo);

	/**
	 * Returns void, so callers get no job entity back, unlike the other create methods.
	 */
	void createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo info, String type);

	/**
	 * Takes a due date and returns the timer job entity type rather than an executable JobEntity.
	 */
	TimerJobEntity createTimingModelTimerJob(String timingType, ExecutionEntity execution, Date dueDate);

	/** 任务到期处理的定时作业：到期时对任务执行配置的到期操作 */
	TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate);

	/** 作业出错后终止流程的作业：带上出错作业所在节点与错误信息 */
	JobEntity createAsyncTerminateProcessJob(JobEntity job, String errorCode, String exceptionMessage);

	/**
	 * The only create method returning a dead-letter entity; it takes a localized suspend reason.
	 */
	DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution, ILocaleString suspendReason);

	// schedule / execute

	void scheduleAsyncJob(JobEntity job);

	/**
	 * 回调判定不成立时不调度。
	 */
	void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback);

	/**
	 * List form of scheduleAsyncJob, without the callback check.
	 */
	void batchScheduleAsyncJob(List<JobEntity> jobs);

	/**
	 * Runs a job given as an ExecuteJob rather than as a job entity.
	 */
	void execute(ExecuteJob job);

	// move

	TimerJobEntity moveJobToTimerJob(AbstractJobEntity job);

	/**
	 * Unlike the other move methods, it takes a Throwable along with the job.
	 */
	DeadLetterJobEntity moveJobToDeadLetterJob(AbstractJobEntity job, Throwable exception);

	SuspendedJobEntity moveJobToSuspendedJob(AbstractJobEntity job);

	/**
	 * Goes from the suspended entity type back to an executable JobEntity.
	 */
	JobEntity activateSuspendedJob(SuspendedJobEntity job);

	JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob);

	/**
	 * Besides the dead-letter job it takes a retry count for the executable job it returns.
	 */
	JobEntity moveDeadLetterJobToExecutableJob(DeadLetterJobEntity deadLetterJob, int retries);

	/** 原作业重新发送执行 */
	void reSendExecutableJob(JobEntity job);

	/** 以原作业为模板建新的可执行作业并发送 */
	JobEntity reSendExecutableJobByJob(JobEntity job);

	/**
	 * 任务作业的到期调度；由任务作业管理扩展实现，默认无操作。
	 */
	default void executeDueTaskSchedule(RequestContext context, Map<String, Object> param) {
	}

	/**
	 * 任务作业的定时器调度；由任务作业管理扩展实现，默认无操作。
	 */
	default void executeTimerTaskSchedule(RequestContext context, Map<String, Object> param) {
	}

}
