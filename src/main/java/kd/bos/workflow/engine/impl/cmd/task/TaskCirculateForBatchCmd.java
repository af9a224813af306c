/*
 * Prepares a batch circulation of several tasks to a set of users by filling the inherited
 * CirculateTaskCmd fields, and leaves the actual work to the parent's execute.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.CirculateTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BatchOperateResult;

public class TaskCirculateForBatchCmd extends CirculateTaskCmd {

    public TaskCirculateForBatchCmd(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,
        ILocaleString circulationMsg) {
        this.circulateUserIds = circulationUserIds;
        this.circulateMsg = circulationMsg;
        this.operaterId = senderUserId;
        this.taskIds = taskIds;
        // 去重
        if (this.circulateUserIds != null) {
            this.circulateUserIds =
                this.circulateUserIds.stream().distinct().collect(Collectors.toList());
        }
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        return super.execute(commandContext);
    }
}
