/*
 * Returns those executions among the given ids whose suspension state equals the SUSPENDED state
 * code, found with one query.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetSuspendedExecutionsCmd implements Command<List<ExecutionEntity>> {

    private List<Long> executionIds;
    
    public GetSuspendedExecutionsCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }


    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext) {
        // Null or empty input returns an immutable empty list without querying. Ids that do not
        // exist or are not suspended are left out, so the output can be shorter than the input.
        if (executionIds != null && !executionIds.isEmpty()) { 
        	QFilter f = new QFilter("id", "in", executionIds).and(new QFilter("suspensionState",
					"=", ManagementConstants.SUSPENDED.getStateCode()));
			return commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[] { f });
		}
        return Collections.emptyList();
    }
}
