package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

/**
 * 基于Quartz定时任务的作业，或后续自定义作业
 */
public interface TimerJobEntity extends AbstractWfJobEntity {


	/**
	 * 锁住该作业的锁拥有者编号
	 */
	String LOCKOWNERID = "lockOwnerId";
	/**
	 * 锁住该作业直到时间
	 */
	String LOCKEXPIRATIONTIME = "lockExpirationTime";


	/**
	 * @return 锁住该作业的锁拥有者编号
	 */
	String getLockOwnerId();

	/**
	 * 设定锁住该作业的锁拥有者编号
	 *
	 * @param lockOwnerId 锁拥有者编号
	 */
	void setLockOwnerId(String lockOwnerId);

	/**
	 * @return 锁住该作业直到时间
	 */
	Date getLockExpirationTime();

	/**
	 * 设定锁住该作业直到时间
	 *
	 * @param lockExpirationTime 锁住时间
	 */
	void setLockExpirationTime(Date lockExpirationTime);
}
