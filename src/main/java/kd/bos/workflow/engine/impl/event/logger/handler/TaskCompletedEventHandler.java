/*
 * Builds the event-log entry for a completed task and, as a side effect, prunes rule-task
 * relations. It first finds the task's identity links and deletes the relations of linked users
 * other than the assignee; then it starts from the common task fields, adds the time since
 * creation and any event variables, and creates the entry with the task's ids and its definition
 * key as element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityWithVariablesEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskCompletedEventHandler extends AbstractTaskEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        ActivitiEntityEvent activitiEntityEvent = (ActivitiEntityEvent) event;
        TaskEntity task = (TaskEntity) activitiEntityEvent.getEntity();

        // Pruning runs only when the task has links and an assignee; otherwise nothing is deleted.
        // For links to users 1, 2 and 3 with assignee 2, the list becomes [1, 3] and both are
        // removed for this task.
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
            .findIdentityLinksByTaskId(task.getId());
        if (participants != null && !participants.isEmpty()) {
            Long assigneeId = task.getAssigneeId();
            if (WfUtils.isNotEmpty(assigneeId)) {
                List<Long> others = new ArrayList<>();
                for (IdentityLinkEntity i : participants) {
                    Long uid = i.getUserId();
                    if (WfUtils.isNotEmpty(uid) && !uid.equals(assigneeId)) {
                        others.add(uid);
                    }
                }
                // An empty list skips the delete call, as when the assignee is the only linked
                // user.
                if (!others.isEmpty()) {
                    commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndUid(task.getId(), others);
                }
            }
        }

        Map<String, Object> data = handleCommonTaskFields(task);
        // duration
        long duration = timeStamp.getTime() - task.getCreateDate().getTime();
        // Duration is the inherited timestamp minus the task's creation time, both read with
        // getTime; created at 1000 and completed at 4000 gives 3000.
        putInMapIfNotNull(data, "duration", duration);

        if (event instanceof ActivitiEntityWithVariablesEvent) {
            ActivitiEntityWithVariablesEvent activitiEntityWithVariablesEvent = (ActivitiEntityWithVariablesEvent) event;
            // variables
            if (activitiEntityWithVariablesEvent.getVariables() != null && !activitiEntityWithVariablesEvent.getVariables().isEmpty()) {
                Map<String, Object> variableMap = new HashMap<>();
                for (Object variableName : activitiEntityWithVariablesEvent.getVariables().keySet()) {
                    putInMapIfNotNull(variableMap, (String) variableName, activitiEntityWithVariablesEvent.getVariables().get(variableName));
                }
                // Local-scope variables go under "localVariables" and others under "variables",
                // keeping their scope visible in the log.
                if (activitiEntityWithVariablesEvent.isLocalScope()) {
                    putInMapIfNotNull(data, "localVariables", variableMap);
                } else {
                    putInMapIfNotNull(data, "variables", variableMap);
                }

            }
        }

        EventLogEntryEntity ret = createEventLogEntry(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getExecutionId(), task.getId(), task.getBusinessKey(), data);
        String type = String.format(((ActivitiEntityEvent)event).getType().getName(), ((ActivitiEntityEvent)event).getType().getCode(), task.getId());
        ret.setType(type);
        ret.setElementId(task.getTaskDefinitionKey());
        return ret;
    }

}
