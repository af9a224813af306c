/*
 * Builds, stores, schedules, runs and moves the engine's job records. Each create method takes a
 * fresh entity from the matching entity manager and fills defaults: message type, configured
 * retries, exclusivity and handler type. It copies identifying fields from an execution, task,
 * message context or other job, then writes a JSON handler configuration to which
 * withRequestContext adds the current request context and selected thread values. Scheduling here
 * only inserts and logs, and execute later looks up the handler by its type string. The move
 * methods copy a job between the executable, timer, dead-letter and suspended stores through
 * copyJobInfo, which keeps one persistent id across moves via rootJobId.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTerminateProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandlerConstants;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.jobexecutor.MessageJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ScheduleJobAddedNotification;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskTransferJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ToDoJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 工作流作业管理的默认实现。作业配置是 JSON，带上当前请求上下文（"_requestContext_"），以便作业在异步线程中恢复；
 * 调度即入库，之后由取作业的定时任务（或子类在命令结束时经消息队列）交给作业处理器执行。
 */
public class DefaultJobManager implements JobManager {

	protected static Log logger = LogFactory.getLog(DefaultJobManager.class);

	/** 待办检查作业在多少分钟后执行 */
	private static final int CHECK_TODO_DELAY_MINUTES = 5;

	/**
	 * Source of the entity managers, the clock, the retry settings, the handler registries and the
	 * async executor. The no-arg constructor leaves it null, so setProcessEngineConfiguration must
	 * be called before any other method.
	 */
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public DefaultJobManager() {
	}

	public DefaultJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	// ------------------------------------------------------------------ create

