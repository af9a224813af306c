/*
 * Declares storage operations for task handle log entities on top of the generic EntityManager.
 * They cover lookups by task id, with a type, a user or a field list, and latest-transfer-log
 * queries for one task or for a batch keyed by task-to-user ids. The rest are deletions by log ids
 * or by task id, and updates that apply AttributeModifyRecord maps to a task's logs, optionally
 * narrowed to one user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {
    List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type);

    List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String type, String... fields);

    List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId);

    TaskHandleLogEntity getTaskLatestTransferLog(Long taskId, Long userId);

    Map<String, TaskHandleLogEntity> getTasksLatestTransferLogs(Map<Long, Long> taskUserIds);

    void deleteEntitiesByTaskHandleLogIds(List<Long> taskHandleLogIds);

    boolean isOperationChangeHisNodeAssignee(Long processInstanceId, Long taskId);

    void updateTaskHandleByTaskId(Map<String, AttributeModifyRecord> modifyRecords, Long taskId);

    void updateTaskHandleByTaskIdAndUserId(Map<String, AttributeModifyRecord> modifyRecords, Long taskId, Long userId);

    void deleteTaskHandleLogByTaskId(Long taskId);
}
