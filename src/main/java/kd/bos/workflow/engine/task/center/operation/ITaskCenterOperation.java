/*
 * Extends the execute contract with a metadata map that describes the operation's input form.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

/**
 * 待办的操作，包含名称、ID、所需参数
 */
public interface ITaskCenterOperation extends IOperation{

	public Map<String,Object> getOperationMeta();
	
}
