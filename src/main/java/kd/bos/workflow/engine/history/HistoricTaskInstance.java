/*
 * Recorded task: task fields plus history and attribute-change data, with delete reason, end and
 * claim times, duration and work time.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.TaskInfo;

public interface HistoricTaskInstance extends TaskInfo, HistoricData, AttributeModifyRecordWare {

    String getDeleteReason();

    Date getEndTime();

    Long getDurationInMillis();

    Long getWorkTimeInMillis();

    Date getClaimTime();

}
