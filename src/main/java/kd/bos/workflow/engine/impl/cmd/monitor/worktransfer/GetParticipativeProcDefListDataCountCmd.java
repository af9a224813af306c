/*
 * Command returning the row count for the same filters that GetParticipativeProcDefListDataCmd
 * pages through. It delegates to the process definition entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetParticipativeProcDefListDataCountCmd implements Command<Integer>, Serializable {

	private static final long serialVersionUID = -3039572622639218692L;

	private List<QFilter> qFilters;
    
    public GetParticipativeProcDefListDataCountCmd(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // Pass the same qFilters as the list command so the count agrees with the paged data.
        return commandContext.getProcessDefinitionEntityManager().getProcessInParticipateListDataCount(qFilters);
    }
}
