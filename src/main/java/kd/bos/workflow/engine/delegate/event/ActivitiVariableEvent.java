package kd.bos.workflow.engine.delegate.event;

import kd.bos.workflow.engine.impl.variable.VariableType;

/**
 * 事件分发器捕获流程变量引起的事件
 */
public interface ActivitiVariableEvent extends ActivitiEvent {

    /**
     * The name of the process variable the event relates to.
     */
    String getVariableName();

    Object getVariableValue();
    
    /**
     * The engine variable type used to store the value.
     */
    VariableType getVariableType();

    /**
     * Redeclared here to mark the execution that owns the variable. The parent contract allows
     * null when it is unknown.
     */
    @Override
    Long getExecutionId();

    /**
     * @return the task id the event relates to. Returns null if the event
     * did not happen in a Task scope.
     */
    Long getTaskId();

}
