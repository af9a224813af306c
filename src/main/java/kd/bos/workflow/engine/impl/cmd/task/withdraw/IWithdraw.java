/*
 * Contract pairing a validation step, which reports success or an error, with a withdraw step that
 * returns a WithdrawResult.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public interface IWithdraw {

	/**
	 * 校验
	 */
	WithdrawValidateRet validate(CommandContext commandContext);

	WithdrawResult withdraw(CommandContext commandContext);
	
}
