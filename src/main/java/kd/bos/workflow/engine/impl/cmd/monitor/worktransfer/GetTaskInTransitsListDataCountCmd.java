/*
 * Command counting the rows matched by the same filterSql and params used by
 * GetTaskInTransitsListDataCmd, through the task entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskInTransitsListDataCountCmd implements Command<Integer>, Serializable {

	private static final long serialVersionUID = -3039572622639218692L;

	private String filterSql;
    
	private List<Object> params;
	
    public GetTaskInTransitsListDataCountCmd(String filterSql, List<Object> params) {
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // Use the same filterSql and params as the list command so the total matches the paged
        // rows.
        return commandContext.getTaskEntityManager().getTaskInTransitsListDataCount(filterSql,params);
    }
}
