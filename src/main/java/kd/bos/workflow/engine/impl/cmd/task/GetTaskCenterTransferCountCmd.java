/*
 * Counts transferred tasks for a user. It reads historic tasks when type is "handled" and current
 * tasks otherwise, passing the caller's SQL filter and parameters through.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterTransferCountCmd implements Command<Integer>, Serializable {
	
	private static final long serialVersionUID = 8037816350233842679L;
	private String uid;
	private String type;
	private String filterSql;
	private List<Object> params;
	
	public GetTaskCenterTransferCountCmd(String uid, String type, String filterSql, List<Object> params) {
		this.uid = uid;
		this.type = type;
		this.filterSql = filterSql;
		this.params = params;
	}

	@Override
	public Integer execute(CommandContext commandContext) {
		// The comparison ignores case and accepts null, so "HANDLED" reads history while null or
		// any other value, e.g. "toHandle", counts pending transfers.
		if(!"handled".equalsIgnoreCase(type))
			return commandContext.getTaskEntityManager().getTransferToHandleTaskCount(uid, filterSql, params);
		else
			return commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTaskCount(uid, filterSql, params);
	}	
}
