/*
 * Re-runs task rule checks asynchronously for a task that has been handed to a new assignee. The
 * task id and assignee id come from the job configuration. A missing task is noted on the job and
 * skipped, and no-code flow tasks are ignored. Otherwise, the request context is restored as the
 * assignee before VerifyConditionUtils checks the rule conditions for that user.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class TaskTransferJobHandler extends AbstractJobHandler {

	public final static String TYPE = "async-taskTransfer";
	private static Log logger = LogFactory.getLog(TaskTransferJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		try {
			Map<String, Object> payload = restoreContext(configuration);
			Long taskId = WfUtils.normalizeId(payload.get("taskId"));
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (task == null) {
				logger.debug(String.format("任务[%s]可能已经被删除或者被撤回.", taskId));
				job.setExceptionMessage(String.format(ResManager.loadKDString("任务“%s”未找到，可能已删除或撤回。", "TaskTransferJobHandler_1", "bos-wf-engine", new Object[0]), taskId));
				return;
			}
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())) { // 无代码流程不在此处理
				return;
			}

			// The assignee id is brought to a Long whatever form it arrives in: an Integer is
			// converted through its text, a Long is used directly, and anything else is parsed
			// from its text, so "1001" becomes 1001L. A missing id throws and ends up wrapped
			// below.
			Object obj = WfUtils.normalizeId(payload.get("assigneeid"));
			Long assigneeId;
			if (obj instanceof Integer) {
				assigneeId = Long.valueOf(obj.toString());
			} else if (obj instanceof Long) {
				assigneeId = (Long) obj;
			} else {
				assigneeId = Long.parseLong(obj.toString());
			}

			// The context is restored as the assignee first, so the rule check and its actions run
			// as that user.
			WfUtils.restoreRequestContext(job.getJobHandlerConfiguration(), String.valueOf(assigneeId));
			VerifyConditionUtils.verifyConditionsAndExecute(taskId, assigneeId);
		} catch (Exception e) {
			// Failures are wrapped with the same task rule analysis error code that the
			// participant-based handler uses.
			throw new WFTaskException(e, WFErrorCode.taskRuleAnalysisError(), e.getMessage());
		}
	}
}
