/*
 * Adds transfer details to one approval record item. It sets the flag that shows the transfer
 * record and appends the transferring person, and any opinion, to the item's message. The latest
 * transfer log comes through the shared parameters. For delegated items, transfer handle logs made
 * by the participant's delegates outside the coordinate-task scene also set the flag.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;

/**
 * 转办记录处理
 */
public class TransferRecordProcessor {

    private SharedParameters parameters;

    public TransferRecordProcessor(SharedParameters parameters) {
        this.parameters = parameters;
    }

    public void processApprovalRecords(IApprovalRecordItem item) {
        // Items without a task id are left untouched.
        if (WfUtils.isEmpty(item.getTaskId())) {
            return;
        }

        Long taskId = Long.valueOf(item.getTaskId());
        TaskHandleLogEntity transferLog = parameters.getTaskTranserLog(taskId, item.getUserId());

        // The participant rows of this task and user give the delegate ids checked below.
        if(item.isDelegate()){
        	
        	QFilter participantFilter1 = new QFilter("taskid", "=", taskId);
        	QFilter participantFilter2 = new QFilter("ownerid", "=", item.getUserId());
        	QFilter[] participantFilters = {participantFilter1, participantFilter2};
        	DynamicObjectCollection participants = QueryServiceHelper.query("wf_hiparticipant", "delegateid", participantFilters);
        	List<Long> delegateIds = new ArrayList<>();
            for(DynamicObject participant : participants) {
            	delegateIds.add(participant.getLong("delegateid"));
            }
        	
            QFilter filter1 = new QFilter("taskid", "=", taskId);
            // Combined with the in filter, only non-negative delegate ids match.
            QFilter filter2 = new QFilter("delegateid", "in", delegateIds).and(new QFilter("delegateid", ">=", 0L));
            QFilter filter3 = new QFilter("type", "=", "transfer");
            QFilter filter4 = new QFilter(TaskHandleLogEntityImpl.SCENES, "!=", TaskHandleLogEntityImpl.SCENES_COORDINATE_TASK);
            QFilter[] filters = {filter1, filter2, filter3, filter4};
            DynamicObjectCollection taskHandleLogs = QueryServiceHelper.query("wf_taskhandlelog", "ownerformat,assigneeformat", filters);
        	
        	// Only whether rows exist matters; the selected fields are not read.
        	if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
        		item.setShowTransferRecord(true);
            }
        }
        
        // The flag is only ever turned on here, so a value already set on the item stays.
        if (transferLog != null) {
            item.setShowTransferRecord(true);
        }
        String message = item.getMessage();
        item.setMessage(getMessage(message, transferLog));
    }

    /**
     * (XX人：XX，意见：XX)
     */
    protected String getMessage(String message, TaskHandleLogEntity transferLog) {
        // Without a transfer log the message is returned unchanged, even null. With one, a null or
        // empty message becomes "", and message "OK", owner "X" and opinion "Y" give "OK
        // (<transfer name>人：X，意见：Y )".
        if (transferLog != null) {
            message = WfUtils.isEmpty(message) ? "" : message;
            ILocaleString ownerNameILS = transferLog.getOwnerFormat();
            String ownerName = ownerNameILS.getLocaleValue();

            // 获取转办记录的 opinion
            String opinion = transferLog.getOpinion().getLocaleValue();
            // The opinion part is dropped when the opinion is empty.
            if (WfUtils.isNotEmpty(opinion)) {
                return String.format(ResManager.loadKDString("%1$s (%2$s人：%3$s，意见：%4$s )", "TransferRecordProcessor_1", "bos-wf-engine", new Object[0]), message, WfConfigurationUtil.getTransferName(), ownerName, opinion);
            } else {
                return String.format(ResManager.loadKDString("%1$s (%2$s人：%3$s)", "TransferRecordProcessor_2", "bos-wf-engine", new Object[0]), message, WfConfigurationUtil.getTransferName(), ownerName);
            }
        }
        return message;
    }

}
