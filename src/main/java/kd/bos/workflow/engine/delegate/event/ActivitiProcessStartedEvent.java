package kd.bos.workflow.engine.delegate.event;

/**
 * 扩展ActivitiEntityWithVariablesEvent实体事件，支持嵌套流程id和嵌套流程定义id
 */
public interface ActivitiProcessStartedEvent extends ActivitiEntityWithVariablesEvent {

    /**
     * @return The id of the direct nested process instance
     * associated with the event.
     */
    Long getNestedProcessInstanceId();

    /**
     * @return The id of the direct nested process definition
     * associated with the event.
     */
    Long getNestedProcessDefinitionId();

}
