/*
 * String names for the stages of a withdrawal, used as dispatcher keys; AbstractWithdrawCmd fires
 * the init, validate and withdraw-over stages itself.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

public class WithdrawLifecycle {

	// 数据初始化
	public static final String INITDATA = "initData";
	// 验证
	public static final String VALIDATE = "validate";
	// 收集数据
	public static final String COLLECTDATA = "collectData";
	// 删除当前活动节点
	public static final String DELETECURRENT = "deleteCurrent";
	// 恢复历史
	public static final String RECOVERHISTORY = "recoverHistory";
	// 撤回完成
	public static final String WITHDRAWOVER = "withdrawOver";
	
}
