/*
 * Contract for an operation that is run with an operation context and a parameter map.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

@FunctionalInterface
public interface IOperation {

	void execute(OperationContext context, Map<String,Object> params);

}
