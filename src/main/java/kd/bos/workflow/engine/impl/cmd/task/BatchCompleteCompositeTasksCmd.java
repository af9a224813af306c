/*
 * Completes a batch of composite tasks, keyed by task id. For a non-empty map it first runs
 * RevoteCompositeTaskIdCmd over the ids, then BatchCompleteCompositeTask over the whole
 * id-to-variables map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class BatchCompleteCompositeTasksCmd implements Command<Void> {

    private Map<Long, Map<String, Object>> variables = new HashMap<>();

    public BatchCompleteCompositeTasksCmd(Map<Long, Map<String, Object>> variables) {
        this.variables = variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty map does nothing, and execute returns null.
        if (variables != null && !variables.isEmpty()) {
            new RevoteCompositeTaskIdCmd(variables.keySet()).execute(commandContext);
            new BatchCompleteCompositeTask(variables).execute(commandContext);
        }
        return null;
    }
}
