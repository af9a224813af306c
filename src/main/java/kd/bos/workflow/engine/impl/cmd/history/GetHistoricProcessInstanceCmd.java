/*
 * Fetches one historic process instance by its id through the command context's historic process
 * instance manager, with no check on the id.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class GetHistoricProcessInstanceCmd implements Command<HistoricProcessInstanceEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    protected Long id;

    public GetHistoricProcessInstanceCmd(Long id) {
        this.id = id;
    }

    @Override
    public HistoricProcessInstanceEntity execute(CommandContext commandContext) {

        return commandContext.getHistoricProcessInstanceEntityManager().findById(id);
    }
}
