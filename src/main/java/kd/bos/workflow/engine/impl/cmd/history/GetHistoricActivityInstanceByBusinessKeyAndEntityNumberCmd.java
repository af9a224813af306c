/*
 * Returns the historic activity instances that match a business key and an entity number, leaving
 * the whole lookup to the command context's historic activity instance manager.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd
		implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected String businessKey;
	protected String entityNumber;

	public GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(String businessKey, String entityNumber) {
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
	}

	@Override
	public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
		// Both values go to the manager as given; no null or empty check happens here.
		return commandContext.getHistoricActivityInstanceEntityManager()
				.findByBusinessKeyAndEntityNumber(businessKey, entityNumber);
	}
}
