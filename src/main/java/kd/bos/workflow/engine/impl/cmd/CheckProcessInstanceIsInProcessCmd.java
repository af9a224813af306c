/*
 * Reports whether a process instance has at least one active execution by running an existence
 * query on wf_execution, filtered by process instance id and the active flag.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 判断某个流程实例是否存在活动的执行
 */
public class CheckProcessInstanceIsInProcessCmd implements Command<Boolean> {

	private Long processInstanceId;

	public CheckProcessInstanceIsInProcessCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		QFilter f1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter f2 = new QFilter("active", "=", Boolean.TRUE);
		// Only existence is checked, so any number of matching active executions gives true, and
		// none gives false.
		return QueryServiceHelper.exists("wf_execution", new QFilter[] { f1, f2 });
	}

}
