/*
 * Read-only view of a task handed to plug-ins: its identity and localized names, the process and
 * execution it belongs to, the bill, and the people on it; getExecution links to the
 * AgentExecution whose getCurrentTask leads back.
 */
package kd.bos.workflow.api;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A task as plug-ins see it: names, process, execution, bill and participants.
 */
public interface AgentTask {

    Long getId();

    ILocaleString getName();

    ILocaleString getDescription();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getTaskDefinitionKey();

    AgentExecution getExecution();

    Long getOwnerId();

    Long getAssigneeId();

    /**
     * Participants come as a set of user ids, so each user appears at most once.
     */
    Set<Long> getParticipants();

    String getEventName();

    String getCurrentWFPlugin();

    Map<String, Object> getCurrentWFPluginParams();

    ILocaleString getEntityName();

    ILocaleString getSubject();

    ILocaleString getStartName();

    String getEntityNumber();

    String getBusinessKey();

    ILocaleString getSenderName();

    /**
     * The state as a plain string, with no enum to limit its values.
     */
    String getHandleState();

    String getBillNo();

    Long getStarterId();

    Object getVariable(String variableName);
}
