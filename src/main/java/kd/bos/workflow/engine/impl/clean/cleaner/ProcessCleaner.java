package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程清理
 * 
 */
public interface ProcessCleaner {

	/**
	 * 执行定时任务
	 */
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> tableNumbers, List<Long> ids);

}
