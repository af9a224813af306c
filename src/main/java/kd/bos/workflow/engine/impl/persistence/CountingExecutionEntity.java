/*
 * Getter and setter pairs for per-execution counters of related event subscriptions, tasks, jobs
 * in four states, variables and identity links. It also has a switch saying whether counting is
 * enabled and a test for process-instance executions.
 */
package kd.bos.workflow.engine.impl.persistence;

/**
 * 记录执行实例上关联实体数量（事件订阅、任务、作业、变量、参与人）的执行实体
 */
public interface CountingExecutionEntity {

	boolean isProcessInstanceType();

	boolean isCountEnabled();

	void setCountEnabled(boolean isCountEnabled);

	void setEventSubscriptionCount(int eventSubscriptionCount);

	int getEventSubscriptionCount();

	void setTaskCount(int taskcount);

	int getTaskCount();

	void setJobCount(int jobCount);

	int getJobCount();

	void setTimerJobCount(int timerJobCount);

	int getTimerJobCount();

	void setSuspendedJobCount(int suspendedJobCount);

	int getSuspendedJobCount();

	void setDeadLetterJobCount(int deadLetterJobCount);

	int getDeadLetterJobCount();

	void setVariableCount(int variableCount);

	int getVariableCount();

	void setIdentityLinkCount(int identityLinkCount);

	int getIdentityLinkCount();
}
