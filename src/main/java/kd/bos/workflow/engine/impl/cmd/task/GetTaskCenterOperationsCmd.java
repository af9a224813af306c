/*
 * Returns the operation metadata held by the OperationsRegister singleton, one map of properties
 * per entry; the command context is not used.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;

/**
 * 获取注册的按钮
 */
public class GetTaskCenterOperationsCmd implements Command<List<Map<String, Object>>> {

	public GetTaskCenterOperationsCmd() {
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		OperationsRegister operationsRegister = OperationsRegister.getInstance();
		return operationsRegister.getOperationMetas();
	}
}
