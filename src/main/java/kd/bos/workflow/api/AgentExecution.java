package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.constants.WFTaskResultEnum;

/**
 * The running process (or bill) as plug-ins and listeners see it: bill, process, current node and
 * task, and the process variables.
 */
public interface AgentExecution {

    /**
     * The bill's id as text; getEntityNumber names its entity.
     */
    String getBusinessKey();

    String getEntityNumber();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getCurrentTaskId();

    AgentTask getCurrentTask();

    @SuppressWarnings("rawtypes")
    WorkflowElement getCurrentFlowElement();

    Object getVariable(String variableName);

    void setVariable(String variableName, Object value);

    Long getStartUserId();

    /** The event being handled, such as "start" or "end". */
    String getEventName();

    /**
     * The enum picks which part of the current task's result comes back.
     */
    Object getCurrentTaskResult(WFTaskResultEnum result);

    List<Long> getCurrentApprover();

    String getCurrentWFPlugin();

    /**
     * Parameters configured for the plug-in that getCurrentWFPlugin names.
     */
    Map<String, Object> getCurrentWFPluginParams();

    /** The execution id; a bill outside a process has none. */
    default Long getId() {
        // Implementations standing for a bill outside a process keep this default.
        return null;
    }

    /** The instance of the node being run; a bill outside a process has none. */
    default Long getCurrentActInstId() {
        return null;
    }

    /** The bill as handed in by the running operation, not yet saved; null when there is none. */
    default DynamicObject getTransientBill() {
        return null;
    }
}
