package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Lookups for task marks by category or number.
 */
public interface TaskMarkEntityManager extends EntityManager<TaskMarkEntity> {
	/**
	 * 获得任务标记(任务优先级)
	 * @param userId
	 * @param categorynumber
	 * @return
	 */
	List<TaskMarkEntity> getTaskMarksByUserIdAndType(Long userId, String categorynumber);

	/**
	 * 获得提醒标记
	 * @param categorynumber
	 * @return
	 */
	TaskMarkEntity getReminderMark(String categorynumber);

	/**
	 * 根据标记编码获得标记实体
	 * @param number
	 * @return
	 */
	TaskMarkEntity getTaskMarkEntityByNumber(String number);

}
