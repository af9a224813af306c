/*
 * Declares the writable side of a historic process variable. It covers type metadata, name, owning
 * process, task, execution and activity-instance ids, and timestamps. These sit on top of the
 * value storage from ValueFields and the read view from HistoricVariableInstance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.history.HistoricVariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.variable.VariableType;

/**
 * @see {@link HistoricVariableInstance}
 */
public interface HistoricVariableInstanceEntity extends ValueFields, HistoricVariableInstance, Entity {

    VariableType getVariableType();

    /**
     * The VariableType object and its type name each have their own setter; nothing here keeps the
     * two in step.
     */
    void setVariableType(VariableType variableType);

    String getTypeName();

    void setName(String name);

    void setTypeName(String typeName);

    void setProcessInstanceId(Long processInstanceId);

    void setTaskId(Long taskId);

    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);

    Long getExecutionId();

    void setExecutionId(Long executionId);

	void setActInstId(Long actInstId);

	Long getActInstId();
	
	void setTime(Date date);
}
