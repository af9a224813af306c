/*
 * Completes a batch of tasks through helpers inherited from BatchComplateMCTasks, with a separate
 * compensation path that hands loaded tasks to handleTaskWhenCompensation. The normal path checks
 * the ids, loads the entities, merges opinion and user into the variables and marks each task
 * through setTaskComplate. It then completes the returned entities in one quick batch, schedules
 * compensation jobs and writes operation logs. Finally it clears the task cache marks and builds
 * the result text from the counters.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 定制版批量完成任务
 *
 */
public class BatchComplateCustomTasksCmd extends BatchComplateMCTasks implements Command<String>{

	private Log logger = LogFactory.getLog(this.getClass());
	
	private Long[] taskids;
	private Long userId;
	private ILocaleString opinion;
	private Map<String, Object> variables;
	private boolean verify = false;
	private boolean compensation = false;

	public BatchComplateCustomTasksCmd(List<Long> taskIds, Long userId, ILocaleString opinion,
			boolean verify, Map<String, Object> variables) {
		// A null or empty list leaves taskids null.
		if (taskIds != null && taskIds.size() > 0) {
			taskids = new Long[taskIds.size()];
			for(int i = 0; i < taskIds.size(); i++)
				taskids[i] = taskIds.get(i);
		}
		this.userId = userId;
		this.opinion = opinion;
		this.verify = verify;
		this.variables = variables;
	}

	/**
	 * This constructor sets no opinion and leaves verify false; the compensation flag it takes
	 * selects the early-return path in execute.
	 */
	public BatchComplateCustomTasksCmd(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
		this.taskids = taskids;
		this.compensation = compensation;
		this.variables = variables;
		this.userId = userId;
	}

	@Override
	public String execute(CommandContext commandContext) {

		JSONArray successIds = new JSONArray();
		int failedCount = 0;
		int successCount = 0;
		int taskBalance = 0;
		StringBuilder failedBillnos = new StringBuilder();
		List<TaskEntity> tasks = null;

		if(compensation) {
			tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);
			// Only the first id appears in the already-handled message, even when several ids were
			// given.
			if(tasks == null || tasks.isEmpty())
				return String.format(ResManager.loadKDString("任务“%s”已处理。","BatchCompleteTask_6","bos-wf-engine"), taskids[0]);
			super.handleTaskWhenCompensation(commandContext, tasks, variables, userId);
			
			return null;//-- 定制单独完成补偿任务的方法，直接返回null，不做公共处理
		}
		
		// A failed check returns null before the try block, so removeTaskCacheSign is not called
		// on this path.
		if(!super.checkTasks(taskids, null))
			return null;
		
		try {
			tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);

			int resultSize = tasks.size();
			// taskBalance counts requested ids that loaded no entity; for example, 5 ids loading 3
			// tasks gives 2.
			taskBalance = taskids.length - resultSize;
			variables = super.getVariables(commandContext, variables, opinion, userId);
			Map<String, Object> map = super.setTaskComplate(commandContext, tasks, verify, variables, failedBillnos, successIds);
			// The casts unbox the values, so setTaskComplate's map must hold Integer values under
			// these keys or a ClassCastException follows.
			failedCount += (int)map.get("failedCount");
			successCount += (int)map.get("successCount");
			StringBuilder handleTaskNotice = (StringBuilder)map.get("handleTaskNotice");
			
			List<TaskEntity> taskEntityList = (List<TaskEntity>)map.get("taskEntityList");
			try {
				TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
				// Asynchronous completion is chosen only when more than one task was loaded.
				boolean async = tasks.size() > 1;
				taskHelper.quickBatchCompleteTask(taskEntityList, super.getUserId(userId), async);
				
				// ---------------------下面是补偿处理----------------------------------
				variables.put(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
				// Both flags are placed in the same variables map that is then passed to the
				// compensation jobs and to the operation log.
				variables.put(VariableConstants.SAVEDLOGMARK, "true");
				// 同意任务添加补偿任务
				taskHelper.planBatchCompensationTaskJob(taskEntityList, variables);
				// 记录日志
				taskHelper.addOperationLogForTasks(commandContext, taskEntityList, variables, userId);
				// --------------------补偿处理结束---------------------------------
			} catch (Exception e) {
				// Any failure in completing, scheduling or logging adds just one to failedCount,
				// however many tasks were in the batch, and its message is appended to
				// handleTaskNotice.
				failedCount++;
				handleTaskNotice.append(String.format(ResManager.loadKDString("系统异常：%s","BatchCompleteTask_9","bos-wf-engine"), e.getMessage()));
				logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
			}
			// The notice is written to the wf_task log only when it has text.
			if(handleTaskNotice.length() > 0) {
				WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务","BatchCompleteTask_4","bos-wf-engine"), handleTaskNotice.toString());
			}
		} catch (Exception e) {
			// An exception while loading or marking tasks is only logged, and the method still
			// returns a result built from whatever counters were set.
			logger.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			// Cache marks are cleared for every requested id whether or not the completion
			// succeeded.
			super.removeTaskCacheSign(taskids, null);
		}

		// tasks can still be null here if loading threw, and taskBalance then stays 0.
		return super.getResultOfTaskComplate(taskBalance, failedCount, successCount, successIds, failedBillnos, tasks);

	}

}
