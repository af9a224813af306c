/*
 * Counts historic process instances whose processDefinitionId equals the given id, and returns 0
 * without querying when the id is empty.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessInstanceCountByProcDefIdCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long procDefId;

    public GetProcessInstanceCountByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(procDefId)) {
            return 0L;
        }
        QFilter[] filters = {new QFilter("processDefinitionId", "=", procDefId)};
        // The count runs over the id field, with the false flag passed through unchanged.
        return commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id", filters, false);
    }

}
