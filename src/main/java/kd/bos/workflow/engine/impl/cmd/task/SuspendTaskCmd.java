/*
 * Suspends or resumes a batch of tasks. It packs the ids, the operator, the direction and the
 * reason into a SuspendOperationParam and delegates to SuspendActiveTaskCmd. The
 * BatchOperateResult is flattened into a map with "description" and "success", plus "data" when
 * the operation fails. Any exception is caught and returned as a stack trace with success false,
 * so the caller always gets a map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.SuspendActiveTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.SuspendOperationParam;

/**
 * @Description 挂起（解挂）任务
 */
public class SuspendTaskCmd implements Command<Map<String, Object>> {

	private List<Long> taskIds;
	private Long userId;
	private ILocaleString suspendReason;
	// 挂起任务还是解挂任务，true为挂起任务
	private boolean isSuspendTask = true;

	/**
	 * Keys of the result map that the caller reads.
	 */
	private static final String DESCRIPTION = "description";
	private static final String SUCCESS = "success";
	private static final String DATA = "data";


	public SuspendTaskCmd(List<Long> taskIds, Long userId, ILocaleString suspendReason, boolean isSuspendTask) {
		this.taskIds = taskIds;
		this.userId = userId;
		this.suspendReason = suspendReason;
		this.isSuspendTask = isSuspendTask;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// 如果过程出现运行时异常需要返回给前端异常信息
		Map<String, Object> result = new HashMap<>();
		try {
			SuspendOperationParam suspendOperationParam = new SuspendOperationParam();
			suspendOperationParam.setTaskIds(taskIds);
			suspendOperationParam.setOperaterId(userId);
			suspendOperationParam.setSuspendTask(isSuspendTask);
			suspendOperationParam.setSuspendReason(suspendReason);
			SuspendActiveTaskCmd suspendActiveTaskCmd = new SuspendActiveTaskCmd(suspendOperationParam);
			BatchOperateResult batchOperateResult = suspendActiveTaskCmd.execute(commandContext);

			result.put(DESCRIPTION, batchOperateResult.getValidateMsg());
			result.put(SUCCESS, batchOperateResult.isSuccess());
			if (!batchOperateResult.isSuccess()) {
				// Only failures carry the full result text under "data".
				result.put(DATA, batchOperateResult.toString());
			}
		} catch (Exception e) {
			// The message map replaces the exception, so the caller must check "success" rather
			// than catch.
			result.put(DESCRIPTION, WfUtils.getExceptionStacktrace(e));
			result.put(SUCCESS, false);
		}
		return result;
	}

}
