package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 调起子流程的节点行为：子流程实例结束时回调。
 */
public interface SubProcessActivityBehavior extends ActivityBehavior {

	/**
	 * 子流程实例结束、尚未删除时调用，可把子流程的数据传回父执行实例。
	 */
	void completing(DelegateExecution execution, DelegateExecution subProcessInstance) throws Exception;

	/**
	 * 子流程实例结束后调用，父执行实例继续往下走。
	 */
	void completed(DelegateExecution execution) throws Exception;

}
