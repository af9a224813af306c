/*
 * Command that fetches one page of process definition list data by delegating to the process
 * definition entity manager's getProcessInParticipateListData. The paging window, filters and
 * ordering are passed through unchanged. Being Serializable, its fields are carried along with the
 * command.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetParticipativeProcDefListDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = 3998625023553048177L;

	/**
	 * start and limit define the page window handed to the entity manager.
	 */
	private int start;
    
    private int limit;
    
    private List<QFilter> qFilters;
    
    private String orderBy;
    
    public GetParticipativeProcDefListDataCmd(int start, int limit, List<QFilter> qFilters, String orderBy){
        this.start = start;
        this.limit = limit;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
    	// Paging, filtering and SQL building all happen in the entity manager; this method adds no
    	// checks of its own.
    	return commandContext.getProcessDefinitionEntityManager().getProcessInParticipateListData(start, limit, qFilters, orderBy);
    }
}
