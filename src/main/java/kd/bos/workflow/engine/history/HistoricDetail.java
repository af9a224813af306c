/*
 * Base for detail history records; unlike the activity view, its ids are strings.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

public interface HistoricDetail extends HistoricData {

    String getId();

    String getProcessInstanceId();

    String getActivityInstanceId();

    String getExecutionId();

    String getTaskId();

    Date getTime();
}
