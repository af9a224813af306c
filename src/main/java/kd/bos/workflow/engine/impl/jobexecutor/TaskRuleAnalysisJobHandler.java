/*
 * Runs task rule checks asynchronously for each participant of one task. The task id comes from
 * the job configuration through restoreContext. A task that can no longer be found is noted on the
 * job and skipped, and tasks of no-code flows are left alone. For each identity link on the task,
 * the request context is rebuilt as that participant before the conditions are checked and their
 * actions run. Failures are rethrown as WFTaskException.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class TaskRuleAnalysisJobHandler extends AbstractJobHandler {

	private static Log logger = LogFactory.getLog(TaskRuleAnalysisJobHandler.class);

	public final static String TYPE = "async-taskRuleAnalysis";
	public final static String TASKID = "taskId";
	public final static String PARTICIPANT = "participant";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		try {
			Map<String, Object> payload = restoreContext(configuration);
			Long taskId = WfUtils.normalizeId(payload.get(TASKID));
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

			if (task == null) {
				logger.warn(String.format("任务[%s]可能已经被删除或者被撤回.", taskId));
				job.setExceptionMessage(String.format(ResManager.loadKDString("任务“%s”未找到，可能已删除或撤回。", "TaskRuleAnalysisJobHandler_1", "bos-wf-engine", new Object[0]), taskId));
				// Returns without throwing, so a deleted or withdrawn task is only recorded as the
				// job's exception message.
				return;
			}
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())) { // 无代码流程不在此处理
				return;
			}
			List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
			for (IdentityLinkEntity participant : participants) {
				// The context must be restored before each check so that the check runs as the
				// current participant; moving it out of the loop would evaluate every participant
				// under one user.
				WfUtils.restoreRequestContext(job.getJobHandlerConfiguration(), String.valueOf(participant.getUserId()));
				VerifyConditionUtils.verifyConditionsAndExecute(taskId, participant.getUserId());
			}

		} catch (Exception e) {
			// Every failure, including one from a single participant, stops the loop and is
			// wrapped with the task rule analysis error code.
			throw new WFTaskException(e, WFErrorCode.taskRuleAnalysisError(), e.getMessage());
		}
	}
}
