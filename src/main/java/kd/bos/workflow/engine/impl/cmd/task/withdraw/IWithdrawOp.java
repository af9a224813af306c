/*
 * A single-step withdrawal action run against a command context.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public interface IWithdrawOp {

	WithdrawResult withdraw(CommandContext commandContext);

}
