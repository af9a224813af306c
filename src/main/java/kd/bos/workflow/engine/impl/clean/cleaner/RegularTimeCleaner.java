package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.Map;

import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * 定时清理接口
 * 
 */
public interface RegularTimeCleaner {
	/**
	 * 执行定时任务
	 */
	Map<String, Object> execute(CleanTaskConfigParam configParam);

}
