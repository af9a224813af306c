/*
 * Rule persistence contract: the generic entity manager plus per-user rule queries and matching of
 * one task against given rule ids, returning each matched id with its auto-execute flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskCenterRuleEntityManager extends EntityManager<TaskCenterRuleEntity> {
	
	List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId);
	
	List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);
	
	/**
	 * 匹配流转规则
	 * @param task
	 * @param taskCenterRuleIds 任务中心规则的id
	 * @return 规则id以及是否自动执行后继任务
	 */
	Map<Long, Boolean> matchAutoTransferRule(TaskEntity task, List<Long> taskCenterRuleIds);
}
