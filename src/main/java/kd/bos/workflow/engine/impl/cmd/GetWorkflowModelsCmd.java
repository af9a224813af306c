/*
 * Fetches workflow model entities that match the given filter array through the model entity
 * manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 根据过滤条件组查询流程模型
 *
 */
public class GetWorkflowModelsCmd implements Command<List<ModelEntity>> {
	
	private QFilter[] filters;
	
	public GetWorkflowModelsCmd(QFilter[] filters) {
		// This is a shallow copy, so replacing elements in the caller's array later has no effect
		// here. A null array throws NullPointerException.
		this.filters = filters.clone();
	}

	public List<ModelEntity> execute(CommandContext commandContext) {
		return commandContext.getModelEntityManager().findModelEntitysByQFilters(filters);
	}

}
