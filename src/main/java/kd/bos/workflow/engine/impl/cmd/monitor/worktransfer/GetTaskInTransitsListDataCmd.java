/*
 * Command fetching one page of in-transit task list data through the task entity manager's
 * getTaskInTransitsListData. The caller supplies a raw filter SQL fragment, its bound values,
 * paging and ordering, and all of these are passed through unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskInTransitsListDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -9105611001314896875L;

	private int start;
    
    private int limit;
    
    private String filterSql;
    
    /**
     * Holds the bound values for the placeholders in filterSql, in the same order as they appear
     * there.
     */
    private List<Object> params;
    
    private String orderBy;
    
    public GetTaskInTransitsListDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy){
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
    	// Filtering, paging and ordering are done by the task entity manager.
    	return commandContext.getTaskEntityManager().getTaskInTransitsListData(start, limit, filterSql, params, orderBy);
    }
    
}
