/*
 * Loads the historic identity links of one task whose type is "participant", by passing the task
 * id and that fixed type to the historic identity link manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * 取参与人
 *
 */
public class GetHiParticipantByTaskIdCmd implements Command<List<HistoricIdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 678868592618149790L;

    private Long taskId;

    public GetHiParticipantByTaskIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
        QFilter taskIdFilter = new QFilter("taskId", "=", this.taskId);
        QFilter typeFilter = new QFilter("type", "=", "participant");
        // The type is a fixed literal here, so this command can only return participant links. Any
        // other link kind needs a different call to the manager.
        return commandContext.getHistoricIdentityLinkEntityManager().findParticipantsByTaskIdAndType(this.taskId,
                "participant");
    }

}
