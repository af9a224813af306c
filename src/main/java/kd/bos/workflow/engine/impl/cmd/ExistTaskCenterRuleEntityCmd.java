/*
 * Command that reports whether any record of the wf_taskattributerule entity matches the filters
 * given at construction, returning the result of QueryServiceHelper.exists unchanged.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ExistTaskCenterRuleEntityCmd implements Command<Boolean> {

	private QFilter[] filters;
	
	public ExistTaskCenterRuleEntityCmd(QFilter[] filters) {
		super();
		this.filters = filters;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {

		return QueryServiceHelper.exists(
				"wf_taskattributerule", 
				filters);
	}
}
