/*
 * Sends workflow engine jobs out for execution: in async mode they go to the scheduling message
 * queue as one batch of JobInfo messages, and in sync mode each job runs at once through a
 * WfJobHandler in the calling thread. Both paths build the same JobInfo in getJobInfo, which picks
 * the target app id and packs a reduced map of the job from simplifyJob; extraToJobEntity reads
 * such a map back into a JobEntityImpl. handleFailedJob deals with a job that threw: it moves the
 * job on through the failed-job command and may suspend the process and its parent, notify people
 * and fire events. Smaller helpers set lock expiry, tell whether the current thread runs a given
 * job, and count jobs sent per minute.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.devopos.ProcessNotExistPoJo;
import kd.bos.workflow.devopos.ProcessNotExistReasonEnum;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfSuspendUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.AddressJobFailListner;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToCreator;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFSubProcessException;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;

public class JobUtil {

	private static Log log = LogFactory.getLog(JobUtil.class);

	/**
	 * A null or empty list returns without doing anything. In async mode the whole list goes out
	 * as one batch; in sync mode each job is executed in turn in the caller's thread, in list
	 * order.
	 */
	public static void sendJobToMQ(List<JobEntity> jobs) {
		if (jobs == null || jobs.isEmpty()) {
			return;
		}
		if (!WfUtils.isSyncRun()) {
			dispatchMqBatch(jobs);
		}else{
			for (JobEntity job : jobs) {
				executeJob(job);
			}
		}
	}

	/**
	 * Builds one JobInfo per job plus a summary string for the logs, then sends them in one
	 * dispatch call. Any exception from the dispatch is logged and not rethrown, so the caller
	 * cannot tell a failed send from a successful one.
	 */
	private static void dispatchMqBatch(List<JobEntity> jobs) {
		StringBuilder sb = new StringBuilder();

		List<JobInfo> jobInfos = new ArrayList<>(jobs.size());
		for (JobEntity job : jobs) {
			// Null entries are skipped, so they produce neither a message nor a part of the log
			// summary.
			if (job == null) {
				continue;
			}
			jobInfos.add(getJobInfo(job));
			sb.append("[id=").append(job.getId()).append(", type=").append(job.getJobHandlerType()).append(", rootId=").append(job.getRootJobId()).append("],");
		}

		try {
			// The sent count starts at the list size and drops by the number of failed tasks the
			// dispatcher reports; for example 5 jobs with 2 failed tasks record 3.
			int successSizes = jobs.size();
			JobDispatcher dispatcher = ServiceFactory.getService(JobDispatcher.class);
			JobDispatchBatchResult result = dispatcher.dispatchBatch(jobInfos.toArray(new JobInfo[0]));
			if (!result.isSuccess()){
				successSizes -= result.getFailTasks().size();
				sb.append("error to send jobs taskIds[").append(WfUtils.listToString(result.getFailTasks(), ",")).append("]");
			}
			// The count goes to the per-minute indicator; collectSendingToMqJobs ignores a count
			// below 1.
			collectSendingToMqJobs("asyncMessageMinutelySend",successSizes);
			log.debug("successfully to send jobs[" + sb + "] to MQ!");
		} catch (Exception e) {
			log.error(String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", sb, e.getMessage(), WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Single-job form of sendJobToMQ: async mode wraps the job in a one-element list for the batch
	 * path, and sync mode runs it directly.
	 */
	public static void sendJobToMQ(JobEntity job) {
		if(!WfUtils.isSyncRun()) {
			List<JobEntity> jobs = new ArrayList<>(1);
			jobs.add(job);
			dispatchMqBatch(jobs);
		}else{
			executeJob(job);
		}

	}

	/**
	 * The message is named after the handler type and runs as the current request user, whose id
	 * is parsed with Long.parseLong, so a non-numeric user id throws NumberFormatException. The
	 * app id is chosen in three ways, with "wf" as the fallback in each.
	 */
	private static JobInfo getJobInfo(JobEntity job) {
		JobInfo message = new JobInfo();
		message.setJobType(JobType.WORKFLOW);
		message.setName(job.getJobHandlerType());
		message.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		message.setTaskClassname("kd.bos.workflow.engine.Task");

		// Cases: not deployed independently and the job has an entity number, so the app id comes
		// from entity metadata; not independent, no entity number and the instance is app-split,
		// so it comes from the "appId" key in the handler configuration; anything else gets "wf".
		boolean independent = WfConfigurationUtil.isDeployIdependent();
		String entityNumber = job.getEntityNumber();
		if (!independent && WfUtils.isNotEmpty(entityNumber)) {
			String appId = getEntityAppId(entityNumber);
			if (appId != null) {
				message.setAppId(appId);
			} else {
				message.setAppId("wf");
			}
			log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s-%s]", job.getId(), message.getAppId(),
					appId == null ? "" : appId));
		} else {
			if (!independent && Instance.isAppSplit()) {
				// For "simpleJob" jobs the passed entity is replaced by the stored job, loaded
				// through the strategy for its source; the reloaded job then supplies the
				// configuration, id and payload used below.
				if ("simpleJob".equalsIgnoreCase(job.getAppNumForSubApp())) {
					JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), "");
					strategy.setProcessEngineConfiguration(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
					job = (JobEntity) strategy.findJob(job.getId(), true);
				}

				String jobHandlerConfiguration = job.getJobHandlerConfiguration();
				if (WfUtils.isNotEmpty(jobHandlerConfiguration)) {
					// The configuration is read as a JSON map; a missing "appId" key leaves the
					// app id null, which the next check turns into "wf".
					Map<String, String> configuration = (Map<String, String>) SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
					message.setAppId(configuration.get("appId"));
				}

				if (message.getAppId() == null) {
					message.setAppId("wf");
				}
			} else {
				message.setAppId("wf");
				log.debug(String.format("------------------------------appId sendJobToMq:[%s-%s]", job.getId(), message.getAppId()));
			}
		}

		// The job id names the message, e.g. job 123 gives "WF_123_SKDJ_S", and it is also the
		// message id, so each message is keyed by its job.
		message.setNumber(String.format("WF_%s_SKDJ_S", job.getId()));
		message.setId(String.valueOf(job.getId()));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("job", simplifyJob(job));
		message.setParams(params);

		return message;
	}

	/**
	 * A no-code bill form returns "bos" at once. Otherwise the form config's app id is used,
	 * falling back to the entity type's app id when that is null. An exception is logged and the
	 * value found so far is returned, which is null when the form lookup itself failed.
	 */
	private static String getEntityAppId(String entityNumber) {
		String appId = null;
		boolean isNoCodeBill = false;
		FormConfig formConfig = null;

		try {
			formConfig = FormMetadataCache.getFormConfig(entityNumber);

			appId = formConfig.getAppId();
			isNoCodeBill = "nocodebill".equalsIgnoreCase(formConfig.getModelType());
			if (isNoCodeBill) {
				return "bos";
			}
			if (appId == null) {
				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				if (entity != null) {
					appId = entity.getAppId();
				}
			}
		} catch (Exception ex) {
			log.error(String.format("getFormConfig error. EntityNumber: %s, Error: %s", entityNumber, WfUtils.getExceptionStacktrace(ex)));
		}

		return appId;
	}

	/**
	 * Every payload carries id, handler type and source; the full field set is added only when
	 * checkIsNeedSendAllMessage says so. The keys match the ones extraToJobEntity reads, with the
	 * same spelling (e.g. "dueDate" and "endtime"); "biztraceno" has no counterpart there.
	 */
	public static Object simplifyJob(JobEntity job) {
		Map<String, Object> ret = new HashMap<>(50);
		ret.put("id", job.getId());
		ret.put("jobHandlerType", job.getJobHandlerType());
		String source = job.getSource();
		ret.put("source", source);
		if (checkIsNeedSendAllMessage(job)){
			ret.put("businessKey",job.getBusinessKey());
			ret.put("operation",job.getOperation());
			ret.put("jobType",job.getJobType());
			ret.put("executionId",job.getExecutionId());
			ret.put("jobHandlerConfiguration",job.getJobHandlerConfiguration());
			ret.put("processInstanceId",job.getProcessInstanceId());
			ret.put("processDefinitionId",job.getProcessDefinitionId());
			ret.put("entityNumber",job.getEntityNumber());
			ret.put("lockOwnerId",job.getLockOwnerId());
			ret.put("retries",job.getRetries());
			ret.put("elementId",job.getElementId());
			ret.put("repeat",job.getRepeat());
			ret.put("dueDate",job.getDuedate());
			ret.put("srcJobId",job.getSrcJobId());
			ret.put("rootTraceNo",job.getRootTraceNo());
			ret.put("executor",job.getExecutor());
			ret.put("success",job.isSuccess());
			ret.put("endtime",job.getEndTime());
			ret.put("duration",job.getDuration());
			ret.put("state",job.getState());
			ret.put("rootJobId", job.getRootJobId());
			ret.put("biztraceno",job.getBizTraceNo());
		}
		return ret;
	}

	/**
	 * Full payload when the source starts with "MQ" (e.g. "MQxyz") or the handler type is one of
	 * the two listed job types. A null or empty source is decided by the type check alone.
	 */
	private static boolean checkIsNeedSendAllMessage(JobEntity job) {
		String source = job.getSource();
		if (WfUtils.isNotEmpty(source) && source.startsWith("MQ")){
			return true;
		}
		if (WfConstanst.MQANDSCHDULEJOB_TYPE.equals(job.getJobHandlerType()) || WfConstanst.RECOVERSYSERRORJOB_TYPE.equals(job.getJobHandlerType())){
			return true;
		}
		return false;
	}

	/**
	 * Plain casts, so each value must already have the target type: ids and duration must be Long
	 * objects (an Integer throws ClassCastException) and dates must be Date objects, not strings.
	 * A missing key yields null for that field.
	 */
	public static JobEntity extraToJobEntity(Map jsonObject) {
		JobEntityImpl job = new JobEntityImpl();
		job.setId((Long) jsonObject.get("id"));
		job.setBusinessKey((String) jsonObject.get("businessKey"));
		job.setOperation((String) jsonObject.get("operation"));
		job.setJobType((String) jsonObject.get("jobType"));
		job.setJobHandlerType((String) jsonObject.get("jobHandlerType"));
		job.setExecutionId((Long)jsonObject.get("executionId"));
		job.setJobHandlerConfiguration((String) jsonObject.get("jobHandlerConfiguration"));
		job.setEntityNumber((String) jsonObject.get("entityNumber"));
		job.setProcessInstanceId((Long) jsonObject.get("processInstanceId"));
		job.setProcessDefinitionId((Long) jsonObject.get("processDefinitionId"));
		job.setRetries((Integer) jsonObject.get("retries"));
		job.setLockOwnerId((String) jsonObject.get("lockOwnerId"));
		job.setElementId((String) jsonObject.get("elementId"));
		job.setRepeat((String) jsonObject.get("repeat"));
		job.setDuedate((Date) jsonObject.get("dueDate"));
		job.setSrcJobId((Long) jsonObject.get("srcJobId"));
		job.setRootTraceNo((String) jsonObject.get("rootTraceNo"));
		job.setSource((String) jsonObject.get("source"));
		job.setState((String)jsonObject.get("state"));
		job.setDuration((Long)jsonObject.get("duration"));
		job.setEndTime((Date) jsonObject.get("endtime"));
		job.setSuccess((Boolean) jsonObject.get("success"));
		job.setExecutor((String) jsonObject.get("executor"));
		job.setRootJobId((Long)jsonObject.get("rootJobId"));
		return job;
	}

	/**
	 * Lock expiry is the engine clock's current time plus the configured lock minutes; e.g. 10:00
	 * with a 5-minute lock time gives 10:05. The owner is the async executor's lock owner.
	 */
	public static void setJobLockProperty(ExecuteJob entity, ProcessEngineConfigurationImpl processEngineConfiguration,
			AsyncExecutor asyncExecutor) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTime(processEngineConfiguration.getClock().getCurrentTime());
		gregorianCalendar.add(Calendar.MINUTE, processEngineConfiguration.getAsyncJobLockTimeInMinutes());
		entity.setLockExpirationTime(gregorianCalendar.getTime());
		entity.setLockOwnerId(asyncExecutor.getLockOwner());
	}

	public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration, final ExecuteJob job,
			final Throwable exception) {
		
		// Testing mode with a JobEntity: the job is marked errored, its end time and duration are
		// set and it is saved, then a separate command moves it to a dead letter job and handles
		// that. It returns early, so no notifications or failure event follow.
		if (WfUtils.isTesting() && (job instanceof JobEntity)) {
			((JobEntity) job).setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
	        ((JobEntity) job).setState(JobStateEnum.ERRORED.getNumber());
	        ((JobEntity) job).setEndTime(WfUtils.now());
	        // Duration is end time minus create date in milliseconds; created at 10:00:00.000 and
	        // ended at 10:00:02.500 gives 2500.
	        job.setDuration(((JobEntity) job).getEndTime().getTime() - job.getCreateDate().getTime());
	        ((JobEntity) job).setSuccess(false);
	        processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));	
	       
	        processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {

				@Override
				public Void execute(CommandContext commandContext) {				
					DeadLetterJobEntity newJobEntity = processEngineConfiguration.getJobManager().moveJobToDeadLetterJob(
		                    job, exception);
		            DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
		            return null;
				}
	        });
	        
			return;
		}
		
		// Normal path: everything below runs inside one command, and only the failed-job command
		// itself gets its own transaction.
		processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {

			@Override
			public Void execute(CommandContext commandContext) {
				// The raw throwable is wrapped with the job's context; the wrapped exception
				// decides below whether to suspend and whether to send alarms.
				WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
				
				// A requires-new transaction lets the failed-job outcome commit independently of
				// the surrounding command.
				CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
		
				FailedJobCommandFactory failedJobCommandFactory = commandContext.getFailedJobCommandFactory();
				// A missing process definition id is filled from the exception before the factory
				// chooses the command.
				if (job.getProcessDefinitionId() == null) {
					job.setProcessDefinitionId(engineException.getProcessDefId());
				}
				Command<Object> cmd = failedJobCommandFactory.getCommand(job, engineException);
				// The type of the returned entity shows the outcome; a DeadLetterJobEntity means
				// the job was moved to dead letters.
				AbstractJobEntity newJobEntity = 
						(AbstractJobEntity) processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);

				
				// Further handling only when the job was dead-lettered, its handler type needs
				// exception handling, and it is a JobEntity.
				if (newJobEntity instanceof DeadLetterJobEntity
						&& RuntimeUtil.needHandleException(job.getJobHandlerType())
						&& (job instanceof JobEntity)) {
					ExecutionEntity exec = null;

					// True only when a process instance id is present, its execution is found and
					// its process type is BizFlow; exec is assigned inside the condition.
					boolean bizFlow = (WfUtils.isNotEmpty(job.getProcessInstanceId()) && (exec = commandContext
							.getExecutionEntityManager().findById(job.getProcessInstanceId())) != null && ModelType.BizFlow
							.name().equalsIgnoreCase(exec.getProcessType()));
					// Business flows are never suspended here, even when the exception asks for
					// suspension.
					boolean suspendProc = (engineException.needsSuspendProinstance() && !bizFlow);
					// address-process-event log
					if ("address-process-event".equals(job.getJobHandlerType())) {
						// For address-process-event jobs the "jobAction" variable is read from the
						// handler configuration's "variables" map. The close listener is
						// registered in every such case, but the missing-process log is skipped
						// when the action is "createSubProcess".
						String configuration = job.getJobHandlerConfiguration();
						Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
						Map<String, Object> variables = (Map<String, Object>) payload.get("variables");
						Object o = variables.get("jobAction");
						commandContext.addCloseListener(new AddressJobFailListner((JobEntity) job));
						if (!"createSubProcess".equals(o)) {
							logProcessNotExist((JobEntity) job);
						}
					}
					// Suspension path, in order: handle the dead letter job, suspend a calling
					// parent process, record the duration detail, notify admins, then notify the
					// start user or creator, and finally fire the suspend event if enabled.
					if (engineException != null && engineException.needsSuspendProinstance() && suspendProc) {
						DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
						suspendParentProcess((JobEntity) job, exception, commandContext);
						DeadLetterJobHandler.recordDurationDetail(commandContext, (DeadLetterJobEntity)newJobEntity);
		
						WfSuspendUtil.sendMessageToAdmin(commandContext, (JobEntity) job, engineException);
						// With a process instance the start user is notified; without one the
						// creator is notified, using the dead letter job.
						if (job.getProcessInstanceId() != null) {
							WfSuspendUtil.sendMessageToStartUser(commandContext, (JobEntity) job);
						} else {
							new SendMessageToCreator((JobEntity) job, (DeadLetterJobEntity) newJobEntity, engineException).execute(commandContext);
						}
						
						// The event payload holds billNo only when the process instance execution
						// is found; otherwise it is an empty map.
						if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
							Map<String, Object> jsonMap = new HashMap<String, Object>();
							ExecutionEntity execut = commandContext.getExecutionEntityManager().findById(job.getProcessInstanceId());
							if (execut != null) {
								jsonMap.put("billNo", execut.getBillNo());
							}
							new EventTriggerCmd("wf.AfterProcessErrorSuspendEvent", newJobEntity, jsonMap).execute(commandContext);
						}
					} else if (engineException != null && engineException.needsSendAlarmMsg()) {
						new SendMessageToAdminsCmd((JobEntity) job, false, engineException).execute(commandContext);
						if (job.getProcessInstanceId() != null) {
							WfSuspendUtil.sendMessageToStartUser(commandContext, (JobEntity) job);
						} else {
							new SendMessageToCreator((JobEntity) job, (DeadLetterJobEntity) newJobEntity, engineException).execute(commandContext);
						}
					}
				}
				
		        // The failure event is dispatched for every non-testing failure, dead-lettered or
		        // not. Dispatch errors are only logged as warnings, so they cannot abort the
		        // command.
		        if (commandContext.getEventDispatcher().isEnabled()) {
	                try {
	                    commandContext.getEventDispatcher()
	                            .dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE, 
	                            		job.getJobHandlerType(), job.getJobHandlerConfiguration(), job, engineException));
	                    
	                } catch (Exception ignore) {
	                    log.warn("Exception occurred while dispatching job failure event, " + "ignoring.", ignore);
	                }
	            }
				return null;
			}
			
			// Runs only if the devops service asks for logging for this entity. It loads the bill,
			// builds a record with reason ERROR_ADDRESS, the bill number, operation, the
			// serialized "variables", initiator and dead letter id, notifies the submitter and
			// then stores the record. Any exception is swallowed and logged at debug level.
			private void logProcessNotExist(JobEntity job){
	            try {
	            	 String entityNumber = job.getEntityNumber();
		             WorkflowDevopsService devopsService = WorkflowDevopsService.create();
		             boolean needLogProcessNotExist = devopsService.needLogProcessNotExist(entityNumber);
		             if (!needLogProcessNotExist) {
		            	   return;
		             } 
		             
		             ProcessNotExistPoJo poJo = new ProcessNotExistPoJo();
		             DynamicObject businessModel = BusinessDataServiceHelper.loadSingle(job.getBusinessKey(), entityNumber);
	            	 poJo.setErrorReason(ProcessNotExistReasonEnum.ERROR_ADDRESS);
	            	 poJo.setBusinessKey(job.getBusinessKey());
            	     poJo.setEntityNumber(entityNumber);
            	     String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessModel);
            	     poJo.setBillno(billNo);
	            	 poJo.setOperate(job.getOperation());
	            	 String configuration = job.getJobHandlerConfiguration();
	            	 ObjectMapper JSON = new ObjectMapper();
	            	 // The configuration is reparsed with Jackson so that "variables" can be
	            	 // written back as a JSON string for the record.
	            	 Map<String,Object> map = JSON.readValue(configuration, new TypeReference<Map<String, Object>>() {
	            		
	            	});
	            	   poJo.setVariables(JSON.writeValueAsString(map.get("variables")));
	            	   Long initiator = HandlerConfig.build(job).acquireInitiator();
	            	   poJo.setSubmitterId(initiator);
	            	   poJo.setSubmitTime(WfUtils.now());
	            	   poJo.setDeadLetterId(job.getId());
	            	   poJo.setEntraBillName(businessModel.getDataEntityType().getDisplayName());

	                   // The alarm log id must be set on the record before it is logged, so
	                   // notification comes first.
	                   Long alarmMsgLogId = devopsService.notifySubmitterProcessNotEntered(businessModel, poJo);
	                   poJo.setAlarmMsgSendLogId(alarmMsgLogId);
                       devopsService.logProcessNotExist(poJo);

	            } catch (Exception e) {
	                JobUtil.log.debug("I have been try my best to build it......" + e.getMessage());
	            }
			}
			
			// Acts only when the failed job's execution has a super execution that is active and
			// currently on a CallActivity. An AuditFlow parent is suspended with a sub-process
			// exception reason; any other parent type gets a do-nothing dead letter job inserted
			// instead.
			private void suspendParentProcess(final JobEntity job, final Throwable exception,
					CommandContext commandContext) {
				ExecutionEntity superExecution = null;
				ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
				ExecutionEntity execution = entityManager.findById(job.getExecutionId());

				if (execution != null && (superExecution = execution.getSuperExecution()) != null
						&& ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState())
						&& superExecution.getCurrentFlowElement() instanceof CallActivity) {

					// The sub-process exception carries the original exception's message, which
					// becomes the multi-language suspend reason.
					WFSubProcessException newException = new WFSubProcessException(null, WFErrorCode.subProcessException(),
							exception.getMessage());
					ILocaleString suspendReason = WfUtils.getMultiLangValue(newException.getMessage());
					if (ModelType.AuditFlow.name().equalsIgnoreCase(superExecution.getProcessType())) {
						new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId(), suspendReason, newException.getType()).execute(commandContext);
					} else {
						DeadLetterJobEntity dd = commandContext.getJobManager().createParentBizFlowDonothingDeadLetterJob(superExecution, suspendReason);
						commandContext.getDeadLetterJobEntityManager().insert(dd);
					}
				} else {
					JobUtil.log.debug(String.format(
							"execution is null or current element is not CallActivity or parent process is bizflow! %s", job
									.getExecutionId()));
				}
			}
		});
	}

	/**
	 * Sync path: builds the same JobInfo as the queue path, wraps it in a MessageInfo for the
	 * current tenant and account, and runs the handler in the calling thread.
	 */
	private static void executeJob(JobEntity job){
		WfJobHandler jobHandler = new WfJobHandler();
		JobInfo jobInfo = getJobInfo(job);
		RequestContext context = RequestContext.get();
		MessageInfo messageInfo = getMessageInfo(context, jobInfo);
		jobHandler.execute(context, messageInfo, messageInfo.fetchJobInfo());
	}

	/**
	 * The body's "job" key holds the JobInfo, and the task id is the job id taken from that
	 * JobInfo.
	 */
	private static MessageInfo getMessageInfo(RequestContext context, JobInfo jobInfo) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTitle("JOB");
		messageInfo.setTaskId(jobInfo.getId());
		messageInfo.setMessageType(MessageType.WorkFlowJOB);
		messageInfo.setTenantId(context.getTenantId());
		messageInfo.setAccountId(context.getAccountId());
		Map<String,Object> body = new HashMap<>();
		body.put("job",jobInfo);
		messageInfo.setBody(body);
		return messageInfo;
	}

	/**
	 * True only when the trace holder, its job info and its current job id are all set.
	 */
	public static boolean isInJobThread(){
		return WfTraceType.get()!=null && WfTraceType.get().getJobInfo()!=null && WfTraceType.get().getJobInfo().getCurrentJobId()!= null;
	}
	
	/**
	 * Outside a job thread this returns false; inside one it compares the current job id with the
	 * given id by equals, so a null jobId gives false.
	 */
	public static boolean isCurrentThreadJob(Long jobId){
		if (isInJobThread()){
			return WfTraceType.get().getJobInfo().getCurrentJobId().equals(jobId);
		}
		return false;
	}
	
	protected static WorkflowService getWFService() {
		return kd.bos.workflow.service.impl.ServiceFactory.getService(WorkflowService.class);
	}

	/**
	 * The bodies of these two methods are empty, so calling either sends nothing.
	 */
	@Deprecated
	public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
	}

	@Deprecated
	public static void sendRetryMqDirect(List<? extends ExecuteJob> jobs){
	}
	/**
	 * Counts below 1 are not recorded. The dimension is the current time formatted to the minute,
	 * so all sends within the same minute share one dimension value.
	 */
	private static void collectSendingToMqJobs(String captureNumber,int size){
		if (size < 1){
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String dimValue = format.format(WfUtils.now());
		IndicatorInfo indicatorInfo = new IndicatorInfo(captureNumber,dimValue,size,true);
		WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
	}
}
