/*
 * Runs one UpgradeWithdrawTaskCmd for each business key, in array order, with the caller's
 * CommandContext and the same operation name for every key.
 */
package kd.bos.workflow.engine.impl.cmd.task.upgrade;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 批量撤回相关单据的流程
 */
public class BatchWithdrawTaskCmd implements Command<Void> {

	private String[] businessKeys = null;
	private String operationName = null;

	public BatchWithdrawTaskCmd(String[] businessKeys, String operationName) {
		this.businessKeys = businessKeys;
		this.operationName = operationName;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		// A null or empty array does nothing and returns null; if one key throws, the loop stops
		// and later keys are not processed.
		if (businessKeys != null && businessKeys.length > 0) {
			for (String bk : businessKeys) {

				new UpgradeWithdrawTaskCmd(bk, operationName).execute(commandContext);

			}
		}
		return null;
	}

}
