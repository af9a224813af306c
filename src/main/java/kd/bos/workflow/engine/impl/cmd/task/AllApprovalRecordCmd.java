/*
 * Builds a flat list of approval-record items for one business key from the operation log. When
 * only a business key is given, execute first finds the newest historic process instance for that
 * key and stores its id in processInstanceId. If no instance exists, it returns an empty list.
 * getOperateLogItems then loads the operation log rows for the business key, ordered by createdate
 * then step, and copies each row into an ApprovalRecordItem, using processInstanceId only to fetch
 * attachments. A KDException anywhere is logged as a warning and yields an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;

/**
 * 所有的审批记录
 */
public class AllApprovalRecordCmd implements Command<List<ApprovalRecordItem>> {

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Mutable: execute overwrites it with the looked-up instance id when the caller passed an
     * empty id and a non-empty business key.
     */
    protected Long processInstanceId;

    protected String businesskey;

    public AllApprovalRecordCmd(Long processInstanceId, String businesskey) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
    }

    @Override
    public List<ApprovalRecordItem> execute(CommandContext commandContext) {

        logger.debug("审批记录，businessKey：" + businesskey);

        try {
            // The lookup runs only when the key is set and the id is empty. If both are given, the
            // id is used as passed; if the key is empty, no lookup happens.
            if (WfUtils.isNotEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
                String sql = "select a.FPROCINSTID proinstid from t_wf_hiprocinst a where a.FBUSINESSKEY = ? order by a.fcreatedate desc";
                Object[] params = new Object[] {this.businesskey};
                try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql, params)) {
                    Iterator<Row> iter = ds.iterator();
                    // The query is ordered by fcreatedate descending, so only the first row, the
                    // most recently created instance, is taken.
                    if (iter.hasNext()) {
                        Row row = iter.next();
                        this.processInstanceId = row.getLong("proinstid");
                    } else {
                        return Collections.<ApprovalRecordItem>emptyList();
                    }
                }
            }

            return getOperateLogItems(commandContext);

        } catch (KDException e) {
            logger.warn(e.getStackTraceMessage());
            return Collections.<ApprovalRecordItem>emptyList();
        }
    }

    private List<ApprovalRecordItem> getOperateLogItems(CommandContext commandContext) {
        // Log rows are fetched by business key, not by processInstanceId; the instance id matters
        // below only for the attachment lookup.
        String fields = commandContext.getOperationLogEntityManager().getSelectFields();
        List<OperationLogEntity> entities =
                commandContext.getOperationLogEntityManager().findOperationLogByBusinessKey(businesskey, fields, "createdate,step");

        ILocaleString opinion = null;

        List<ApprovalRecordItem> approvalRecordItems = new ArrayList<ApprovalRecordItem>(0);
        for (OperationLogEntity entity : entities) {
            ApprovalRecordItem item = new ApprovalRecordItem();
            item.setCommentId(String.valueOf(entity.getId()));

            item.setBizIdentifyKey(entity.getBizIdentifyKey());
            Long taskId = entity.getTaskId();
            // String.valueOf on a null Long yields the text null, so the item's task id string is
            // never null; the same holds for the comment id below.
            item.setTaskId(String.valueOf(taskId));
            //设置评论内容
            opinion = WfUtils.isEmpty(entity.getNOpinion()) ? entity.getOpinion() : entity.getNOpinion();
            if (null != opinion) {
                item.setMessage(opinion.toString());
            }

            //处理附件
            String commentId = String.valueOf(entity.getCommentId());
            // Attachments are looked up by process instance, task and comment id. A null or empty
            // map leaves state and attachments unset.
            Map<String,Object> attachmentInfo = FlowRecordUtil.getProcessAttachmentInfo(this.processInstanceId, taskId, commentId);
            if (attachmentInfo != null && !attachmentInfo.isEmpty()) {
                item.setState((String)attachmentInfo.get("attachmentIds"));
                item.setAttachments((List)attachmentInfo.get("attachments"));
            }
            
            item.setGroupDecisionType(entity.getResultNumber());

            item.setResult(entity.getResultName().getLocaleValue());
            item.setDecisionType(entity.getDecisionType());

            Date time = entity.getCreateDate();
            // A null create date leaves all three time fields unset. Otherwise the date is shifted
            // into the user's zone: formatTime holds its epoch milliseconds, and formatStrTime
            // uses the MM/dd HH:mm pattern, so a shifted time of 9:05 pm shows 21:05 in the hour
            // part.
            if (time != null) {
                item.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                item.setFormatTime(userZoneDate.getTime());
                item.setFormatStrTime(new SimpleDateFormat("MM/dd HH:mm").format(userZoneDate));

            }

            item.setActivityId(entity.getActivityId());
            item.setActivityName(entity.getActivityName().getLocaleValue());

            String userid = entity.getAssigneeId();
            item.setUserStr(userid);
            item.setAssignee(entity.getAssignee().getLocaleValue());
            item.setOwnerId(entity.getOwnerId());
            item.setOwnerIdStr(String.valueOf(entity.getOwnerId()));
            item.setOwnerName(entity.getOwner().getLocaleValue());

            item.setType(entity.getType());
            // nodeType is filled from the activity id, the same value already set as activityId.
            item.setNodeType(entity.getActivityId());
            
            item.setTerminalWay(entity.getTerminalWay());
            item.setIsPublic(entity.getIsPublic());

            approvalRecordItems.add(item);
        }

        return approvalRecordItems;
    }
}