	@Override
	public JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive) {
		// The three execution-job creators differ only in handler type. With a null payload the
		// configuration still holds the request context.
		return createExecutionJob(execution, exclusive, AsyncContinuationJobHandler.TYPE, null);
	}

	@Override
	public JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity execution, boolean exclusive) {
		return createExecutionJob(execution, exclusive, AsyncExecuteBehaviorJobHandler.TYPE, null);
	}

	@Override
	public JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive) {
		return createExecutionJob(execution, exclusive, AsyncTriggerJobHandler.TYPE, null);
	}

	@Override
	public JobEntity createAsyncExecutionConversionJob(ExecutionEntity execution, SequenceFlow incomingFlow) {
		// Only the incoming flow's id is stored, so the handler must resolve the flow again.
		// incomingFlow must not be null, and conversion jobs are never exclusive.
		Map<String, Object> payload = new HashMap<>();
		payload.put(AsyncExecutionConversionJobHandler.INCOMINGFLOW, incomingFlow.getId());
		return createExecutionJob(execution, false, AsyncExecutionConversionJobHandler.TYPE, payload);
	}

	@Override
	public JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
		// Business key, entity number and operation are written both to the job's columns and into
		// the payload, so they are visible on the record and in the handler configuration.
		JobEntity job = internalCreateAsyncJob(false, AddressProcessJobHandler.TYPE);
		job.setBusinessKey(businessKey);
		job.setEntityNumber(entityNumber);
		job.setOperation(operation);
		Map<String, Object> payload = new HashMap<>();
		payload.put("businessKey", businessKey);
		payload.put("entityNumber", entityNumber);
		payload.put("operation", operation);
		payload.put("variables", variables);
		// A null variables map still writes this key, with a null value, instead of failing.
		payload.put("_billno_", variables == null ? null : variables.get("_billno_")); // the bill number WfTraceType reads back
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createEventAddressMessageJob(String entityNumber, String businessKey, String eventNumber, Map<String, Object> variables) {
		// Here the operation column holds the event number. The argument order differs from
		// createAddressMessageJob: entity number comes first.
		JobEntity job = internalCreateAsyncJob(false, EventAddressProcessJobHandler.TYPE);
		job.setBusinessKey(businessKey);
		job.setEntityNumber(entityNumber);
		job.setOperation(eventNumber);
		Map<String, Object> payload = new HashMap<>();
		payload.put(EventAddressProcessJobHandler.KEY_BUSINESSKEY, businessKey);
		payload.put(EventAddressProcessJobHandler.KEY_ENTITYNUMBER, entityNumber);
		payload.put(EventAddressProcessJobHandler.KEY_EVENTNUMBER, eventNumber);
		payload.put(EventAddressProcessJobHandler.KEY_VARIABLES, variables);
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscription, Map<String, Object> payload) {
		// Execution, process instance and element come from the subscription, while business key,
		// entity number and event number are read from the payload. The payload must not be null,
		// and those three values must be strings or the casts fail.
		JobEntity job = internalCreateAsyncJob(false, WaitEventJobHandler.TYPE);
		job.setExecutionId(eventSubscription.getExecutionId());
		job.setProcessInstanceId(eventSubscription.getProcessInstanceId());
		job.setElementId(eventSubscription.getActivityId());
		job.setBusinessKey((String) payload.get("businessKey"));
		job.setEntityNumber((String) payload.get("entityNumber"));
		job.setOperation((String) payload.get("eventNumber"));
		// The payload is copied before withRequestContext adds entries, so the caller's map is
		// left unchanged.
		fillPayload(job, new HashMap<>(payload));
		return job;
	}

	@Override
	public JobEntity createStartProcessEventJob(EventSubscriptionEntity eventSubscription, Map<String, Object> payload) {
		JobEntity job = internalCreateAsyncJob(false, StartProcessEventJobHandler.TYPE);
		// Unlike the wait-event creator, a null payload is allowed here. The copy keeps the
		// subscription id and request context out of the caller's map.
		Map<String, Object> configuration = payload == null ? new HashMap<>() : new HashMap<>(payload);
		// The event subscription id is stored under the JOB_CONFIGURATION key of the configuration
		// map.
		configuration.put(JobEntityImpl.JOB_CONFIGURATION, eventSubscription.getId());
		job.setProcessDefinitionId(eventSubscription.getProcessDefinitionId());
		job.setBusinessKey((String) configuration.get(VariableConstants.BUSINESSKEY));
		job.setEntityNumber((String) configuration.get(VariableConstants.ENTNUM));
		fillPayload(job, configuration);
		return job;
	}

	@Override
	public JobEntity createStartRPAProcessJob(ExecutionEntity execution) {
		Map<String, Object> payload = new HashMap<>();
		// Records the execution's current activity instance id as it is when the job is built.
		payload.put("actInstId", execution.getCurrentActInstId());
		return createExecutionJob(execution, false, StartRPAProcessJobHandler.TYPE, payload);
	}

	@Override
	public JobEntity createCirculateJob(ExecutionEntity execution, Long taskId) {
		Map<String, Object> payload = new HashMap<>();
		// This overload carries only the task id. The four-argument overload adds the recipient
		// user ids and the circulation message as given.
		payload.put(CirculateJobHandler.TASKID, taskId);
		return createExecutionJob(execution, false, CirculateJobHandler.TYPE, payload);
	}

	@Override
	public JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, List<Long> userIds, ILocaleString suggestion) {
		Map<String, Object> payload = new HashMap<>();
		payload.put(CirculateJobHandler.TASKID, taskId);
		payload.put(CirculateJobHandler.USERIDS, userIds);
		payload.put(CirculateJobHandler.CIRCULATIONMSG, suggestion);
		return createExecutionJob(execution, false, CirculateJobHandler.TYPE, payload);
	}

	@Override
	public JobEntity createCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
		return createCompensationJob(task, variables, false);
	}

	@Override
	public JobEntity createCompensationConvertTaskJob(TaskEntity task, Map<String, Object> variables) {
		return createCompensationJob(task, variables, true);
	}

	/**
	 * Shared by the two compensation creators. The convertTask flag (false for a plain
	 * compensation, true for the convert variant) is the only payload difference.
	 */
	protected JobEntity createCompensationJob(TaskEntity task, Map<String, Object> variables, boolean convertTask) {
		JobEntity job = internalCreateAsyncJob(false, AsyncCompensationTaskJobHandler.TYPE);
		fillTaskInfo(job, task);
		Map<String, Object> payload = new HashMap<>();
		payload.put(AsyncCompensationTaskJobHandler.TASKID, task.getId());
		payload.put(AsyncCompensationTaskJobHandler.VARIABLES, variables);
		payload.put(AsyncCompensationTaskJobHandler.CONVERTTASK, convertTask);
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task) {
		JobEntity job = internalCreateAsyncJob(false, TaskRuleAnalysisJobHandler.TYPE);
		fillTaskInfo(job, task);
		Map<String, Object> payload = new HashMap<>();
		payload.put(TaskRuleAnalysisJobHandler.TASKID, task.getId());
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createTaskTransferHandler(TaskHandleLogEntity taskHandleLog) {
		JobEntity job = internalCreateAsyncJob(false, TaskTransferJobHandler.TYPE);
		Map<String, Object> payload = new HashMap<>();
		// The payload keys are taskId and assigneeid. createWithdrawTaskTransferHandler writes the
		// same keys with the same handler type.
		payload.put("taskId", taskHandleLog.getTaskId());
		payload.put("assigneeid", taskHandleLog.getAssigneeid());
		fillPayload(job, payload);
		return job;
	}

	/**
	 * 撤回转交：原处理人（ownerId）重新按任务规则计算。
	 */
	@Override
	public JobEntity createWithdrawTaskTransferHandler(Map<String, Long> param) {
		JobEntity job = internalCreateAsyncJob(false, TaskTransferJobHandler.TYPE);
		Map<String, Object> payload = new HashMap<>();
		payload.put("taskId", param.get("taskId"));
		// The owner id goes under the assignee key. For example, param {taskId=7, ownerId=42}
		// gives payload {taskId=7, assigneeid=42}, and a missing key yields a null value.
		payload.put("assigneeid", param.get("ownerId"));
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createDelayBroadcastJob(ExecutionEntity execution, Map<String, Object> payload) {
		// A null payload becomes an empty map. A non-null one is copied so request-context entries
		// are not added to the caller's map.
		return createExecutionJob(execution, false, DelayBroadcastJobHandler.TYPE,
				payload == null ? new HashMap<>() : new HashMap<>(payload));
	}

	@Override
	public JobEntity createToDoJob(MessageContext ctx, ToDoInfo info, String type) {
		// Context and to-do model are stored as JSON strings inside the JSON configuration, so
		// they come back as strings that need their own parsing. type is stored under SERVICE_KEY.
		JobEntity job = internalCreateAsyncJob(false, ToDoJobHandler.TYPE);
		fillMessageInfo(job, ctx);
		Map<String, Object> payload = new HashMap<>();
		payload.put(ToDoJobHandler.CONTEXT, SerializationUtils.toJsonString(ctx));
		payload.put(ToDoJobHandler.MODEL, SerializationUtils.toJsonString(info));
		payload.put(ToDoJobHandler.SERVICE_KEY, type);
		fillPayload(job, payload);
		return job;
	}

	@Override
	public JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo) {
		JobEntity job = internalCreateAsyncJob(false, MessageJobHandler.TYPE);
		fillMessageInfo(job, ctx);
		Map<String, Object> payload = new HashMap<>();
		payload.put(MessageJobHandler.CONTEXT, SerializationUtils.toJsonString(ctx));
		payload.put(MessageJobHandler.MODEL, SerializationUtils.toJsonString(messageInfo));
		fillPayload(job, payload);
		return job;
	}

	/**
	 * 建一个稍后执行的待办检查定时作业（待办状态为仅检查），检查渠道中的待办是否已处理成功。
	 */
	@Override
	public void createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo info, String type) {
		// A JSON round trip yields a separate copy, so marking it ONLYCHECK leaves the caller's
		// info untouched.
		ToDoInfo checkModel = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(info), ToDoInfo.class);
		checkModel.setState(ToDoInfo.State.ONLYCHECK);

		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		// fillDefaultJobInfo sets the message job type, so the timer type must be set after this
		// call, not before.
		fillDefaultJobInfo(timerJob, false, ToDoJobHandler.TYPE);
		timerJob.setJobType(JobEntityImpl.JOB_TYPE_TIMER);
		timerJob.setProcessInstanceId(ctx.getProcessInstanceId());
		timerJob.setBusinessKey(ctx.getBusinessKey());
		timerJob.setEntityNumber(ctx.getEntityNumber());
		// The due date is the engine clock's current time plus five minutes; for example, a clock
		// at 09:58 gives 10:03.
		timerJob.setDuedate(addMinutes(processEngineConfiguration.getClock().getCurrentTime(), CHECK_TODO_DELAY_MINUTES));
		Map<String, Object> payload = new HashMap<>();
		payload.put(ToDoJobHandler.CONTEXT, SerializationUtils.toJsonString(ctx));
		payload.put(ToDoJobHandler.MODEL, SerializationUtils.toJsonString(checkModel));
		payload.put(ToDoJobHandler.SERVICE_KEY, type);
		timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(withRequestContext(payload)));
		// This method saves its timer job itself. The timing-model and expire-model creators
		// return theirs unsaved, for the caller to insert.
		processEngineConfiguration.getTimerJobEntityManager().insertTimerJobEntity(timerJob);
	}

	@Override
	public TimerJobEntity createTimingModelTimerJob(String timingType, ExecutionEntity execution, Date dueDate) {
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		// Defaults first; the next line then overrides the message type with the timer type.
		fillDefaultJobInfo(timerJob, false, TimingModelJobHandler.TYPE);
		timerJob.setJobType(JobEntityImpl.JOB_TYPE_TIMER);
		fillExecutionInfo(timerJob, execution);
		timerJob.setDuedate(dueDate);
		Map<String, Object> payload = new HashMap<>();
		payload.put("timingType", timingType);
		timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(withRequestContext(payload)));
		return timerJob;
	}

	@Override
	public TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate) {
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		fillDefaultJobInfo(timerJob, false, ExpireModelJobHandler.TYPE);
		timerJob.setJobType(JobEntityImpl.JOB_TYPE_TIMER);
		fillTaskInfo(timerJob, task);
		timerJob.setDuedate(dueDate);
		Map<String, Object> payload = new HashMap<>();
		payload.put(ExpireModelJobHandler.TASKID, task.getId());
		// Only the operation's number and config are stored, not the ExpireOperation object.
		payload.put(ExpireModelJobHandler.OPERATIONNUMBER, operation.getOperationNumber());
		payload.put(ExpireModelJobHandler.OPERATIONCONFIG, operation.getConfig());
		timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(withRequestContext(payload)));
		return timerJob;
	}

	@Override
	public JobEntity createAsyncTerminateProcessJob(JobEntity job, String errorCode, String exceptionMessage) {
		// Identifying fields are copied from the failed job rather than from an execution, so no
		// execution lookup is needed. The error code and message travel in the payload.
		JobEntity terminateJob = internalCreateAsyncJob(false, AsyncTerminateProcessJobHandler.TYPE);
		terminateJob.setExecutionId(job.getExecutionId());
		terminateJob.setProcessInstanceId(job.getProcessInstanceId());
		terminateJob.setProcessDefinitionId(job.getProcessDefinitionId());
		terminateJob.setBusinessKey(job.getBusinessKey());
		terminateJob.setEntityNumber(job.getEntityNumber());
		terminateJob.setElementId(job.getElementId());
		terminateJob.setBizTraceNo(job.getBizTraceNo());
		Map<String, Object> payload = new HashMap<>();
		payload.put("elementId", job.getElementId());
		payload.put("errorCode", errorCode);
		payload.put("exceptionMessage", exceptionMessage);
		fillPayload(terminateJob, payload);
		return terminateJob;
	}

	/**
	 * 业务流父流程上的"什么都不做"死信作业，记录挂起原因，待人工处理。
	 */
	@Override
	public DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution, ILocaleString suspendReason) {
		// Built and filled but not inserted; the caller must save it.
		DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
		fillDefaultJobInfo(deadLetterJob, false, DothingJobHandler.TYPE);
		fillExecutionInfo(deadLetterJob, execution);
		// The configuration holds nothing but the request context and the thread values.
		deadLetterJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(withRequestContext(new HashMap<>())));
		deadLetterJob.setSubject(suspendReason);
		// The full locale string goes to the subject. The exception message gets its locale value,
		// or null when no reason is given.
		deadLetterJob.setExceptionMessage(suspendReason == null ? null : suspendReason.getLocaleValue());
		deadLetterJob.setEntrabillname(execution.getEntraBillName());
		deadLetterJob.setElementName(execution.getActivityName());
		deadLetterJob.setProcessType(execution.getProcessType());
		return deadLetterJob;
	}

	/**
	 * Shared path for execution-bound jobs: defaults and lock properties from
	 * internalCreateAsyncJob, then execution fields, then configuration, workflow source and
	 * CREATED state. Nothing is inserted.
	 */
	protected JobEntity createExecutionJob(ExecutionEntity execution, boolean exclusive, String jobHandlerType, Map<String, Object> payload) {
		JobEntity job = internalCreateAsyncJob(exclusive, jobHandlerType);
		fillExecutionInfo(job, execution);
		fillPayload(job, payload);
		return job;
	}

	/**
	 * Every asynchronous job built here gets lock properties from the engine's async executor at
	 * creation time.
	 */
	protected JobEntity internalCreateAsyncJob(boolean exclusive, String jobHandlerType) {
		JobEntity asyncJob = processEngineConfiguration.getJobEntityManager().create();
		fillDefaultJobInfo(asyncJob, exclusive, jobHandlerType);
		JobUtil.setJobLockProperty(asyncJob, processEngineConfiguration, getAsyncExecutor());
		return asyncJob;
	}

	protected void fillDefaultJobInfo(AbstractJobEntity job, boolean exclusive, String jobHandlerType) {
		// Every job starts as a message job with the configured retry count. Timer creators
		// replace the type afterwards.
		job.setJobType(JobEntityImpl.JOB_TYPE_MESSAGE);
		job.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
		job.setExclusive(exclusive);
		job.setJobHandlerType(jobHandlerType);
	}

	protected void fillExecutionInfo(AbstractJobEntity job, ExecutionEntity execution) {
		job.setExecutionId(execution.getId());
		job.setProcessInstanceId(execution.getProcessInstanceId());
		job.setProcessDefinitionId(execution.getProcessDefinitionId());
		job.setBusinessKey(execution.getBusinessKey());
		job.setEntityNumber(execution.getEntityNumber());
		// The element id is the execution's current activity id at the moment the job is built.
		job.setElementId(execution.getCurrentActivityId());
		job.setBizTraceNo(execution.getBizTraceNo());
	}

	protected void fillTaskInfo(AbstractJobEntity job, TaskEntity task) {
		job.setExecutionId(task.getExecutionId());
		job.setProcessInstanceId(task.getProcessInstanceId());
		job.setProcessDefinitionId(task.getProcessDefinitionId());
		job.setBusinessKey(task.getBusinessKey());
		job.setEntityNumber(task.getEntityNumber());
		// For task-based jobs the element id is the task definition key, and no biz trace number
		// is copied.
		job.setElementId(task.getTaskDefinitionKey());
	}

	protected void fillMessageInfo(AbstractJobEntity job, MessageContext ctx) {
		// Message jobs carry no execution or definition id, only the process instance, business
		// key and entity number.
		job.setProcessInstanceId(ctx.getProcessInstanceId());
		job.setBusinessKey(ctx.getBusinessKey());
		job.setEntityNumber(ctx.getEntityNumber());
	}

	/**
	 * 写入作业配置：负载（可为 null）加上当前请求上下文；作业状态置为已创建，来源为工作流。
	 */
	protected void fillPayload(ExecuteJob job, Map<String, Object> payload) {
		job.setJobHandlerConfiguration(SerializationUtils.toJsonString(withRequestContext(payload)));
		job.setSource(JobHandleStrategyFactory.getWFSource());
		job.setState(JobStateEnum.CREATED.getNumber());
	}

	protected Map<String, Object> withRequestContext(Map<String, Object> payload) {
		// A null payload is replaced by an empty map. A non-null one is modified in place and
		// returned, which is why several callers pass a copy.
		if (payload == null) {
			payload = new HashMap<>();
		}
		// The thread must carry a RequestContext, since its language is read without a null check.
		RequestContext requestContext = RequestContext.get();
		Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
		// srcLang holds the string form of the request language next to the dumped context fields.
		context.put("srcLang", requestContext.getLang().toString());
		payload.put(JobHandlerConstants.RQUESTCONTEXT, context);
		// the thread's separate-storage key (e.g. nocode) and business-object data sources go with the job; WfJobHandler puts them back
		for (String key : new String[] { WfConstanst.SEPARATESTORAGEKEY, WfConstanst.BUSINESSOBJECTDATASOURCE }) {
			// Keys with no thread value are left out of the payload rather than written as null.
			if (ThreadTruck.get(key) != null) {
				payload.put(key, ThreadTruck.get(key));
			}
		}
		return payload;
	}

	// ------------------------------------------------------------------ schedule / execute

	@Override
	public void scheduleAsyncJob(JobEntity job) {
		// Insert, then hint. In this class the hint only logs, so the job waits for the
		// acquisition task.
		processEngineConfiguration.getJobEntityManager().insert(job);
		hintAsyncExecutor(job);
	}

	@Override
	public void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback) {
		processEngineConfiguration.getJobEntityManager().insert(job);
		// This overload gives no immediate hint. The notification is registered as a close
		// listener on the current command context, so an active command context is required.
		getCommandContext().addCloseListener(new ScheduleJobAddedNotification(job, callback));
	}

	/** 作业已由调用方入库（逐个插入或由定时作业迁移而来），这里只做批量调度。 */
	@Override
	public void batchScheduleAsyncJob(List<JobEntity> jobs) {
		// Null or empty lists are ignored; nothing is inserted here in either case.
		if (jobs == null || jobs.isEmpty()) {
			return;
		}
		hintAsyncExecutor(jobs);
	}

	/**
	 * 作业已入库，由取到期作业的定时任务取出执行；按消息队列分发的子类在此登记命令结束时的发送。
	 */
	protected void hintAsyncExecutor(JobEntity job) {
		logger.debug(String.format("job[%s] scheduled, waiting for acquisition", job.getId()));
	}

	protected void hintAsyncExecutor(List<JobEntity> jobs) {
		logger.debug(String.format("%s jobs scheduled, waiting for acquisition", jobs.size()));
	}

	/**
	 * 按作业处理器类型找处理器执行：工作流作业用作业处理器，事件作业用事件作业处理器。
	 */
	@Override
	public void execute(ExecuteJob job) {
		CommandContext commandContext = getCommandContext();
		ExecutionEntity execution = null;
		// The execution is loaded only when the job has an execution id; otherwise the handler
		// receives null.
		if (WfUtils.isNotEmpty(job.getExecutionId())) {
			execution = commandContext.getExecutionEntityManager().findById(job.getExecutionId());
		}
		if (job instanceof JobEntity) {
			// Handlers are looked up by the job's handler type string. An unregistered type fails
			// with WFEngineException rather than being skipped.
			JobHandler jobHandler = processEngineConfiguration.getJobHandlers().get(job.getJobHandlerType());
			if (jobHandler == null) {
				throw new WFEngineException("No job handler registered for type " + job.getJobHandlerType());
			}
			jobHandler.execute((JobEntity) job, job.getJobHandlerConfiguration(), execution, commandContext);
		} else if (job instanceof EvtJobEntity) {
			// Event jobs use a separate registry, so the same type string is resolved
			// independently of the workflow handlers.
			EvtJobHandler jobHandler = processEngineConfiguration.getEvtJobHandlers().get(job.getJobHandlerType());
			if (jobHandler == null) {
				throw new WFEngineException("No event job handler registered for type " + job.getJobHandlerType());
			}
			jobHandler.execute((EvtJobEntity) job, job.getJobHandlerConfiguration(), execution, commandContext);
		} else {
			// Any other ExecuteJob implementation is rejected.
			throw new WFEngineException("Only jobs can be executed: " + job);
		}
	}

	// ------------------------------------------------------------------ move

	/**
	 * 失败后重试：转为定时作业，等待失败重试间隔后再执行，重试次数减一。
	 * 可执行作业的记录保留（其状态由执行方维护），定时作业、死信作业以 rootJobId 为标识。
	 */
	@Override
	public TimerJobEntity moveJobToTimerJob(AbstractJobEntity job) {
		TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
		copyJobInfo(timerJob, job);
		// One retry is used up; for example, a job with 3 retries becomes a timer job with 2.
		// copyJobInfo copied the old count first, so this line must follow it.
		timerJob.setRetries(job.getRetries() - 1);
		// The due date is the current time plus the configured failed-job wait in seconds; for
		// example, a wait of 10 at 12:00:00 gives 12:00:10.
		timerJob.setDuedate(addSeconds(processEngineConfiguration.getClock().getCurrentTime(), processEngineConfiguration.getAsyncFailedJobWaitTime()));
		// Lock fields are cleared so the timer job carries no lock from the failed run.
		timerJob.setLockOwnerId(null);
		timerJob.setLockExpirationTime(null);
		boolean insertSuccessful = processEngineConfiguration.getTimerJobEntityManager().insertTimerJobEntity(timerJob);
		// A failed insert returns null and leaves the source job as it was.
		return insertSuccessful ? timerJob : null;
	}

	/**
	 * 不再重试：转为死信作业，记录异常信息，待人工处理。
	 */
	@Override
	public DeadLetterJobEntity moveJobToDeadLetterJob(AbstractJobEntity job, Throwable exception) {
		DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
		copyJobInfo(deadLetterJob, job);
		// With a null exception the job still moves, keeping only the exception message copied
		// from the source.
		if (exception != null) {
			deadLetterJob.setExceptionMessage(exception.getMessage());
			deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
			// Error code, type and solution are filled only for WFEngineException, and the code
			// only when one is present.
			if (exception instanceof WFEngineException) {
				WFEngineException wfException = (WFEngineException) exception;
				if (wfException.getErrorCode() != null) {
					deadLetterJob.setErrorCode(wfException.getErrorCode().getCode());
				}
				deadLetterJob.setErrorType(wfException.getType());
				deadLetterJob.setSolution(wfException.getSolution());
			}
		}
		processEngineConfiguration.getDeadLetterJobEntityManager().insert(deadLetterJob);
		// Only a timer job source is deleted; any other source record, including an executable
		// job, stays in place.
		if (job instanceof TimerJobEntity) {
			processEngineConfiguration.getTimerJobEntityManager().delete((TimerJobEntity) job);
		}
		return deadLetterJob;
	}

	@Override
	public SuspendedJobEntity moveJobToSuspendedJob(AbstractJobEntity job) {
		SuspendedJobEntity suspendedJob = processEngineConfiguration.getSuspendedJobEntityManager().create();
		copyJobInfo(suspendedJob, job);
		processEngineConfiguration.getSuspendedJobEntityManager().insert(suspendedJob);
		// Timer and executable sources are deleted after the suspended copy is inserted; any other
		// kind of source is left.
		if (job instanceof TimerJobEntity) {
			processEngineConfiguration.getTimerJobEntityManager().delete((TimerJobEntity) job);
		} else if (job instanceof JobEntity) {
			processEngineConfiguration.getJobEntityManager().delete((JobEntity) job);
		}
		return suspendedJob;
	}

	@Override
	public JobEntity activateSuspendedJob(SuspendedJobEntity job) {
		// The suspended job's id becomes the new job's rootJobId through copyJobInfo. The order is
		// insert, delete, then hint, so if insert throws, the suspended job is not deleted.
		JobEntity activatedJob = createExecutableJobFromOtherJob(job);
		processEngineConfiguration.getJobEntityManager().insert(activatedJob);
		processEngineConfiguration.getSuspendedJobEntityManager().delete(job);
		hintAsyncExecutor(activatedJob);
		return activatedJob;
	}

	/**
	 * 定时作业到期：转为可执行作业（由调用方调度），删除定时作业。
	 */
	@Override
	public JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob) {
		if (timerJob == null) {
			throw new WFEngineException("Empty timer job can not be scheduled");
		}
		JobEntity executableJob = createExecutableJobFromOtherJob(timerJob);
		// The timer job is deleted only after a successful insert. On failure null is returned and
		// the timer job remains.
		boolean insertSuccessful = processEngineConfiguration.getJobEntityManager().insertJobEntity(executableJob);
		if (insertSuccessful) {
			processEngineConfiguration.getTimerJobEntityManager().delete(timerJob);
			return executableJob;
		}
		return null;
	}

	@Override
	public JobEntity moveDeadLetterJobToExecutableJob(DeadLetterJobEntity deadLetterJob, int retries) {
		// Both a null job and one with an empty id are rejected.
		if (deadLetterJob == null || WfUtils.isEmpty(deadLetterJob.getId())) {
			throw new WFIllegalArgumentException("Null job provided");
		}
		JobEntity executableJob = createExecutableJobFromOtherJob(deadLetterJob);
		// The caller's retry count replaces the copied one; for example, 3 sets the revived job's
		// retries to 3 whatever the dead-letter job held.
		executableJob.setRetries(retries);
		boolean insertSuccessful = processEngineConfiguration.getJobEntityManager().insertJobEntity(executableJob);
		if (insertSuccessful) {
			processEngineConfiguration.getDeadLetterJobEntityManager().delete(deadLetterJob);
			hintAsyncExecutor(executableJob);
			return executableJob;
		}
		return null;
	}

	@Override
	public void reSendExecutableJob(JobEntity job) {
		// Re-sending reuses the same row: lock properties are stamped again and the state reset to
		// CREATED before the update, then the hint.
		JobUtil.setJobLockProperty(job, processEngineConfiguration, getAsyncExecutor());
		job.setState(JobStateEnum.CREATED.getNumber());
		processEngineConfiguration.getJobEntityManager().update(job);
		hintAsyncExecutor(job);
	}

	@Override
	public JobEntity reSendExecutableJobByJob(JobEntity job) {
		// A new executable row is made from the old job, so its rootJobId carries the old job's
		// root, or its id if it has none. The old row is not deleted here.
		JobEntity executableJob = createExecutableJobFromOtherJob(job);
		executableJob.setRetries(job.getRetries());
		processEngineConfiguration.getJobEntityManager().insert(executableJob);
		hintAsyncExecutor(executableJob);
		return executableJob;
	}

	protected JobEntity createExecutableJobFromOtherJob(AbstractJobEntity job) {
		// Builds but does not insert; each caller decides about insertion and cleanup. The source
		// is forced to workflow, and lock properties are applied fresh instead of copied.
		JobEntity executableJob = processEngineConfiguration.getJobEntityManager().create();
		copyJobInfo(executableJob, job);
		executableJob.setSource(JobHandleStrategyFactory.getWFSource());
		JobUtil.setJobLockProperty(executableJob, processEngineConfiguration, getAsyncExecutor());
		return executableJob;
	}

	/**
	 * 复制作业信息。可执行作业的持久标识记在 rootJobId：从可执行作业复制到其他作业时以 rootJobId 作为目标 id；
	 * 复制到可执行作业时，来源的 rootJobId（没有则来源 id）记入 rootJobId、状态重置为已创建；其余情况 id 原样复制。
	 */
	protected AbstractJobEntity copyJobInfo(AbstractJobEntity copyToJob, AbstractJobEntity copyFromJob) {
		copyToJob.setDuedate(copyFromJob.getDuedate());
		copyToJob.setExclusive(copyFromJob.isExclusive());
		copyToJob.setExecutionId(copyFromJob.getExecutionId());
		// Example: a timer job with id T1 moved to executable gets rootJobId T1 and state CREATED.
		// When that job fails and moveJobToTimerJob copies it back, the new timer job's id is T1
		// again, so one id follows the job through retries. The executable job's own id is not set
		// here.
		if (copyToJob instanceof JobEntity) {
			((JobEntity) copyToJob).setRootJobId(copyFromJob instanceof JobEntity && ((JobEntity) copyFromJob).getRootJobId() != null
					? ((JobEntity) copyFromJob).getRootJobId() : copyFromJob.getId());
			((JobEntity) copyToJob).setState(JobStateEnum.CREATED.getNumber());
		} else if (copyFromJob instanceof JobEntity && ((JobEntity) copyFromJob).getRootJobId() != null) {
			copyToJob.setId(((JobEntity) copyFromJob).getRootJobId());
		} else {
			copyToJob.setId(copyFromJob.getId());
		}
		// Lock owner, lock expiration and source are not copied. Retries are copied, and callers
		// override them where needed.
		copyToJob.setJobHandlerConfiguration(copyFromJob.getJobHandlerConfiguration());
		copyToJob.setJobHandlerType(copyFromJob.getJobHandlerType());
		copyToJob.setJobType(copyFromJob.getJobType());
		copyToJob.setExceptionMessage(copyFromJob.getExceptionMessage());
		copyToJob.setProcessDefinitionId(copyFromJob.getProcessDefinitionId());
		copyToJob.setProcessInstanceId(copyFromJob.getProcessInstanceId());
		copyToJob.setRepeat(copyFromJob.getRepeat());
		copyToJob.setRetries(copyFromJob.getRetries());
		copyToJob.setBusinessKey(copyFromJob.getBusinessKey());
		copyToJob.setEntityNumber(copyFromJob.getEntityNumber());
		copyToJob.setOperation(copyFromJob.getOperation());
		copyToJob.setElementId(copyFromJob.getElementId());
		copyToJob.setExecutorServer(copyFromJob.getExecutorServer());
		copyToJob.setBizTraceNo(copyFromJob.getBizTraceNo());
		copyToJob.setSrcJobId(copyFromJob.getSrcJobId());
		return copyToJob;
	}

	protected Date addSeconds(Date date, int seconds) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// Calendar arithmetic carries into higher units; for example, 12:00:50 plus 20 seconds
		// gives 12:01:10. Negative values move backwards.
		calendar.add(GregorianCalendar.SECOND, seconds);
		return calendar.getTime();
	}

	protected Date addMinutes(Date date, int minutes) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// Same arithmetic as addSeconds, in minutes, using the JVM's default time zone.
		calendar.add(GregorianCalendar.MINUTE, minutes);
		return calendar.getTime();
	}

	protected AsyncExecutor getAsyncExecutor() {
		// Read from the configuration on each call rather than cached in this manager.
		return processEngineConfiguration.getAsyncExecutor();
	}

	protected CommandContext getCommandContext() {
		// Taken from the thread's Context, so execute and the callback scheduling overload must
		// run inside an active command.
		return Context.getCommandContext();
	}

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

}
