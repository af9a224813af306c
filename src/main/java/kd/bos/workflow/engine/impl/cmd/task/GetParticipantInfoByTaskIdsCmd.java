/*
 * Loads the historic identity links for a list of task ids, leaving out rows whose userid equals
 * 0. A null list skips the query and returns a new, mutable empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

public class GetParticipantInfoByTaskIdsCmd implements Command<List<HistoricIdentityLinkEntity>>,Serializable {
	private static final long serialVersionUID = 1L;
	private List<Long> taskIds;
	public GetParticipantInfoByTaskIdsCmd(List<Long> taskIds) {
		this.taskIds=taskIds;
	}
	@Override
	public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
		if(taskIds!=null ){
			QFilter filter = new QFilter("taskid","in",taskIds);
			// Both filters must hold at once, so a row has to match one of the task ids and have a
			// userid other than 0.
			QFilter filter2 = new QFilter("userid","!=",0L);
			return commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(
					new QFilter[]{filter,filter2});	
		}
		return new ArrayList<HistoricIdentityLinkEntity>();
	}

}
