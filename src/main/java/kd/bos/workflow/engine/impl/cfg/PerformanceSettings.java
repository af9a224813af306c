/*
 * Carries two boolean engine switches read through getters; with no setters here, both stay false
 * unless same-package or subclass code assigns the protected fields.
 */
package kd.bos.workflow.engine.impl.cfg;

/**
 * 引擎运行时的性能开关。
 */
public class PerformanceSettings {

	/** 执行实例上是否维护相关实体计数 */
	protected boolean enableExecutionRelationshipCounts;

	/** 取执行实例时是否一并取出整棵执行实例树 */
	protected boolean enableEagerExecutionTreeFetching;

	public boolean isEnableEagerExecutionTreeFetching() {
		return enableEagerExecutionTreeFetching;
	}

	public boolean isEnableExecutionRelationshipCounts() {
		return enableExecutionRelationshipCounts;
	}

}
