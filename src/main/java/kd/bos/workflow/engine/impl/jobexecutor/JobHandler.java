package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 任务处理具体实现，新的定时任务处理入口。 实际提交的命令，依赖Handler类型的字符串找到对应的处理类
 */
public interface JobHandler {

	/**
	 * 获取某一类Job的类型
	 * 
	 * @return 该处理器处理的Job
	 */
	String getType();

	/**
	 * 执行Job
	 * 
	 * @param job
	 *            待处理的任务
	 * @param configuration
	 *            配置信息
	 * @param execution
	 *            运行任务实例
	 * @param commandContext
	 *            命令上下文
	 */

	default void execute(JobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		// do nothing
	}
}
