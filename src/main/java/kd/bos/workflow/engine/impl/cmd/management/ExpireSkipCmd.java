package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * Skips the expired tasks of a process instance and lets the flow go on, recorded as skipped on
 * expiry ("expireSkip").
 */
public class ExpireSkipCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	public ExpireSkipCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
		for (TaskEntity task : tasks) {
			// Child tasks of a joint audit are skipped through their parent.
			if (task.getParentTaskId() != null) {
				continue;
			}
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
			if (execution == null) {
				continue;
			}
			Map<String, Object> variables = new HashMap<>();
			variables.put("dynType", DynamicFlowUtil.EXPIRESKIP);
			new SkipTaskAndContinueCmd(execution, null, variables).execute(commandContext);
		}
		return null;
	}
}
