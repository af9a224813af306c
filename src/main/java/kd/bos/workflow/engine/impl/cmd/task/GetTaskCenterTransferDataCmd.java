/*
 * Fetches one page of transferred tasks for a user as a DynamicObjectCollection. It reads historic
 * tasks when type is "handled" and current tasks otherwise. The paging offset, page size, filter
 * SQL, parameters and sort clause go unchanged to the chosen manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterTransferDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -4036810893097125463L;
	/**
	 * start and limit are not checked here; they reach the manager as given.
	 */
	private int start;
	private int limit;
	private String uid;
	private String type;
	private String filterSql;
	private List<Object> params;
	private String orderBy;
	
	public GetTaskCenterTransferDataCmd(int start, int limit, String uid, String type, String filterSql, List<Object> params, String orderBy) {
		this.start = start;
		this.limit = limit;
		this.uid = uid;
		this.type = type;
		this.filterSql = filterSql;
		this.params = params;
		this.orderBy = orderBy;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {		
		// Case-insensitive and null-tolerant, so a null type falls into the else branch and reads
		// current to-handle tasks.
		if("handled".equalsIgnoreCase(type))
			return commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTask(uid, start, limit, filterSql, params, orderBy);
		else
			return commandContext.getTaskEntityManager().getTransferToHandleTask(uid, start, limit, filterSql, params, orderBy);
	}
}
