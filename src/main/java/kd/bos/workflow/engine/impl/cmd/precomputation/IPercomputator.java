/*
 * Contract for precomputation steps: through and leave receive the command context, the current
 * execution and a flow node, and isCanLeave answers with a Boolean.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 预计算接口
 */
public interface IPercomputator {
	/**
	 * 流程流转中，流经的环节
	 */
	public void through(CommandContext commandContext,ExecutionEntity execution, FlowNode node);

	/**
	 * 预计算时，从串行边里解析出流程流转环节
	 */
	public void leave(CommandContext commandContext,ExecutionEntity execution, FlowNode node);

	public Boolean isCanLeave();
}
