/*
 * Reports whether a business key is still in workflow processing: true if RuntimeUtil.isBizRunning
 * says so, or if the execution entity manager's inProcess lookup returns something non-empty.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 判断某个业务是否在流程处理中
 */
public class CheckIsInProcessCmd implements Command<Boolean> {

	private String businessKey;

	public CheckIsInProcessCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		// The inProcess lookup runs only when isBizRunning returns false, because ||
		// short-circuits.
		return RuntimeUtil.isBizRunning(commandContext, businessKey)
				|| WfUtils.isNotEmpty(commandContext.getExecutionEntityManager().inProcess(businessKey));
	}

}
