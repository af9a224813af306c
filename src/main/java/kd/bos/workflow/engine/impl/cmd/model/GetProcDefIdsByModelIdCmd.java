/*
 * Returns, as Longs, the ids of the process definitions whose modelid field equals the given model
 * id. The lookup runs as an engine command through the process definition entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class GetProcDefIdsByModelIdCmd implements Command<List>, Serializable{

	private static final long serialVersionUID = 1L;
	private Long modelId;
	
	public GetProcDefIdsByModelIdCmd(Long modelId) {
		this.modelId = modelId;
	}
	
	@Override
	public List<Long> execute(CommandContext commandContext) {
		// When WfUtils.isEmpty judges the id empty, the command returns an immutable empty list
		// and runs no query.
		if(WfUtils.isEmpty(modelId)) {
			return Collections.emptyList();
		}
		
		QFilter filter_0 = new QFilter("modelid", "=", modelId);
		QFilter[] qFilters = new QFilter[]{filter_0};
		List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(qFilters, "id", null);
		// The list is presized to the match count, and the ids follow the order the entity manager
		// returned them in.
		List<Long> procDefIds = new ArrayList<Long>(procDefs.size());
		for (ProcessDefinitionEntity procDef : procDefs) {
			procDefIds.add(procDef.getId());
		}
		return procDefIds;
	}

}
