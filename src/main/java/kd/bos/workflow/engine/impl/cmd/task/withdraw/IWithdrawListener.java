/*
 * Callback that WithdrawEventDispatcher invokes for each event it has listeners for.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

public interface IWithdrawListener {

	void onEvent(WithdrawContext context, Object...args);
	
}
