/*
 * Declares the operations a node processor in this package offers for turning raw approval items
 * into display records. Callers ask for latest or history lists, scoped to the current task or the
 * whole node. A boolean filter check over the items and a record is also declared.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

public interface IApprovalRecordsProcessor {
    /* 获取最新所有参与人的一起记录处理*/
    List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items);

    /* 获取当前任务最新所有参与人的一起记录处理*/
    List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items);

    /* 获取当前任务所有历史记录*/
    List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items);

    /* 获取所有历史记录,包括其他任务历史记录*/
    List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items);

    boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord record);


}
