/*
 * Runs an operation-type external interface for executions and tasks. Plain and withdraw
 * notifications map to OPERATION and OPERATION_WITHDRAW, and task notifications use the task's
 * execution. Each path resolves the implementation expression before calling
 * ExternalInterfaceUtil.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class OperationExecutionListener extends AbstractExtItfExecutionListener {

    private static final long serialVersionUID = 1L;

    @Override
    public void notify(AgentExecution execution) {
        execute(ExtItfCallerType.OPERATION, execution);
    }

    @Override
    public void notifyByWithdraw(AgentExecution execution) {
        execute(ExtItfCallerType.OPERATION_WITHDRAW, execution);
    }

    @Override
    public void notify(AgentTask task) {
        execute(ExtItfCallerType.OPERATION, task.getExecution());
    }

    @Override
    public void notifyByWithdraw(AgentTask task) {
        execute(ExtItfCallerType.OPERATION_WITHDRAW, task.getExecution());
    }

    @Override
    public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
        // After the task is handled, the expression is evaluated against the task itself as the
        // variable scope, and the task, event name and parameters go to the task overload of
        // executeExtItf.
        String impl = (String)getImplementation().getValue((VariableScope)task);

        ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.OPERATION, impl, task, evtName, executeParam);
    }

    @Override
    protected void execute(ExtItfCallerType type, AgentExecution execution) {
        // Both casts need the execution to be an ExecutionEntity; the same execution fills the
        // last two arguments of executeExtItf.
        String impl = (String)getImplementation().getValue((DelegateExecution)execution);
        String entityNumber = ((ExecutionEntity)execution).getEntityNumber();
        String businessKey = ((ExecutionEntity)execution).getBusinessKey();

        ExternalInterfaceUtil.executeExtItf(type, impl, entityNumber, businessKey, execution, execution);
    }
}
