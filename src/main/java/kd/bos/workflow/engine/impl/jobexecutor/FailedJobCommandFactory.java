package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 给定Job和对应异常信息，如何获取补偿命令
 */
public interface FailedJobCommandFactory {

	/**
	 * 获取Job对应的补偿命令
	 * 
	 * @param job
	 *            实际执行的job，不一定是想要获取命令的job
	 * @param exception
	 *            异常信息
	 * @return 补偿命令
	 */
	Command<Object> getCommand(ExecuteJob job, Throwable exception);

}
