/*
 * Gathers the activity ids at which a process instance currently sits, read from its runtime
 * executions. A null or empty id gives an empty set, and so does an instance with no matching
 * executions.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetCurrentNodesByProcInstIdCmd implements Command<Set<String>>, Serializable {
	private static final long serialVersionUID = 1L;
	protected Long procInstId;

	public GetCurrentNodesByProcInstIdCmd(Long procInstId) {
		this.procInstId = procInstId;
	}

	@Override
	public Set<String> execute(CommandContext commandContext) {
		Set<String> currentNodes = new HashSet<>(16);
		if (WfUtils.isEmpty(procInstId)) {
			return currentNodes;
		}

		// Only executions with scope "0" are read, and only activityId and id are loaded; several
		// executions on the same activity collapse into one entry of the set.
		List<ExecutionEntity> currentExecutions = commandContext.getExecutionEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processInstanceId", "=", procInstId),
						new QFilter("scope", "=", "0") },
				"activityId", "id");
		if (WfUtils.isNotEmptyForCollection(currentExecutions)) {
			for (ExecutionEntity entity : currentExecutions) {
				currentNodes.add(entity.getActivityId());
			}
		}

		return currentNodes;
	}

}
