/*
 * Read-only record tying a user, by link type, to a task, instance and definition.
 */
package kd.bos.workflow.engine.history;

public interface HistoricIdentityLink {

    String getType();

    Long getUserId();

    Long getTaskId();

    Long getProcessInstanceId();

    Long getProcessDefId();

}
