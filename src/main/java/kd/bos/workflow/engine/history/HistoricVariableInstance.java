/*
 * Recorded process variable: name, type name, value, owning instance and task, creation and
 * modification dates.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

public interface HistoricVariableInstance extends HistoricData {

    Long getId();

    String getVariableName();

    String getVariableTypeName();

    Object getValue();

    Long getProcessInstanceId();

    Long getTaskId();

    Date getCreateDate();

    Date getModifyDate();

}
