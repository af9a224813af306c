/*
 * Reports the handle state of the newest task created for one activity in one process instance, or
 * null when that activity has no task.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetLatestTaskHandleStateCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private Long procInstId;
    private String activityId;

    public GetLatestTaskHandleStateCmd(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Builds the sort clause "createDate DESC", so the newest task comes first and index 0 is
        // the latest.
        String sort = String.format("%s %s", "createDate", "DESC");
        // Both filters must hold, and only the handleState field is requested because nothing else
        // is read.
        List<TaskEntity> entities = commandContext.getTaskEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", procInstId),
                new QFilter("taskDefinitionKey", "=", activityId)}, "handleState", sort);
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        return entities.get(0).getHandleState();
    }
}
