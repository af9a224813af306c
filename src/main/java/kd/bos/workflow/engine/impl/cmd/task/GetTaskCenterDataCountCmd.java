/*
 * Counts task-center records for one user. The category in type picks the entity manager: pending
 * tasks, handled historic tasks, running root process instances the user started, or historic
 * process instances the user started. The user id, bill type, entity number and the extra SQL
 * filter with its bound parameters go unchanged to that manager's count query.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDataCountCmd implements Command<Long>, Serializable {
	
	private static final long serialVersionUID = 1L;
	private String uid;
	private String type;
	private String billType;
	private String entityNumber;
	private String filterSql;
	/**
	 * Transient, so a deserialized copy of this command carries null params.
	 */
	private transient List<Object> params;
	
	public GetTaskCenterDataCountCmd(String uid, String type, String billType, String entityNumber, String filterSql,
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
		// Matching is exact and case-sensitive, so an unrecognised value such as "Handled" returns
		// 0. A null type throws NullPointerException from the String switch.
		switch(type) {
			case "toHandle":
				return commandContext.getTaskEntityManager().getToHandleTasksCountByParticipantId(uid, billType, entityNumber, filterSql, params);
			case "handled":
				return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(uid, billType, entityNumber, filterSql, params);
			case "toApply":
				return commandContext.getExecutionEntityManager().getRootProinstancesCountByStartuserid(uid, billType, entityNumber, filterSql, params);
			case "applyed":
				return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceCountByStartuserid(uid, billType, entityNumber, filterSql, params);
			default:
				return 0L;
		}
	}	
}
