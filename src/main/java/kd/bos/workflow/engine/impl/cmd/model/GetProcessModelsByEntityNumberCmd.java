/*
 * Narrows the inherited process model query to designs bound to one form entity, leaving the query
 * itself to the base class.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据表单实体标识，查询流程模型。
 */
public class GetProcessModelsByEntityNumberCmd extends AbstractQueryProcessModelsCmd {

	private String entityNumber;

	public GetProcessModelsByEntityNumberCmd(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	protected QFilter[] getQueryFilters(final CommandContext commandContext) {
		// Both filters apply together: entrabill must equal the given entity number, and discard
		// must be false.
		QFilter entityNumberFilter = new QFilter("entrabill", "=", entityNumber);
		QFilter notDiscardFilter = new QFilter("discard", "=", Boolean.valueOf(false)); // 过滤掉废弃的流程设计
		return new QFilter[]{entityNumberFilter, notDiscardFilter};
	}

}
