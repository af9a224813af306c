/*
 * Read-only view of one recorded activity run. It holds links to definition, instance, execution,
 * task and called instance; the handler; end time and durations; delete and skip reasons; and
 * step, cycle, level, join flag and fork path.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public interface HistoricActivityInstance extends HistoricData {

    Long getId();

    String getActivityId();

    ILocaleString getActivityName();

    String getActivityType();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getExecutionId();

    Long getTaskId();

    Long getCalledProcessInstanceId();

    Long getAssigneeId();

    Date getEndTime();

    Long getDurationInMillis();

    Long getRealDurationInMillis();

    String getDeleteReason();

    Long getSourceElementId();

    Long getTargetElementId();

    Long getParentTaskId();

    ILocaleString getAssignee();

    String getExecutionType();

    ILocaleString getSkipReason();

    int getStep();

    String getCycle();

    int getLevel();

    String getJoinFlag();

    String getForkPath();
}
