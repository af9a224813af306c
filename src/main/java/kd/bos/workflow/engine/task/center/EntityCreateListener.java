/*
 * Reacts to entity creation events by routing each created entity, by its runtime type, to message
 * count summaries, devops indicator collection, detail and handle logs, or the async to-do job
 * log. A new task also gets a rule analysis job and expire timer jobs, whose fire times come from
 * the task's due date and its node's expire model. The task branch uses the current CommandContext
 * without a null check, so it relies on being called inside a running engine command. The comment
 * and handle log branches instead skip their log work when no context is present.
 */
package kd.bos.workflow.engine.task.center;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

import org.apache.commons.lang.time.DateFormatUtils;

public class EntityCreateListener implements ActivitiEventListener {

	/**
	 * Used by insertDueDateTimerJobs to record parse failures and skipped timers.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public void onEvent(ActivitiEvent event) {
		// Events without an entity are ignored; the if/else chain runs only the first matching
		// branch, so a subclass of an earlier listed type is handled by that earlier branch.
		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			ActivitiEventType eventType = activitiEvent.getType();

			// Fetched for every entity event, even when the matched branch does not use it.
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();

			CommandContext commandContext = Context.getCommandContext();
			if (entity instanceof TaskEntity) {
				TaskEntity taskEntity = (TaskEntity) entity;
				// Jobs are created before devops collection runs for the task.
				createTaskJobs(taskEntity);
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TaskEntity)entity);

			} else if (entity instanceof IdentityLinkEntity) {
				service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
			} else if (entity instanceof CommentEntity) {
				service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((CommentEntity)entity);

				if (commandContext != null) {
					commandContext.getDetailLogEntityManager().recordDetailLogFromComment(commandContext,
							(CommentEntity) entity);
					CommentEntity commentEntity = (CommentEntity) entity;
					/**
					 * 处理加签撤回
					 */
					if ("coordinate".equals(commentEntity.getType())) {
						QFilter q1 = new QFilter("assigneeid", "=", commentEntity.getUserId());
						QFilter q2 = new QFilter("taskid", "=", commentEntity.getTaskId());
						QFilter q3 = new QFilter("type", "=", "transfer");
						List<TaskHandleLogEntity> taskHandleLogEntityList = commandContext
								.getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[] { q1, q2, q3 });
						if (taskHandleLogEntityList != null && taskHandleLogEntityList.size() > 0) {
							for (TaskHandleLogEntity handleLogEntity : taskHandleLogEntityList) {
								handleLogEntity.setTaskState(commentEntity.getHandleState());
								handleLogEntity.setEndTime(commentEntity.getTime());
								commandContext.getTaskHandleLogEntityManager().update(handleLogEntity);
							}
						}
					}
				}
			} else if (entity instanceof RuleTaskRelationEntity) {
				service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
			} else if (entity instanceof TaskHandleLogEntity) {
				service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
				if (commandContext != null) {
					commandContext.getDetailLogEntityManager().recordDetailLogFromTaskHandleLog(commandContext,
							(TaskHandleLogEntity) entity);
				}
			} else if (entity instanceof OperationLogEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((OperationLogEntity)entity);
			} else if (entity instanceof ExecutionEntity) {
				// Only process-instance executions are collected; child executions pass through
				// untouched.
				if (((ExecutionEntity)entity).isProcessInstanceType()) {
					WorkflowDevopsService.create().exceutionDataCollectionFromEntity((ExecutionEntity)entity);
				}
			}else if(entity instanceof JobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((JobEntity)entity);
				JobEntity jobEntity = (JobEntity) entity;
				if ("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
					IWorkflowCoreService workflowService = ServiceFactory
							.getService(IWorkflowCoreService.class);
					MessageLogService messageService = workflowService
							.getService(MessageLogService.class);
					messageService.createOrUpdateTaskJobFromEntity(jobEntity, ActivitiEventType.ENTITY_CREATED.getCode());
				}
			}else if (entity instanceof TimerJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TimerJobEntity)entity);
			} else if (entity instanceof DeadLetterJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((DeadLetterJobEntity)entity);
			} else if (entity instanceof EvtJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtJobEntity)entity);
			} else if (entity instanceof EvtTimerJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtTimerJobEntity)entity);
			} else if (entity instanceof EvtDeadLetterJobEntity) {
				// The execution id is read as a subscription id; without one the entity goes
				// through generic collection, otherwise a failure indicator counts one error for
				// that subscription.
				Long subscriptionId = ((EvtDeadLetterJobEntity)entity).getExecutionId();
				if(WfUtils.isEmpty(subscriptionId)) {
					WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtDeadLetterJobEntity)entity);
				} else {
					IndicatorInfo info = new IndicatorInfo("becAsyncMessage","fail");
					info.addToSpecialProperty("subscriptionId", subscriptionId);
					info.addToSpecialProperty("procDefId", ((EvtDeadLetterJobEntity)entity).getProcessDefinitionId());
					// The day comes from the engine clock, not the system clock, formatted as an
					// eight-digit yyyyMMdd string.
					info.addToSpecialProperty("endTime", DateFormatUtils.format(Context.getProcessEngineConfiguration().getClock().getCurrentTime(),"yyyyMMdd"));
					info.addToSpecialProperty("eventId", ((EvtDeadLetterJobEntity)entity).getProcessInstanceId());
					info.addToSpecialProperty("erroredTotal", 1);
					WorkflowDevopsService.create().exceutionDataCollection(info);
				}
			}
		}

	}

	/**
	 * Schedules the rule analysis job for a new task and inserts its due date timer jobs.
	 */
	private void createTaskJobs(TaskEntity taskEntity) {
		CommandContext commandContext = Context.getCommandContext();
		// The job is built before the callback below is handed to scheduleAsyncJob together with
		// it.
		JobEntity job = commandContext.getJobManager().createTaskRuleAnalysisJobHandler(taskEntity);
		// the job only runs for tasks handled by hand; Yunzhijia tasks also need a parent task
		commandContext.getJobManager().scheduleAsyncJob(job, new IJobScheduleCallback() {

			@Override
			public boolean isValidate() {
				// Reads the task at the time the callback is evaluated, since the anonymous class
				// holds the taskEntity reference; "byHand" is compared ignoring case.
				String et = taskEntity.getExecutionType();
				if (BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) {
					return "byHand".equalsIgnoreCase(et) && WfUtils.isNotEmpty(taskEntity.getParentTaskId());
				}
				return "byHand".equalsIgnoreCase(et);
			}
		});
		// Timer jobs are inserted after the rule analysis job has been passed to the scheduler,
		// within the same command context.
		insertDueDateTimerJobs(taskEntity);
	}

	/**
	 * Creates expire timer jobs for the time controls of the task's expire model.
	 *
	 * @param task
	 */
	private void insertDueDateTimerJobs(TaskEntity task) {

		// Without a due date there is no point to count from, so no timers are created.
		if (task.getDueDate() == null) {
			return;
		}

		CommandContext commandContext = Context.getCommandContext();
		// Resolves the BPMN node for the task from its definition id, instance id and task key.
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), task.getTaskDefinitionKey());
		// Yunzhijia tasks without a parent task get no timer jobs
		if (element instanceof YunzhijiaTask && WfUtils.isEmpty(task.getParentTaskId())) {
			return;
		}

		// Only UserTask nodes are handled; other element types return without creating jobs.
		if (element instanceof UserTask) {
			UserTask userTask = (UserTask) element;
			ExpireModel expireModel = userTask.getExpireModel();
			// The expire switch must be on and at least one time control defined.
			if (expireModel == null || !expireModel.isExpirebtn() || expireModel.getTimeControls() == null
					|| expireModel.getTimeControls().isEmpty()) {
				return;
			}
			// A fresh SimpleDateFormat per call, since that class is not thread-safe.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String expressionType = expireModel.getExpressionType();
			JobManager jobMgr = commandContext.getJobManager();
			TimerJobEntityManager tJobMsg = commandContext.getTimerJobEntityManager();
			for (TimeControl t : expireModel.getTimeControls()) {
				// Reset for each control so one control's day snapping does not carry into the
				// next.
				Date dueDate = task.getDueDate();
				// For date-typed expression expiries the due date is snapped to a day boundary:
				// AFTERDURATION controls count from 23:59:59 of the due day, all others from
				// 00:00:00 of it; a due time of 14:30 thus becomes 23:59:59 or 00:00:00 that same
				// day.
				if ("expression".equals(expireModel.getExpireType())
						&& WfUtils.isNotEmpty(expireModel.getExpireTime())
						&& ExpressionPropUtils.isExpressionDateType(expressionType)) {
					try {
						if (TimeControl.AFTERDURATION.equals(t.getControlType())) {
							// substring(0, 10) keeps only the "yyyy-MM-dd" part of the formatted
							// date before the time is appended.
							dueDate = dateFormat
									.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 23:59:59");
						} else {
							dueDate = dateFormat
									.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 00:00:00");
						}
					} catch (ParseException ex) {
						logger.error(WfUtils.getExceptionStacktrace(ex));
						// A parse failure ends the whole method, so the remaining time controls
						// get no timers either.
						return;
					}
				}
				dueDate = getDueDate(t, dueDate);
				if (t.getOperation() != null && dueDate != null) {
					// A fire time already in the past is skipped with a debug log rather than
					// scheduled.
					if (dueDate.after(WfUtils.now())) {
						TimerJobEntity timerJob = jobMgr.createExpireModelTimerJob(task, t.getOperation(), dueDate);
						tJobMsg.insert(timerJob);
					} else {
						logger.debug("Expiration date is less than current date.");
					}
				} else {
					logger.debug("opertion is null or dueDate is null");
				}
			}
		}
	}

	/**
	 * Shifts the base date by the duration of the time control.
	 *
	 * @param t
	 * @param baseDate
	 */
	private Date getDueDate(TimeControl t, Date baseDate) {

		// Uses the default time zone and locale for the shift.
		Calendar c = Calendar.getInstance();
		c.setTime(baseDate);
		String controlType = t.getControlType();
		String timeType = t.getTimeType();
		// The unit defaults to hours; the day type uses DAY_OF_YEAR, which Calendar.add carries
		// across year ends. For example, day type, BEFOREDURATION, duration 2, base 10:00 gives
		// 10:00 two days earlier; hour type, AFTERDURATION, duration 3, base 10:00 gives 13:00 the
		// same day.
		int ttype = Calendar.HOUR;
		if (TimeControl.TIMETYPE_DAY.equals(timeType)) {
			ttype = Calendar.DAY_OF_YEAR;
		} else if (TimeControl.TIMETYPE_MINUTE.equals(timeType)) {
			ttype = Calendar.MINUTE;
		}
		switch (controlType) {
		case TimeControl.BEFOREDURATION:
			c.add(ttype, 0 - t.getDuration());
			break;
		case TimeControl.ONDURATION:
			// ONDURATION returns the base date itself, ignoring duration and unit.
			return baseDate;
		case TimeControl.AFTERDURATION:
			c.add(ttype, t.getDuration());
			break;
		// An unrecognized control type leaves the calendar unchanged, so the base time comes back.
		default:
			break;
		}
		return c.getTime();
	}

	@Override
	public boolean isFailOnException() {
		// Reports that exceptions thrown by this listener should not fail the operation that
		// raised the event.
		return false;
	}

}
