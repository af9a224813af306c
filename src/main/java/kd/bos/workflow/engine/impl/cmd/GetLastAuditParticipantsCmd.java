/*
 * Collects the distinct users who recorded a decision at one node of one process instance, by
 * querying the t_wf_hicomment history table directly. The SQL is built step by step alongside a
 * parameter list, so each appended placeholder must be followed by adding its value in the same
 * order. The decision type and the group narrow the query only when they are given.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetLastAuditParticipantsCmd implements Command<List<Long>> {

    private Long processInstanceId;
    private String taskDefinitionKey;
    private String auditType;
    private String groupId;

    public GetLastAuditParticipantsCmd(Long processInstanceId, String taskDefinitionKey, String auditType) {
        this.processInstanceId = processInstanceId;
        this.taskDefinitionKey = taskDefinitionKey;
        this.auditType = auditType;
    }

    public GetLastAuditParticipantsCmd(Long processInstanceId, String taskDefinitionKey, String auditType, String groupId) {
        this(processInstanceId, taskDefinitionKey, auditType);
        this.groupId = groupId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<Long>();
        // FUSERID != 0 keeps rows without a real user out. DISTINCT means each user appears once,
        // and with no ORDER BY the order of the returned list is not fixed.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT FUSERID FROM t_wf_hicomment WHERE FPROCINSTID = ? AND FACTIVITYID = ? AND FUSERID != 0 ");
        List paramsList = new ArrayList();
        paramsList.add(processInstanceId);
        paramsList.add(taskDefinitionKey);
        if (WfUtils.isNotEmpty(this.auditType)) {
            sql.append("AND FDECISIONTYPE = ? ");
            paramsList.add(auditType);
        } else {
            // With no decision type given, only approve and reject records count; this branch adds
            // no parameter.
            sql.append("AND FDECISIONTYPE in ('approve','reject')");
        }
        if (WfUtils.isNotEmpty(groupId)) {
            sql.append("AND FGROUPID = ? ");
            paramsList.add(groupId);
        }
        Row row = null;
        Long userId = null;
        // try-with-resources closes the data set on every path, including the early returns. A
        // null data set or iterator yields the empty list, not null.
        try (DataSet dataSet = DB.queryDataSet("GetLastAuditCountCmd.t_wf_hicomment.execute", DBRoute.workflow, sql.toString(), paramsList.toArray(new Object[paramsList.size()]))) {
            if (null == dataSet) {
                return userIds;
            }
            Iterator<Row> iter = dataSet.iterator();
            if (null == iter) {
                return userIds;
            }
            while (iter.hasNext()) {
                row = iter.next();
                if (null == row)
                    continue;
                userId = row.getLong(0);
                // Null rows and empty ids are skipped, so the list holds only ids that passed the
                // emptiness check.
                if (WfUtils.isNotEmpty(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

}
