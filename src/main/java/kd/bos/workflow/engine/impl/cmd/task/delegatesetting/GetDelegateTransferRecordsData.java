/*
 * Lists the transfer log entries on a task that belong to one user's delegations. It finds the
 * task's process instance, then reads the historic participant links for that task and owner to
 * collect delegate ids. Finally it keeps only the task's transfer-type handle logs whose delegate
 * id is among them.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * @Description 代办转办记录查询
 */
public class GetDelegateTransferRecordsData implements Command<List<TaskHandleLogEntity>>, Serializable {

    private Long taskId;
    private Long userId;
    private boolean coordinate;

    public GetDelegateTransferRecordsData(Long taskId, Long userId, boolean coordinate) {
        this.taskId = taskId;
        this.userId = userId;
        this.coordinate = coordinate;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {

        List<TaskHandleLogEntity> taskHandleLogs = new ArrayList<>();
        //查询当前任务对应的流程实例id
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId, "processInstanceId");
        if (task == null) {
            return taskHandleLogs;
        }
        Long procInstId = task.getProcessInstanceId();
        //查询历史参与者信息：用于获取代办id
        List<HistoricIdentityLinkEntity> participants = commandContext.getHistoricIdentityLinkEntityManager().findParticipantsByTaskIdAndOwnerId(procInstId, taskId, userId, "", "");
        List<Long> delegateIds = new ArrayList<>(10);
        for (HistoricIdentityLinkEntity participant : participants) {
            delegateIds.add(participant.getDelegateId());
        }
        List<TaskHandleLogEntity> allTaskHandleLogs = commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, "transfer");
        //过滤出代办关联的转办信息
        for (TaskHandleLogEntity allTaskHandleLog : allTaskHandleLogs) {
            // With no participants the list is empty, so no log passes and an empty list is
            // returned. Matching compares delegate ids with equals.
            if (delegateIds != null && !delegateIds.isEmpty() && delegateIds.contains(allTaskHandleLog.getDelegateId())) {
                taskHandleLogs.add(allTaskHandleLog);
            }
        }
        return taskHandleLogs;
    }
}
