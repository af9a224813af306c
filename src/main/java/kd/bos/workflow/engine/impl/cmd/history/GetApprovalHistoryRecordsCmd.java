/*
 * Builds the approval history records for one activity of a process instance. It loads that
 * activity's historic instances, decides whether the activity is still in progress, and picks one
 * of four ApprovalRecordsStatus values from that flag and the historic argument;
 * ApprovalRecordsProcessHelper then produces the records from the same instances.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.flowchart.ApprovalRecordsProcessHelper;
import kd.bos.workflow.engine.impl.flowchart.ApprovalRecordsStatus;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class GetApprovalHistoryRecordsCmd implements Command<List<ApprovalHistoryRecord>>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long procInstId;
    protected String activityId;
    protected boolean historic;

    public GetApprovalHistoryRecordsCmd(Long procInstId, String activityId, boolean historic) {
        super();
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.historic = historic;
    }

    @Override
    public List<ApprovalHistoryRecord> execute(CommandContext commandContext) {
        List<HistoricActivityInstanceEntity> actInstEntities =
            commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(procInstId, activityId);
        // No instances means an empty list, and no helper is built.
        if (actInstEntities.isEmpty()) {
            return new ArrayList<ApprovalHistoryRecord>();
        }

        // 获取当前节点的信息
        boolean isCurrent = false;
        for (HistoricActivityInstanceEntity entity : actInstEntities) {
            // One unfinished instance with an empty assignee id is enough to treat the activity as
            // current; instances with an assignee or an end time don't count.
            if (entity.getEndTime() == null && WfUtils.isEmpty(entity.getAssigneeId())) {
                // 尚未结束且没有分配人，说明节点进行中
                isCurrent = true;
                break;
            }
        }

        ApprovalRecordsProcessHelper helper = null;
        // historic false gives CURRENT or LATEST, historic true gives CURRENTHISTORY or HISTORY,
        // the first of each pair when isCurrent holds; for example a finished activity asked for
        // with historic true maps to HISTORY.
        if (!historic) { // 只读取最新的一次
            if (isCurrent) {
                helper = new ApprovalRecordsProcessHelper(ApprovalRecordsStatus.CURRENT, procInstId, activityId,
                    actInstEntities);
            } else {
                helper = new ApprovalRecordsProcessHelper(ApprovalRecordsStatus.LATEST, procInstId, activityId,
                    actInstEntities);
            }
        } else {
            if (isCurrent) {
                helper = new ApprovalRecordsProcessHelper(ApprovalRecordsStatus.CURRENTHISTORY, procInstId, activityId,
                    actInstEntities);
            } else {
                helper = new ApprovalRecordsProcessHelper(ApprovalRecordsStatus.HISTORY, procInstId, activityId,
                    actInstEntities);
            }
        }
        return helper.getApprovalRecords();
    }
}
