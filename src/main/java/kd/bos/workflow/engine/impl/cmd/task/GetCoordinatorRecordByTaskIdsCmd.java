/*
 * Collects coordination records for several tasks by running GetCoordinatorRecordCmd once per id
 * with the same command context and concatenating the results in input order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据任务id组  返回协调记录
 */
public class GetCoordinatorRecordByTaskIdsCmd implements Command<List<IApprovalRecordItem>> {
    private List<Long> taskIds;

    public GetCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<IApprovalRecordItem> execute(CommandContext cct) {
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        // Null or empty input returns an empty list without any lookup.
        if (taskIds == null || taskIds.isEmpty()) {
            return coordinatorRecords;
        }
        for (Long taskId : taskIds) {
            // A task id repeated in the list adds its records again; for example, [7, 7] yields
            // task 7's records twice.
            List<IApprovalRecordItem> coordinatorRecord = new GetCoordinatorRecordCmd(taskId).execute(cct);
            coordinatorRecords.addAll(coordinatorRecord);
        }
        return coordinatorRecords;
    }
}
