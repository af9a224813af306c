/*
 * Reacts to entity events that carry transfer log records, given as a single TaskHandleLogEntity,
 * a Map holding one under TASKHANDLELOGENTITY, or a List of them. getTaskHandleLogEntities
 * extracts the records, then inserts one TaskTransferHandler job per record and schedules the jobs
 * as a batch. executeAfterTaskListenersForTransfer then runs the "afterTransfer" task listeners
 * for the first record's task. Both steps use the current command context.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class TaskTransferListener implements ActivitiEventListener {

	/**
	 * A producer of the Map form must store its record under exactly this key string.
	 */
	public static final String TASKHANDLELOGENTITY = "taskHandleLongEntity";

	@Override
	public void onEvent(ActivitiEvent event) {
		if (!(event instanceof ActivitiEntityEvent))
			return;
		Object entity = ((ActivitiEntityEvent) event).getEntity();
		// Any other kind of entity leaves the event without effect.
		if (!(entity instanceof TaskHandleLogEntity) && !(entity instanceof Map) && !(entity instanceof List)) {
			return;
		}
		List<TaskHandleLogEntity> entities = getTaskHandleLogEntities(entity);
		if (entities.isEmpty()) {
			return;
		}

		executeAfterTaskListenersForTransfer(entities);
	}

	/**
	 * 从事件实体中取出转办记录，并为每条记录创建一个转办处理作业（TaskTransferHandler）
	 * 
	 * @param entity 转办记录、含转办记录的参数或转办记录列表
	 * @return 转办记录列表
	 */
	private List<TaskHandleLogEntity> getTaskHandleLogEntities(Object entity) {
		List<TaskHandleLogEntity> entities = new ArrayList<TaskHandleLogEntity>(1);
		// 转办事件包含转办单条和回退转办多条
		TaskHandleLogEntity logEntity = null;
		if (entity instanceof TaskHandleLogEntity) {
			logEntity = (TaskHandleLogEntity) entity;
			entities.add(logEntity);
		} else if (entity instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) entity;
			logEntity = (TaskHandleLogEntity) params.get(TASKHANDLELOGENTITY);
			entities.add(logEntity);
		} else if (entity instanceof List) {
			// The list is taken as it is, and its elements are assumed to be TaskHandleLogEntity
			// instances.
			entities = (List<TaskHandleLogEntity>) entity;
		}
		// An empty list creates no jobs and makes onEvent return without running listeners.
		if (entities.isEmpty()) {
			return entities;
		}
		// 为每条转办记录创建异步作业
		CommandContext commandContext = Context.getCommandContext();
		JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
		JobManager jobManager = commandContext.getJobManager();
		List<JobEntity> jobs = new ArrayList<JobEntity>(entities.size());
		JobEntity job = null;
		for (TaskHandleLogEntity taskHandleLogEntity : entities) {
			job = jobManager.createTaskTransferHandler(taskHandleLogEntity);
			// Each job is inserted before being added to the batch.
			jobEntityManager.insert(job);
			jobs.add(job);
		}
		// 按作业队列调度
		commandContext.getJobManager().batchScheduleAsyncJob(jobs);
		return entities;
	}

	private void executeAfterTaskListenersForTransfer(List<TaskHandleLogEntity> entities) {
		// The task, opinion, target user, owner and admin flag all come from the first record;
		// only the assignee ids are gathered from every record.
		TaskHandleLogEntity entity = entities.get(0);
		Long taskId = entity.getTaskId();
		ILocaleString opinion = entity.getOpinion();
		Long targetUserId = entity.getAssigneeid();
		Long ownerId = entity.getOwnerId();
		Boolean isadminforward = entity.getIsadminforward();
		StringBuilder targetUserIds = new StringBuilder();
		for (TaskHandleLogEntity taskHandleLogEntity : entities) {
			targetUserIds.append(taskHandleLogEntity.getAssigneeid()).append(",");
		}
		CommandContext commandContext = Context.getCommandContext();
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		// If the runtime task is gone, no listeners run, but the jobs created earlier remain
		// scheduled.
		if (null == task) {
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("opinion", opinion);
		param.put("targetUserId", targetUserId);
		param.put("targetUserIds",
				0 == targetUserIds.length() ? targetUserIds : targetUserIds.substring(0, targetUserIds.length() - 1));
		param.put("ownerId", ownerId);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task,
				"afterTransfer", param);
		// 当超管转办时，更新历史任务的当前处理人
		if (isadminforward) {
			// An admin-forwarded transfer also refreshes the historic present assignee for the
			// task's execution.
			BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
		}
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}
}
