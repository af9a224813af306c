/*
 * Validation contract for withdrawals, plus the StartSignal marker that UnsubmitBillDealProcessCmd
 * looks for inside last user-node activity ids.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public interface IWithdrawValidate {

	String STARTSIGNAL="StartSignal";

	/**
	 * 校验流程实例是否允许撤回
	 */
	WithdrawValidateRet validate(CommandContext commandContext);

}
