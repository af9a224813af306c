/*
 * Returns the ids of every process definition whose entrabill field equals the given entity
 * number. The query runs as an engine command through the process definition entity manager, and
 * each matching entity is mapped to its Long id.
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

/**
 * 根据流程定义中字段名"关联单据标识"是否为入参
 */
public class GetProcDefIdsByEntityNumberCmd implements Command<List>, Serializable{

	private static final long serialVersionUID = 1L;
	private String entityNumber;
	
	public GetProcDefIdsByEntityNumberCmd(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	
	@Override
	public List<Long> execute(CommandContext commandContext) {
		// An empty entity number returns the immutable Collections.emptyList without any query, so
		// callers must not add to the result in that case.
		if(WfUtils.isEmpty(entityNumber)) {
			return Collections.emptyList();
		}
		
		QFilter filter_0 = new QFilter("entrabill", "=", entityNumber);
		QFilter[] qFilters = new QFilter[]{filter_0};
		List<ProcessDefinitionEntity> procDefs = commandContext.getProcessDefinitionEntityManager().findByQueryFilters(qFilters, "id", null);
		// The list is sized to the query result, and the ids keep the order that
		// findByQueryFilters returns.
		List<Long> procDefIds = new ArrayList<Long>(procDefs.size());
		for (ProcessDefinitionEntity procDef : procDefs) {
			procDefIds.add(procDef.getId());
		}
		return procDefIds;
	}

}
