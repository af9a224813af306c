/*
 * Applies record-formatting plugins to a process's approval record items, and builds attachment
 * info for one comment. The list entry point groups items by group id, or by task id when no group
 * id is set. It runs a type-level group formatter from the model config cache over each group,
 * then passes every resulting item through the single-item path. That path uses the node's
 * formatter or falls back to the process formatter. The list path reads the current
 * CommandContext, so it must run inside an engine command.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class FlowRecordUtil {

    private static Log log = LogFactory.getLog(FlowRecordUtil.class);

    public static List<IApprovalRecordItem> executeFormatPlugin(kd.bos.workflow.bpmn.model.Process process, List<IApprovalRecordItem> items) {
        // Items without a group or task id are appended to fmtItems at once, so in the output they
        // come before all grouped items; groups keep the order in which their first item appeared.
        Map<String, List<IApprovalRecordItem>> groups = new LinkedHashMap<>(items == null ? 16 : items.size());
        Map<String, String> typeMap = new HashMap<>();
        List<IApprovalRecordItem> fmtItems = new ArrayList<>();
        if( items != null && !items.isEmpty()){
            for( IApprovalRecordItem item : items){
                String groupId = WfUtils.isNotEmpty(item.getGroupId()) ? item.getGroupId() : item.getTaskId();
                if(WfUtils.isEmpty(groupId)){
                    fmtItems.add(item);
                }else{
                    List<IApprovalRecordItem> group = groups.get(groupId);
                    if( group == null){
                        group = new ArrayList<>();
                    }
                    group.add(item);
                    groups.put(groupId, group);
                    if(typeMap.get(groupId) == null){
                        // A group's element type is taken from its first item's activity only;
                        // later items in the same group do not change it.
                        typeMap.put(groupId, process.getFlowElement(item.getActivityId()).getType());
                    }
                }
            }
        }
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
        for(Map.Entry<String, List<IApprovalRecordItem>> entry : groups.entrySet()){
            String type = typeMap.get(entry.getKey());
            // When a group formatter is configured for the type, the FORMATFLOWRECORDS interface
            // receives the whole group and its returned list replaces the group's items; otherwise
            // the items pass through unchanged.
            String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
            if( WfUtils.isNotEmpty(formatter)){
                List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, entry.getValue());
                fmtItems.addAll(ret);
            }else{
                fmtItems.addAll(entry.getValue());
            }
        }
        // Every item, grouped or not, then goes through the single-item formatter, and the result
        // replaces it in place.
        for (int i = 0; i < fmtItems.size(); i++) {
            fmtItems.set(i, executeFormatPlugin(process, fmtItems.get(i)));
        }
        return fmtItems;
    }

    public static IApprovalRecordItem executeFormatPlugin(kd.bos.workflow.bpmn.model.Process process, IApprovalRecordItem item) {
        FlowElement element = process.getFlowElement(item.getActivityId());
        // Only user tasks and call activities have a node formatter. A user task's item also gets
        // a default comment id even when no formatter runs, and any other element returns the item
        // unchanged.
        if (element instanceof UserTask) {
            setCommentId(item);
            item = executeFormatPlugin(process.getFlowRecordFormatter(), ((UserTask) element).getFlowRecordFormatter(), item);
        }else if(element instanceof CallActivity){
            item = executeFormatPlugin(process.getFlowRecordFormatter(), element.getAttributeValue("flowRecordFormatter"), item);
        }
        return item;
    }

    public static IApprovalRecordItem executeFormatPlugin(String processFmt, String nodeFmt, IApprovalRecordItem item) {
        // A node formatter overrides the process formatter; when both are empty the item is
        // returned as is.
        String extItf = WfUtils.isEmpty(nodeFmt) ? processFmt : nodeFmt;
        log.debug("--begin execute formatPlugin: " + extItf);
        if (WfUtils.isEmpty(extItf)) {
            log.debug("--Formater is null, return the item!");
            return item;
        }
        setCommentId( item);
        // A plugin that only changes the passed item and returns nothing keeps that item.
        IApprovalRecordItem fmtItem = (IApprovalRecordItem) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORD, extItf, item);
        return fmtItem != null ? fmtItem : item;
    }

    private static void setCommentId(IApprovalRecordItem item) {
        // A missing comment id is built by joining the task id and the user string, with null
        // parts as empty text, e.g. task id 7 and a null user string give "7".
        if (WfUtils.isEmpty(item.getCommentId())) {
            item.setCommentId(String.format("%s%s", item.getTaskId() != null ? item.getTaskId() : "",
                    item.getUserStr() != null ? item.getUserStr() : ""));
        }
    }

    public static Map<String, Object> getProcessAttachmentInfo(Long procInstId, Long taskId, String commentId) {
        Map<String, Object> attachmentInfo = new HashMap<>();
        StringBuilder attachmentIds = new StringBuilder();

        StringBuilder sql = new StringBuilder();
        sql.append("select furlid attachmentId from t_wf_hiattachment ");
        sql.append("where fprocinstid = ? and ftaskid = ? and fcontentid=? and fuserid != 1 ");
        sql.append("order by fcreatedate desc");
        // The comment id must be numeric text, since Long.parseLong throws on anything else, and
        // an empty one is queried as 0. Rows with fuserid 1 are excluded and the newest come
        // first.
        Object[] params = { procInstId, taskId, WfUtils.isEmpty(commentId) ? 0L : Long.parseLong(commentId) };

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("getProcessAttachment", WfUtils.WFS, sql.toString(), params)) {

            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // Each id is followed by a comma, so ids 3 and 2 give "3,2,". No rows give an
                // empty string, which is also what getApprovalAttachments receives.
                attachmentIds.append(r.getLong("attachmentId")).append(",");
            }
        }

        attachmentInfo.put("attachmentIds", attachmentIds.toString());
        attachmentInfo.put("attachments", CoordinateRecordUtil.getApprovalAttachments(attachmentIds.toString()));

        return attachmentInfo;
    }
}
