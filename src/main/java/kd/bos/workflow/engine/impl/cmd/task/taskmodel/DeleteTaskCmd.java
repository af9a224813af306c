/*
 * Deletes or closes a batch of workflow tasks for one operator and reports the outcome for each
 * task. execute first checks the ids and the operator and loads the tasks, recording each missing
 * id as a failure in the shared batchOperateResult; it throws only when no task is left to handle.
 * Each loaded task is then removed along with its comments, rule relations and handle logs, an
 * engine event is dispatched, the assignees' to-dos are deleted and an operation log is written. A
 * failure in one task is recorded and the loop moves on to the next.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.exception.WFErrorCode;

public class DeleteTaskCmd extends HandleTask implements Command<BatchOperateResult> {
	protected static Log logger = LogFactory.getLog(DeleteTaskCmd.class);

	private static final String DELETE = "delete";

	// 抽象操作类型，共享参数。
	protected DeleteOperationParam deleteOperationParam;

	protected List<Long> taskIds;// 多个任务Id
	protected Long userId;// 操作人
	/**
	 * Any value other than "delete" (compared case-insensitively) is handled as a close: it
	 * selects the close log text, the closeTask log type and the TASK_SKIP event, and it also
	 * labels each OperateResult and the summary message.
	 */
	protected String taskOperation;// 操作类型

	// -----------内部属性---------
	protected List<TaskEntity> taskEntities;// 所有当前任务

	// 批量处理结果
	protected BatchOperateResult batchOperateResult = new BatchOperateResult();

	// 先对数据进行校验，然后在对数据进行处理。
	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		// Must run before handleTaskEntities because it fills taskEntities and records missing ids
		// in batchOperateResult; the counts are never reset, so a second execute on the same
		// instance adds to them.
		ResultInfo resultInfo = verifyTaskEntity(commandContext);
		// 如果无法获取正确地任务实体信息，直接退出。
		if (!resultInfo.isSuccess()) {
			// Reached for an empty id list, an empty operator, or when every id was missing; the
			// result text passed along carries the failures recorded so far.
			throw new KDException(WFErrorCode.verifyNotPassError(), DELETE, WfUtils.listToString(taskIds, ","),
					batchOperateResult.toString());
		}
		handleTaskEntities(commandContext);
		// Runs after every task has been attempted, whatever the outcomes were; it does nothing in
		// this class.
		triggerEvent(commandContext);
		// Returned even when every loaded task failed, since only the verification step throws.
		return batchOperateResult;
	}

	// 供子类扩展的事件触发点，默认不做处理。
	protected void triggerEvent(final CommandContext commandContext) {
	}

	// 对任务实体进行处理
	protected void handleTaskEntities(CommandContext commandContext) {
		// Only tasks that were actually found are iterated, because missing ids were already
		// counted as failures during verification.
		Iterator<TaskEntity> iterator = taskEntities.iterator();
		while (iterator.hasNext()) {
			TaskEntity taskEntity = iterator.next();

			ResultInfo resultInfo = handleTasks(commandContext, taskEntity);
			if (resultInfo.isSuccess()) {
				// 成功记录加一
				batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
				// 记录成功的操作结果
				batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "success", "",
						taskEntity.getId(), taskEntity.getBillNo()));
			} else {
				// 失败记录加一
				batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
				// 记录失败的原因
				batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "failed",
						resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
			}
		}

		// The total is the number of ids passed in, not the number of tasks found: with 3 ids of
		// which 1 is missing and 2 succeed, the message reads 3 tasks, 2 succeeded, 1 failed.
		batchOperateResult.setValidateMsg(String.format(
				ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "DeleteTaskCmd_0", "bos-wf-engine", new Object[0]),
				taskOperation, null == taskIds ? 0 : taskIds.size(), batchOperateResult.getSucessCount(),
				batchOperateResult.getFailedCount()));
	}

	// 执行任务的具体操作，失败时返回失败原因。
	private ResultInfo handleTasks(CommandContext commandContext, TaskEntity taskEntity) {
		try {
			// All three listener hooks are empty in this class and receive null variables.
			executeBeforeHandleTaskListeners(taskEntity, null);

			// 处理前需要先记录待办对象。
			List<Long> deleteUserIds = getTaskUserIds(taskEntity);

			executeHandleTaskListeners(taskEntity, null);

			// 处理实体信息
			handleTaskInfo(commandContext, taskEntity);

			// 触发事件
			dispatchTaskListener(taskEntity);

			// 删除待办
			deleteTodo(commandContext, taskEntity, deleteUserIds);

			// 记录日志
			addOperationLog(commandContext, taskEntity);

			executeAfterHandleTaskListeners(taskEntity, null);
		} catch (Exception e) {
			// An exception from any step becomes a failure whose description holds the task id,
			// bill number, operation and full stack trace; this method does not undo steps that
			// already completed for that task.
			String description = String.format("task[%s-%s] %s fail, reason[%s]", taskEntity.getId(),
					taskEntity.getBillNo(), taskOperation, WfUtils.getExceptionStacktrace(e));
			return new ResultInfo(false, description);
		}
		return new ResultInfo(true);
	}

	/**
	 * Returns one user id per identity link, in link order and with duplicates kept; a null link
	 * list throws here, and handleTasks reports that as a failure.
	 */
	private List<Long> getTaskUserIds(TaskEntity taskEntity) {
		List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
		List<Long> userIds = new ArrayList<>(identityLinks.size());
		for (final IdentityLinkEntity identityLink : identityLinks) {
			userIds.add(identityLink.getUserId());
		}
		return userIds;
	}

	private void addOperationLog(CommandContext commandContext, TaskEntity taskEntity) {
		// 备注
		boolean isDelte = DELETE.equalsIgnoreCase(taskOperation);
		// The localized note is stored on the log entity, while the plain string goes to the
		// general log below; both use the same resource keys.
		ILocaleString note = isDelte ? WfUtils.getPromptWordLocaleString("删除任务", "DeleteTaskCmd_1", "bos-wf-engine")
				: WfUtils.getPromptWordLocaleString("关闭任务", "DeleteTaskCmd_2", "bos-wf-engine");
		String noteLog = isDelte ? ResManager.loadKDString("删除任务", "DeleteTaskCmd_1", "bos-wf-engine", new Object[0])
				: ResManager.loadKDString("关闭任务", "DeleteTaskCmd_2", "bos-wf-engine", new Object[0]);
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		operationLog.setTaskId(taskEntity.getId());
		operationLog.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		operationLog.setType(isDelte ? "deleteTask" : "closeTask");
		// The owner is the operator passed to the command, not the task's assignee.
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNote(note);
		operationLog.setTerminalWay("background");

		// The same entity is passed to the log utility first and is then inserted through the
		// operation log manager.
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
		commandContext.getOperationLogEntityManager().insert(operationLog);

		WfUtils.addLog("wf_task", noteLog,
				String.format("operte[delete or close] task[%s] success", taskEntity.getId()));
	}

	/**
	 * Protected so subclasses can change what is removed; it deletes the task through TaskHelper,
	 * then comments, trd comments, rule relations and handle logs for the same task id.
	 */
	protected void handleTaskInfo(CommandContext commandContext, TaskEntity taskEntity) {
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		taskHelper.deleteTaskEntity(taskEntity, "deleteTaskApi[taskmodel]", true, false);
		Long taskId = taskEntity.getId();
		commandContext.getTrdCommentEntityManager().delete(taskId);
		commandContext.getCommentEntityManager().deleteCommentsByTaskId(taskId);
		final QFilter[] filters = { new QFilter("taskid", "=", taskId) };
		commandContext.getRuleTaskRelationEntityManager().deleteByFilters(filters);
		commandContext.getTaskHandleLogEntityManager().deleteByFilters(filters);
	}

	private void dispatchTaskListener(TaskEntity taskEntity) {
		ActivitiEventType activitiEventType = null;
		if (DELETE.equalsIgnoreCase(taskOperation)) {
			activitiEventType = ActivitiEventType.TASK_DELETED;
		} else {
			activitiEventType = ActivitiEventType.TASK_SKIP;
		}
		// The dispatcher comes from the static Context rather than from the commandContext used
		// elsewhere.
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(activitiEventType, taskEntity));
	}

	/**
	 * handleTasks calls these overrides in order (before, during, after) for every task, so any
	 * work added here would run inside its try block.
	 */
	@Override
	protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		// 不从该处扩展。
	}

	@Override
	protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		// 不从该处扩展。
	}

	@Override
	protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		// 不从该处扩展。
	}

	/**
	 * userIds were captured before handleTaskInfo ran, so the list reflects the assignees as they
	 * were before deletion.
	 */
	private void deleteTodo(CommandContext commandContext, TaskEntity taskEntity, List<Long> userIds) {
		// 以任务id删除对应经办人的待办
		commandContext.getMessageService().deleteToDo(taskEntity.getId(), userIds);
	}

	// 任务校验：校验任务ID、操作人以及任务是否存在
	protected ResultInfo verifyTaskEntity(final CommandContext commandContext) {
		if (taskIds == null || taskIds.isEmpty()) {
			return new ResultInfo(false,
					ResManager.loadKDString("传入的任务ID不能为空。", "DeleteTaskCmd_3", "bos-wf-engine", new Object[0]));
		}

		if (WfUtils.isEmpty(userId)) {
			return new ResultInfo(false,
					ResManager.loadKDString("传入的操作人不能为空。", "DeleteTaskCmd_4", "bos-wf-engine", new Object[0]));
		}

		// 先根据任务id获取任务信息
		verifyTaskEntityExist(commandContext);

		// 失败记录数小于传入的任务数，说明仍有可处理的任务
		if (batchOperateResult.getOperateResults().size() < taskIds.size()) {
			// Only failures exist in the results at this point, so with 3 ids of which 1 is
			// missing, 1 < 3 and processing continues; with all 3 missing, 3 is not less than 3
			// and verification fails.
			return new ResultInfo(true);
		} else {
			return new ResultInfo(false,
					String.format("%s task failed", taskOperation));
		}
	}

	// 校验任务信息是否存在
	private void verifyTaskEntityExist(CommandContext commandContext) {
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		taskEntities = taskEntityManager.findByTaskIds(taskIds.toArray(new Long[0]), true);
		// Only a count mismatch triggers the scan; the found ids are removed from a copy, and each
		// id that remains is reported as a failure.
		if (taskEntities.size() != taskIds.size()) {
			List<Long> tIds = new ArrayList<>(taskIds);
			for (final TaskEntity taskEntity : taskEntities) {
				tIds.remove(taskEntity.getId());
			}
			for (Long tId : tIds) {
				batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
				final String msg = String.format(ResManager.loadKDString("任务[%s]可能已经被处理完成。", "DeleteTaskCmd_5", "bos-wf-engine", new Object[0]), tId);
				// A missing task gets an empty bill number because no entity was loaded for it.
				batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "failed", msg, tId, ""));
			}
		}
	}
}
