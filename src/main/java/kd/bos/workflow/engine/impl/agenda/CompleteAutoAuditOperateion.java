/*
 * Completes a task through the engine's auto-audit path: the constructor stores the execution,
 * task, variables and assignee id, and run hands all four to the configured TaskHelper.autoAudit.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class CompleteAutoAuditOperateion extends AbstractOperation {
    protected TaskEntity task;
    /**
     * Starts as an empty map, but the constructor always overwrites it with the argument, so a
     * null argument leaves it null.
     */
    protected Map<String, Object> variables = new HashMap<>();
    protected Long assigneeId;
    protected static Log logger = LogFactory.getLog(CompleteAutoAuditOperateion.class);

    public CompleteAutoAuditOperateion(CommandContext commandContext, ExecutionEntity execution, TaskEntity task
        , Map<String, Object> variables, Long assigneeId) {
        super(commandContext, execution);
        this.task = task;
        this.variables = variables;
        this.assigneeId = assigneeId;
    }

    @Override
    public void run() {
        // The TaskHelper comes from the static Context configuration rather than from the stored
        // commandContext.
        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        taskHelper.autoAudit(this.execution, this.task, this.variables, this.assigneeId);
    }
}
