/*
 * Marks timeout operations and adds getOperationMeta, which returns their value/name metadata map.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.IOperation;

public interface IExpireOperation extends IOperation {
    Map<String, Object> getOperationMeta();
}
