/*
 * Builds the approval-record lists shown for an RPA task node. The constructor finds the newest
 * activity instance of the node once and keeps its creation time and linked relation value, which
 * serves as the group id of the current RPA run. Each public method filters items by group id and
 * decorates each kept item with the robot name, a view-log link and the RPA avatar before
 * getFormattedRecords. When a latest view finds nothing, it returns one synthetic "start message
 * sent" record.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.util.RPAUtil;

public class RPANodeProcessor extends AbstractNodeApprovalRecordsProcessor {
    
    /**
     * Group id of the current RPA run; stays null when the node has no activity instance or no
     * relation row.
     */
    private String latestRPATaskId;
    /**
     * Creation time of the newest activity instance, used as the time of the synthetic start
     * record.
     */
    private Date latestActInstTime;

    public RPANodeProcessor(SharedParameters parameters) {
        super(parameters);
        init(parameters.getProcInstId(), parameters.getActivityId());
    }

    /**
     * Only the first row is used, so the query sorts by creation date descending to make it the
     * newest instance; an empty result leaves both fields null.
     */
    private void init(Long procInstId, String activityId) {
        String fields = String.format("%s,%s", "id", "createDate");
        List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
                .findByActivityId(procInstId, activityId, fields, 
                        String.format("%S DESC", "createDate"));
        if (!actInsts.isEmpty()) {
            HistoricActivityInstanceEntity actInst = actInsts.get(0);
            Long actInstId = actInst.getId();
            this.latestActInstTime = actInst.getCreateDate();
            
            List<TrdProcRelationEntity> relations = commandContext.getTrdProcRelationEntityManager()
                    .findTrdProcRelationByProcInstIdAndActInstId(procInstId, actInstId);
            if (!relations.isEmpty()) {
                this.latestRPATaskId = relations.get(0).getRelationValue();
            } else {
                log.debug(String.format("No TrdProcRelation. %s %s", procInstId, actInstId));
            }
        }
    }
    
    /**
     * Keeps the leading run of items sharing the first item's group id and stops at the first
     * other group, so groups A, A, B, A yield only the first two items.
     */
    @Override
    public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = new ArrayList<>();
        RPATask rpaTask = (RPATask)getCurrentNode();
        if (!items.isEmpty()) {
            String groupId = getGroupId(items.get(0));
            for (IApprovalRecordItem item : items) {
                if (groupId != null && groupId.equals(getGroupId(item))) {
                    addApprovalRecord(result, item);
                } else {
                    break;
                }
            }
        } else {
            // No items at all yields the synthetic start record instead of an empty list.
            result.add(createSendStartRPAProcMsgRecord(rpaTask));
        }
        return getFormattedRecords(result);
    }

    /**
     * Scans every item for the current run's group id, wherever it sits; a null latestRPATaskId
     * keeps nothing, so only the synthetic record is returned.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items) {
        RPATask rpaTask = (RPATask)getCurrentNode();
        List<IApprovalRecordItem> result = new ArrayList<>();

        for (IApprovalRecordItem item : items) {
            if (latestRPATaskId != null && latestRPATaskId.equals(getGroupId(item))) {
                addApprovalRecord(result, item);
            }
        }
        if (result.isEmpty()) {
            result.add(createSendStartRPAProcMsgRecord(rpaTask));
        }
        return getFormattedRecords(result);
    }

    /**
     * Returns every item except those of the current run; empty input gives an empty list.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = new ArrayList<>();
        RPATask rpaTask = (RPATask)getCurrentNode();
        if (!items.isEmpty()) {
            result = getGroupedItems(items, rpaTask, latestRPATaskId);
        }
        return getFormattedRecords(result);
    }

    @Override
    public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = new ArrayList<>();
        RPATask rpaTask = (RPATask)getCurrentNode();
        if (!items.isEmpty()) {
            // The first item's group, the one getLatestRecords shows, is the one excluded.
            String groupId = getGroupId(items.get(0));
            result = getGroupedItems(items, rpaTask, groupId);
        }
        return getFormattedRecords(result);
    }
    
    /**
     * A null obsoletedGroupId excludes nothing, so every item is kept.
     */
    private List<IApprovalRecordItem> getGroupedItems(List<IApprovalRecordItem> items, RPATask rpaTask,
            String obsoletedGroupId) {
        List<IApprovalRecordItem> result = new ArrayList<>(items.size());
        for (IApprovalRecordItem item : items) {
            if (obsoletedGroupId != null && obsoletedGroupId.equals(getGroupId(item))) {
                continue;
            }
            addApprovalRecord(result, item);
        }
        return result;
    }
    
    /**
     * Uses latestRPATaskId as group id, so the view-log link points at the current run.
     */
    private ApprovalHistoryRecord createSendStartRPAProcMsgRecord(RPATask rpaTask) {
        ApprovalHistoryRecord record = createApprovalRecord(rpaTask, latestRPATaskId,
                RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());
        if (latestActInstTime != null) {
            record.setTime(WfUtils.parseToUserZoneDateString(latestActInstTime));
        }
        return record;
    }
    
    private ApprovalHistoryRecord createApprovalRecord(RPATask rpaTask, String groupId, String result) {
        ApprovalHistoryRecord record = new ApprovalHistoryRecord();
        record.setGroupId(groupId);
        record.setActivityId(rpaTask.getId());
        record.setActivityName(rpaTask.getName());
        record.setMessage(result);
        setRPAApprovalRecordInfo(record);
        return record;
    }
    
    /**
     * The view-log link is built from the item's group id, so the group id must be set before this
     * call.
     */
    private void setRPAApprovalRecordInfo(IApprovalRecordItem item) {
        item.setUserStr(RPAUtil.getRobotName().getLocaleValue());
        item.setLinks(RPAUtil.createViewLogLink(item.getGroupId()));
        item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
    }
    
    private void addApprovalRecord(List<IApprovalRecordItem> result, IApprovalRecordItem item) {
        item.setAvatar("");
        setRPAApprovalRecordInfo(item);
        result.add(item);
    }
    
    /**
     * A null or "0" group id counts as unset and the comment id is used instead; group "0" with
     * comment "123" gives "123".
     */
    private String getGroupId(IApprovalRecordItem item) {
        String groupId = item.getGroupId();
        if (groupId == null || "0".equals(groupId)) {
            groupId = item.getCommentId();
        }
        return groupId;
    }
}
