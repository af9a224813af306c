/*
 * Deletes a list of tasks together with their runtime identity links, history rows and to-do
 * messages, and reports the outcome as a result map instead of throwing. deleteTasks builds a map
 * from each deleted task id to that task's participant ids, and deleteChannelTodo uses this map to
 * remove the to-do for those users. An exception in either step is logged and turned into a
 * failure result.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

public class BatchDeleteTasksCmd implements Command<Map<String, Object>> {
    private Log logger = LogFactory.getLog(this.getClass());

    private List<Long> taskIds;

    public BatchDeleteTasksCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> res = new HashMap<>();
        try {
            // Ids with no stored task are skipped, so they are absent both from taskUserIds and
            // from the success message built from it.
            Map<Long, Set<Long>> taskUserIds = deleteTasks(commandContext);
            deleteChannelTodo(commandContext, taskUserIds);
            res = CustomTaskUtils.getResult(Boolean.TRUE, "deleteTasks success", taskUserIds.toString());
        } catch (Exception e) {
            // The failure result carries the full stack trace text rather than just the message.
            String description = String.format("deleteTasks exeception is %s", WfUtils.getExceptionStacktrace(e));
            logger.info(description);
            res = CustomTaskUtils.getResult(Boolean.FALSE, description);
        }

        return res;
    }

    private Map<Long, Set<Long>> deleteTasks(CommandContext commandContext) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager = commandContext
                .getHistoricTaskInstanceEntityManager();
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext
                .getHistoricIdentityLinkEntityManager();

        // Sized to the input list, but it holds only ids whose task was found.
        Map<Long, Set<Long>> taskUserIds = new HashMap<>(taskIds.size());
        for (Long taskId : taskIds) {
            TaskEntity taskEntity = taskEntityManager.findById(taskId);
            if (taskEntity == null) {
                continue;
            }
            if (taskEntity.hasVariable("priority")) {
                taskEntity.removeVariable("priority");
            }
            taskEntityManager.delete(taskEntity);
            // Participants are read after the task delete and before the identity links are
            // deleted.
            Set<Long> participants = taskEntity.getParticipants();

            identityLinkEntityManager.deleteIdentityLinksByTask(taskEntity);

            taskUserIds.put(taskId, participants);

            // Remove the task's history along with the runtime data
            historicTaskInstanceEntityManager.delete(taskId);
            historicIdentityLinkEntityManager.deleteHistoricIdentityLinksByTaskId(taskId);
        }
        return taskUserIds;
    }

    private void deleteChannelTodo(CommandContext commandContext, Map<Long, Set<Long>> taskUserIds) {
        // An empty map, from empty input or no task found, sends no delete request.
        if (!taskUserIds.isEmpty()) {
            Set<Map.Entry<Long, Set<Long>>> entrySet = taskUserIds.entrySet();
            for (Map.Entry<Long, Set<Long>> entry : entrySet) {
                Long taskId = entry.getKey();
                List<Long> userIds = new ArrayList<>();
                // deleteToDo is given a list copy of the participant set for one task.
                userIds.addAll(entry.getValue());
                commandContext.getMessageService().deleteToDo(taskId, userIds);
            }
        }
    }

}
