package kd.bos.workflow.relservice;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Runs the business logic of the host the processes call: bill operations, and the record of a
 * business step (an external interface) that ran for a process.
 */
public class BusinessLogicServiceHelper {

    private BusinessLogicServiceHelper() {
    }

    /**
     * Runs the operation on the bills for a task; the parameters become variables of the
     * operation.
     */
    public static OperationResult invokeOperationService(String operation, String entityNumber, Object[] pks,
            Map<String, String> params, Object task, Object execution) {
        // Each call gets a new option. With null params, the operation runs with no variables.
        OperateOption option = OperateOption.create();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                option.setVariableValue(param.getKey(), param.getValue());
            }
        }
        return OperationServiceHelper.executeOperate(operation, entityNumber, pks, option);
    }

    /**
     * Runs the operation on the bills for an execution; the context is the operation's option, or
     * a map of its variables.
     */
    @SuppressWarnings("unchecked")
    public static OperationResult invokeOperationService(String operation, String entityNumber, Object[] pks,
            Object context, kd.bos.workflow.engine.delegate.DelegateExecution execution) {
        OperateOption option;
        // An option passed in is used as it is, so any variables the caller already set on it
        // reach the operation.
        if (context instanceof OperateOption) {
            option = (OperateOption) context;
        } else {
            option = OperateOption.create();
            if (context instanceof Map) {
                for (Map.Entry<String, Object> param : ((Map<String, Object>) context).entrySet()) {
                    // Variables are strings: each value becomes its String.valueOf text, e.g. 5
                    // becomes "5", and a null value stays null. A context that is neither an
                    // option nor a map runs with an empty option.
                    option.setVariableValue(param.getKey(), param.getValue() == null ? null : String.valueOf(param.getValue()));
                }
            }
        }
        return OperationServiceHelper.executeOperate(operation, entityNumber, pks, option);
    }

    /** Raises the "business step succeeded / failed" event of the process for the event log. */
    public static void dispatchExecuteBusinessExtItfEvent(AgentExecution execution, String operation,
            Map<String, Object> params, boolean success, String result) {
        ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
        // Outside an engine configuration, or with the dispatcher off, nothing is raised and the
        // call returns.
        if (configuration == null || !configuration.getEventDispatcher().isEnabled()) {
            return;
        }
        // The event type comes from success. The execution's current task id goes with the event.
        BusinessExecuteEvent event = new BusinessExecuteEvent(
                success ? ActivitiEventType.BUSINESS_EXECUTE_SUCCESS : ActivitiEventType.BUSINESS_EXECUTE_FAIL, operation, result,
                params, execution.getCurrentTaskId());
        event.setExecutionId(execution.getId());
        event.setProcessInstanceId(execution.getProcessInstanceId());
        event.setProcessDefinitionId(execution.getProcessDefinitionId());
        event.setBusinessKey(execution.getBusinessKey());
        configuration.getEventDispatcher().dispatchEvent(event);
    }
}
