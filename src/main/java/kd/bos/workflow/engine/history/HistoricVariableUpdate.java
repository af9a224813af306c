/*
 * Detail record of one variable change: name, type name, value and revision.
 */
package kd.bos.workflow.engine.history;

public interface HistoricVariableUpdate extends HistoricDetail {

    String getVariableName();

    String getVariableTypeName();

    Object getValue();

    int getRevision();

}
