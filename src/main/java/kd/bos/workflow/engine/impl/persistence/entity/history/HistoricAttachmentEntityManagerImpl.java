/*
 * Reads and removes historic attachment rows of entity wf_hiattachment and groups attachment
 * details by the comment content they belong to. deleteAttachmentsByTaskId queries a task's
 * attachments and deletes each one; when the event dispatcher is enabled, it also fires an
 * ENTITY_DELETED event carrying ids taken from the task. getAttachmentInfo parses a list of
 * content ids into bind parameters and runs one SQL query on the workflow route. It then buckets
 * attachment ids per content id and fills each bucket with ApprovalAttachmentInfo objects fetched
 * in a single call to CoordinateRecordUtil.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.RecordItemAttachmentInfo;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.Task;

public class HistoricAttachmentEntityManagerImpl
        extends AbstractEntityManager<HistoricAttachmentEntity>
        implements HistoricAttachmentEntityManager {
    public HistoricAttachmentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public Class<? extends HistoricAttachmentEntity> getManagedEntityClass() {
        return HistoricAttachmentEntityImpl.class;
    }

    public String getEntityName() {
        return "wf_hiattachment";
    }

    public String getSelectFields() {
        return "id,userId,name,description,type,taskId,urlId,processInstanceId,contentId,createDate,modifyDate";
    }

    public List<HistoricAttachmentEntity> findAttachmentsByTaskId(Long taskId) {
        QFilter q = new QFilter("taskId", "=", taskId);
        QFilter[] qFilters = {q};
        // Newest attachments come first, and deleteAttachmentsByTaskId deletes them in that order.
        String orderby = " createDate desc";
        return findByQueryFilters(qFilters, getSelectFields(), orderby);
    }

    public void deleteAttachmentsByTaskId(Long taskId) {
        List<HistoricAttachmentEntity> attachments = findAttachmentsByTaskId(taskId);
        // The task is looked up only when events are enabled; if it is not found, events still
        // fire with null execution, instance and definition ids.
        boolean dispatchEvents = (getEventDispatcher().isEnabled());
        Long processInstanceId = null;
        Long processDefinitionId = null;
        Long executionId = null;
        if (dispatchEvents) {
            Task task = (Task) getTaskEntityManager().findById(taskId);
            if (task != null) {
                processDefinitionId = task.getProcessDefinitionId();
                processInstanceId = task.getProcessInstanceId();
                executionId = task.getExecutionId();
            }
        }
        if (attachments != null && !attachments.isEmpty()) {
            // The list element type is a subtype of Attachment, so the cast back to
            // HistoricAttachmentEntity always holds; each row is deleted before its event is
            // dispatched.
            for (Attachment attachment : attachments) {
                delete((HistoricAttachmentEntity) attachment);
                if (dispatchEvents)
                    getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, attachment, executionId, processInstanceId, processDefinitionId));
            }
        }
    }

    /**
     * Returns a map from content id string to its attachment bucket; content ids with no matching
     * rows get no entry.
     */
    public Map<String, RecordItemAttachmentInfo> getAttachmentInfo(String contentIds, Long processInstId) {
        Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select a.furlid attachmentId, a.fcontentid commentId from t_wf_hiattachment a ");
        // The first placeholder is the locale, bound to the request language; the select list
        // reads only columns of a.
        sql.append("left join t_wf_hiattachment_l b on b.fid = a.fid and b.flocaleid = ? ");
        List<Object> contentIdValues = parseInValues(contentIds);
        // If contentIds parses to no values, nothing can match, so an empty map is returned.
        if (contentIdValues.isEmpty())
            return recordAttachmentMap;
        sql.append("where a.fuserid != 1 and a.fcontentid in (");
        // One placeholder is added per parsed value, e.g. three values give (?,?,?).
        for (int i = 0; i < contentIdValues.size(); i++)
            sql.append(i == 0 ? "?" : ",?");
        sql.append(") ");
        if (WfUtils.isNotEmpty(processInstId))
            sql.append("and  a.fprocinstid = ? ");
        sql.append("order by a.fcreatedate desc");
        String lang = RequestContext.get().getLang().toString();
        // Parameters must follow placeholder order: locale, then content ids, then the optional
        // process instance id, which is added under the same condition that added its placeholder.
        List<Object> paramList = new ArrayList<>();
        paramList.add(lang);
        paramList.addAll(contentIdValues);
        if (WfUtils.isNotEmpty(processInstId))
            paramList.add(processInstId);
        Object[] params = paramList.toArray();
        Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<>();
        List<Long> allAttachmentIds = new ArrayList<>();
        RecordItemAttachmentInfo recordAttachmentInfo = null;
        DataSet ds = DB.queryDataSet("getProcessAttachments", DBRoute.workflow, sql.toString(), params);
        Throwable throwable = null;
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // The content id column is turned into the key with String.valueOf, so a null
                // column becomes the key "null".
                String commentId = String.valueOf(r.get("commentId"));
                Long attachmentId = r.getLong("attachmentId");
                recordAttachmentInfo = recordAttachmentMap.get(commentId);
                if (recordAttachmentInfo == null) {
                    recordAttachmentInfo = new RecordItemAttachmentInfo();
                    recordAttachmentMap.put(commentId, recordAttachmentInfo);
                }
                // Rows arrive newest first, so each bucket's attachmentIds list is in descending
                // creation order. attIdRefCommentId maps an attachment id string to its bucket,
                // and a repeated attachment id keeps only the bucket seen last.
                allAttachmentIds.add(attachmentId);
                attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
                List<Long> attachmentIds = recordAttachmentInfo.getAttachmentIds();
                attachmentIds.add(attachmentId);
            }
        } catch (Throwable throwable1) {
            throwable = throwable1;
            throw throwable1;
        } finally {
            if (ds != null) {
                if (throwable != null) {
                    try {
                        ds.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                } else {
                    ds.close();
                }
            }
        }
        // The detail lookup runs once for all ids; each returned item is matched back by its id
        // string and is skipped if no bucket maps to it.
        if (CollectionUtil.isNotEmpty(allAttachmentIds)) {
            List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil.getApprovalAttachments(allAttachmentIds);
            String attachmentId;
            for (ApprovalAttachmentInfo attachment : approvalAttachments) {
                attachmentId = attachment.getId();
                recordAttachmentInfo = attIdRefCommentId.get(attachmentId);
                if (recordAttachmentInfo != null)
                    recordAttachmentInfo.getAttachments().add(attachment);
            }
        }
        return recordAttachmentMap;
    }

    /**
     * Turns an IN-list text into bind values, e.g. "('a', 'b''c', 12)" gives ["a", "b'c", 12L];
     * null, "()" or only commas give an empty list.
     */
    private static List<Object> parseInValues(String values) {
        List<Object> result = new ArrayList<>();
        if (values == null)
            return result;
        String text = values.trim();
        if (text.startsWith("(") && text.endsWith(")"))
            text = text.substring(1, text.length() - 1);
        for (String item : text.split(",")) {
            String value = item.trim();
            if (value.isEmpty())
                continue;
            // Quoted items lose their quotes and doubled quotes collapse to one; a lone "'" is too
            // short and falls through to the branch below, where it is kept as text.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                result.add(value.substring(1, value.length() - 1).replace("''", "'"));
            } else {
                try {
                    result.add(Long.valueOf(value));
                } catch (NumberFormatException e) {
                    // Unquoted text that is not a long, such as abc, is bound as the trimmed
                    // string.
                    result.add(value);
                }
            }
        }
        return result;
    }
}
