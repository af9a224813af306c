/*
 * Fetches one historic task instance in one of two ways. It looks the task up directly by its id,
 * or, when no id was given, by the activity id inside a process instance.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetHistoricTaskCmd implements Command<HistoricTaskInstance>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long taskId;
    protected Long processInstanceId;
    protected String activityId;

    public GetHistoricTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    public GetHistoricTaskCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public HistoricTaskInstance execute(CommandContext commandContext) {
        // A set taskId always takes priority. The two-argument constructor leaves taskId null, so
        // only that path reaches the lookup by activity id and process instance.
        if (taskId != null) {
            return commandContext
                .getHistoricTaskInstanceEntityManager().findById(taskId);
        } else {
            return commandContext.getHistoricTaskInstanceEntityManager()
                .findHistoricTaskByTaskDefKey(activityId, processInstanceId);
        }
    }

}
