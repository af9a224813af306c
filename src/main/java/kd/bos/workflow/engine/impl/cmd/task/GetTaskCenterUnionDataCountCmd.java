/*
 * Counts a user's records through union queries for two categories only: handled historic tasks by
 * assignee and historic process instances by starting user. The bill type, entity number, filter
 * SQL and parameters go to the matching manager method.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterUnionDataCountCmd implements Command<Long>, Serializable {
	
	private static final long serialVersionUID = 1L;
	private String uid;
	private String type;
	private String billType;
	private String entityNumber;
	private String filterSql;
	/**
	 * Transient, so params is null in a deserialized copy.
	 */
	private transient List<Object> params;
	
	public GetTaskCenterUnionDataCountCmd(String uid, String type, String billType, String entityNumber, String filterSql,
			List<Object> params) {
		this.uid = uid;
		this.type = type;
		this.billType = billType;
		this.entityNumber = entityNumber;
		this.filterSql = filterSql;
		this.params = params;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		// Only an exact "handled" or "applyed" runs a query. Any other value, including
		// "toHandle", yields 0, and a null type throws NullPointerException.
		switch(type) {
			case "handled":
				return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksUnionCountByAssigneeid(uid, billType, entityNumber, filterSql, params);
			case "applyed":
				return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceUnionCountByStartuserid(uid, billType, entityNumber, filterSql, params);
			default:
				return 0L;
		}
	}	
}
