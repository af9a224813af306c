/*
 * Read-only view of one recorded process instance: business key, definition identity and version,
 * create and end times with durations, start and end activities, starting user, delete reason,
 * parent instance, localized name and description, and process variables by name.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface HistoricProcessInstance {

    Long getId();

    String getBusinessKey();

    Long getProcessDefinitionId();

    String getProcessDefinitionName();

    String getProcessDefinitionKey();

    Integer getProcessDefinitionVersion();

    Long getDeploymentId();

    Date getCreateDate();

    Date getEndTime();

    Long getDurationInMillis();

    Long getRealDurationInMillis();

    String getEndActivityId();

    Long getStartUserId();

    String getStartActivityId();

    String getDeleteReason();

    Long getSuperProcessInstanceId();

    ILocaleString getName();

    ILocaleString getDescription();

    Map<String, Object> getProcessVariables();
}
