/*
 * Contract for looking up to-do task groups: either the single group with a given group number, or
 * every group matching a rule string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskToDoGroupEntityManager extends EntityManager<TaskToDoGroupEntity>{
	
	/**
	 * 根据分组编号,查找待处理任务分组
	 * @param groupNumber
	 * @return
	 */
	public TaskToDoGroupEntity getTaskToDoGroupEntityByNumber(Long groupNumber);

	/**
	 * 根据规则获取待处理分组
	 * @param rule
	 * @return
	 */
	public List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String rule);
}
