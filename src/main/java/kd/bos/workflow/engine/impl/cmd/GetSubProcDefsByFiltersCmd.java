/*
 * Queries process definitions that match a set of ORM filters, newest first by creation date,
 * using the select fields the definition manager supplies.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 根据过滤条件组，过滤流程定义
 *
 */
public class GetSubProcDefsByFiltersCmd implements Command<List<ProcessDefinitionEntity>> {

	private QFilter[] filters;
	
	public GetSubProcDefsByFiltersCmd(QFilter[] filters) {
		this.filters = filters;
	}

	public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
		// A null or zero-length filter array returns an immutable empty list at once, so no query
		// runs across all definitions.
		if (filters != null && filters.length != 0) {
			return commandContext.getProcessDefinitionEntityManager().findByQueryFilters(filters,
					commandContext.getProcessDefinitionEntityManager().getSelectFields(), " createdate desc");
		}
		return Collections.emptyList();
	}
	
	
}
