/*
 * Stores an execution, task, variable map and assignee id, and when called back plans an
 * automatic-audit completion on the agenda from Context with exactly those values.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class PlanAutoAuditOperationCallback  implements IOperationCallback {

    private ExecutionEntity execution;
    private TaskEntity task;
    /**
     * This empty map is always replaced by the constructor argument, which may be null.
     */
    private Map<String,Object> variables = new HashMap<>();
    private Long assigneeId;

    public PlanAutoAuditOperationCallback(ExecutionEntity execution,TaskEntity task,Map<String,Object> variables,Long assigneeId) {
        this.execution = execution;
        this.task = task;
        this.variables = variables;
        this.assigneeId = assigneeId;
    }

    @Override
    public void callback(CommandContext commandContext) {
        // The agenda is looked up when the callback runs, not at construction time.
        Context.getAgenda().planCompleteAutoAuditOperateion(execution,task,variables,assigneeId);
    }
}
