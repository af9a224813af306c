/*
 * One-method contract for node behaviors; because it extends Serializable, implementations need
 * serializable fields.
 */
package kd.bos.workflow.engine.impl.delegate;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 流程节点的执行行为。
 */
public interface ActivityBehavior extends Serializable {

	void execute(DelegateExecution execution);

}
