/*
 * Reads the displayed audit point records of one activity in a process instance with a single SQL
 * query over the historic audit point table, its multi-language table for the request locale and
 * the historic task table, skipping tasks in the willApproval handle state. When the first
 * activity instance is not a YunzhijiaTask, only rows of the first task read become records. For a
 * YunzhijiaTask activity, the first task's rows become records and manual-check rows of later
 * tasks are merged into them or into one extra record. The list is finally sorted by audit point
 * sequence.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;

/**
 * 通过流程id和节点id获取验控点记录
 *
 */
public class GetAuditPointHistoryRecordsCmd implements Command<List<AuditPointHistoryRecord>>, Serializable {

    private static final long serialVersionUID = -1824383580813872047L;

    private static final String TASKID = "ftaskid";

    protected Long procInstId;
    protected String activityId;

    // 是否是云之家流程
    private boolean isYzjAudit = false;

    private static final String FDISPLAYNAME = "fdisplayname";
    private static final String FFAILEDREASON = "ffailedreason";
    private static final String FASSIGNEENAME = "fassigneename";

    /**
     * FAILREASON joins a failed reason and an assignee name, e.g. R and A give "R --- A";
     * FAILREALREASON puts a second such text below the first after two \n\r line breaks.
     */
    private static final String FAILREASON = "%s --- %s";
    private static final String FAILREALREASON = "%s\n\r\n\r%s";

    /**
     * 构造器，通过流程id和节点id生成对象
     */
    public GetAuditPointHistoryRecordsCmd(Long procInstId, String activityId) {
        super();
        this.activityId = activityId;
        this.procInstId = procInstId;
    }

    @Override
    public List<AuditPointHistoryRecord> execute(CommandContext commandContext) {

        // The request language string is bound to poil.flocaleid, so only the multi-language row
        // for the current locale is joined.
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "poi";
        String multiLangTableAlias = "poil";
        String entityNumber = "wf_auditpointinstance";

        // 多语言信息
        String displayNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            FDISPLAYNAME, FDISPLAYNAME, "displayname");
        String failedReasonSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            FFAILEDREASON, FFAILEDREASON, "failedreason");
        String assigneeNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            FASSIGNEENAME, FASSIGNEENAME, "assigneename");

        StringBuilder sql = new StringBuilder();
        sql.append(
            "select poi.fauditpointseq,poi.ftaskid,poi.ftype,poi.fcheckresult,poi.fassigneeid,");
        sql.append(displayNameSQL).append(',').append(failedReasonSQL).append(',').append(assigneeNameSQL);
        sql.append(" from ").append("t_wf_hiauditpointinst poi ");
        sql.append("left join ").append("t_wf_hiauditpointinst_l poil on poi.fid = poil.fid ");
        sql.append("left join ").append("t_wf_hitaskinst hit on poi.ftaskid = hit.fid ");
        // Only rows flagged fisdisplay = '1' are returned; the four placeholders are bound in
        // order from params: process instance id, activity id, the excluded handle state and the
        // language.
        sql.append(
            "where poi.fprocessinstanceid = ? and poi.factid = ? and hit.fhandlestate!= ? and poil.flocaleid = ? and poi.fisdisplay = '1' ");

        // 单据是否有多人审批
        List<HistoricActivityInstanceEntity> actInstEntities =
            commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(this.procInstId, this.activityId);

        // With more than one activity instance, rows come newest first and grouped by task, so the
        // first task read is the latest one; otherwise rows are ordered by sequence alone.
        if (actInstEntities != null && actInstEntities.size() > 1) {
            // 多人审批按分配顺序倒序(最近的最前)、task排序(保证单个任务的审批记录在一组)、验控点顺序排列
            sql.append("order by poi.fcreatedate desc,poi.ftaskid desc,poi.fauditpointseq asc");
        } else {
            sql.append("order by poi.fauditpointseq asc");
        }

        Object[] params = {this.procInstId, this.activityId, "willApproval", lang};

        List<AuditPointHistoryRecord> records = new ArrayList<AuditPointHistoryRecord>();

        // The SQL is built first, but with no activity instances no query runs and an empty list
        // is returned.
        if (actInstEntities == null || actInstEntities.isEmpty()) {
            return new ArrayList<AuditPointHistoryRecord>();
        }
        
        // 判断节点是否是云之家待审批节点
        if ("YunzhijiaTask".equalsIgnoreCase(actInstEntities.get(0).getActivityType())) {
            // The type of the first instance decides the branch for every row; isYzjAudit is a
            // field set here and never set back to false, so it stays true on later calls of the
            // same command object.
            isYzjAudit = true;
        }

        // try-with-resources closes the DataSet even when row processing throws.
        try (DataSet ds = DB.queryDataSet("AuditPointHistoryRecords.activity_approval_records", WfUtils.WFS,
            sql.toString(), params)) {

            Iterator<Row> rows = ds.iterator();
            AuditPointHistoryRecord record = null;
            Long taskId = null;

            // 按照审批顺序获取验控点信息(最近的放在最前面,但指派顺序是正序)做了倒序排列
            // 多个验控点的任务,规则1按assignee分组,规则2按审批顺序递增
            Map<Integer, AuditPointHistoryRecord> nextManualChecks = new HashMap<>();
            // nextManualChecks holds the current task's records by sequence for merging later
            // tasks' rows; nextNewManualChecks holds the extra record made for a differing result;
            // isFirstGroup lets at most one such extra record be made.
            Map<Integer, AuditPointHistoryRecord> nextNewManualChecks = new HashMap<>();
            Boolean isFirstGroup = Boolean.TRUE;
            while (rows.hasNext()) {
                Row row = rows.next();
                if (row == null) {
                    continue;
                }

                int auditPointSeq = row.getInteger("fauditpointseq");
                String type = row.getString("ftype");
                String displayName = row.getString(FDISPLAYNAME);
                String checkResult = row.getString("fcheckresult");
                String failedReason = row.getString(FFAILEDREASON);
                String assigneeName = row.getString(FASSIGNEENAME);
                Long assigneeId = row.getLong("fassigneeid");

                // 用于限定当前审批记录
                if (WfUtils.isEmpty(taskId)) {
                    // Once WfUtils.isEmpty no longer holds for taskId it stays fixed, so the first
                    // task read marks the current task and each later row is compared with it.
                    taskId = row.getLong(TASKID);
                }

                if (!isYzjAudit) {
                    // 仅展示当前审批记录
                    if (taskId != null && !taskId.equals(row.getLong(TASKID))) {
                        // Reading stops at the first row whose task differs, so only rows read
                        // before it become records.
                        break;
                    }

                    record = new AuditPointHistoryRecord();
                    record.setType(type);
                    record.setAuditPointSeq(auditPointSeq);
                    record.setDisplayName(displayName);
                    record.setCheckResult(checkResult);
                    record.setFailedReason(failedReason);
                    record.setAssigneeId(assigneeId);
                    records.add(record);
                } else if (isYzjAudit) {
                    // 云之家流程所有数据都要做判断
                    if (taskId != null && taskId.equals(row.getLong(TASKID))) {
                        // 组装当前审批人节点的数据
                        record = new AuditPointHistoryRecord();
                        record.setType(type);
                        record.setAuditPointSeq(auditPointSeq);
                        record.setDisplayName(displayName);
                        record.setCheckResult(checkResult);
                        record.setFailedReason(failedReason);
                        record.setAssigneeId(assigneeId);

                        // For the current task's manual checks the assignee is folded into the
                        // text: a non-failed check named Check by A shows "Check A", a failed one
                        // with reason R shows "R --- A", and an empty failed reason stays
                        // unchanged.
                        if (AuditPointType.MANUALCHECKS.getNumber().equals(type)) {
                            if (!AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                record.setDisplayName(String.format("%s %s", displayName, assigneeName));
                            } else if (WfUtils.isNotEmpty(failedReason)) {
                                record.setFailedReason(String.format(FAILREASON, failedReason, assigneeName));
                            }
                        }
                        // A later current-task row with the same sequence replaces the map entry,
                        // though both stay in records.
                        nextManualChecks.put(record.getAuditPointSeq(), record);
                        records.add(record);
                        continue;
                    }

                    // 加签处理后重复岗位处理(仅限重复岗位处理)
                    if (AuditPointType.MANUALCHECKS.getNumber().equals(type)) {
                        // Rows from other tasks matter only for manual checks and only when the
                        // current task has a record with the same sequence; any other row adds
                        // nothing.
                        record = nextManualChecks.get(auditPointSeq);
                        if (record != null) {
                            // 云之家工作流审批记录正序读取合并到第一条
                            String preFailedReason = record.getFailedReason();
                            String preDisplayName = record.getDisplayName();
                            // Same check result: failed reasons stack, e.g. "R1 --- A" and a row
                            // with R2 by B give "R1 --- A", two line breaks, then "R2 --- B", when
                            // both reasons are non-empty; otherwise the assignee is appended after
                            // a comma unless the name already appears, giving "Check A,B".
                            if (record.getCheckResult().equals(checkResult)) {
                                if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                    if (!WfUtils.isEmpty(failedReason) && !WfUtils.isEmpty(preFailedReason)) {
                                        String nextFailedReason = String.format(FAILREASON, failedReason, assigneeName);
                                        record.setFailedReason(String.format(FAILREALREASON, preFailedReason, nextFailedReason));
                                    }
                                } else {
                                    if (!WfUtils.isEmpty(preDisplayName) && !preDisplayName.contains(assigneeName)) {
                                        record.setDisplayName(String.format("%s,%s", preDisplayName, assigneeName));
                                    }
                                }
                            } else {
                                // 第一个验控点组数据未集合展示的验控点
                                if (isFirstGroup) {
                                    // A differing result makes the extra record only while
                                    // isFirstGroup is true and the assignee's name is in neither
                                    // the reason nor the display name; it carries sequence, name,
                                    // result and reason, with the assignee added to the reason
                                    // when failed or else to the name, but sets no type or
                                    // assignee id.
                                    if ((preFailedReason == null || !preFailedReason.contains(assigneeName))
                                        && (preDisplayName == null || !preDisplayName.contains(assigneeName))) {
                                        AuditPointHistoryRecord newRecord = new AuditPointHistoryRecord();
                                        newRecord.setAuditPointSeq(auditPointSeq);
                                        newRecord.setDisplayName(displayName);
                                        newRecord.setCheckResult(checkResult);
                                        newRecord.setFailedReason(failedReason);

                                        if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                            newRecord.setFailedReason(String.format(FAILREASON, failedReason, assigneeName));
                                        } else {
                                            newRecord.setDisplayName(String.format("%s %s", displayName, assigneeName));
                                        }
                                        nextNewManualChecks.put(newRecord.getAuditPointSeq(), newRecord);
                                        records.add(newRecord);
                                        isFirstGroup = Boolean.FALSE;
                                    }
                                } else {
                                    // 其余分组按照时间分组进行处理,非岗位重复二次处理
                                    if (taskId != null && !taskId.equals(row.getLong(TASKID))) {
                                        // After the extra record exists, later differing rows
                                        // merge into it only when their sequence equals its
                                        // sequence and they come from a task other than the
                                        // current one.
                                        record = nextNewManualChecks.get(auditPointSeq);
                                        if (record != null) {
                                            String newPreFailedReason = record.getFailedReason();
                                            String newDisplayName = record.getDisplayName();
                                            if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
                                                // A failed reason is appended only when no record of
                                                // the same type already has this assignee id, both
                                                // reasons are non-empty and the name is not yet in
                                                // the text.
                                                boolean isContainAssignee = false;
                                                for (AuditPointHistoryRecord nextRecord : records) {
                                                    if (type.equals(nextRecord.getType()) && assigneeId.equals(nextRecord.getAssigneeId())) {
                                                        isContainAssignee = true;
                                                    }
                                                }
                                                if (!WfUtils.isEmpty(failedReason) && !WfUtils.isEmpty(newPreFailedReason) && !newPreFailedReason.contains(assigneeName)
                                                    && !isContainAssignee) {
                                                    String nextFailedReason = String.format(FAILREASON, failedReason, assigneeName);
                                                    record.setFailedReason(String.format(FAILREALREASON, newPreFailedReason, nextFailedReason));
                                                }
                                            } else {
                                                // Non-failed rows append the assignee name after a
                                                // comma, once per name.
                                                if (!WfUtils.isEmpty(newDisplayName) && !newDisplayName.contains(assigneeName)) {
                                                    record.setDisplayName(String.format("%s,%s", newDisplayName, assigneeName));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 对结果集按照seq重新排列
        Collections.sort(records, new Comparator<AuditPointHistoryRecord>() {
            @Override
            public int compare(final AuditPointHistoryRecord record1, final AuditPointHistoryRecord record2) {
                // Collections.sort is stable, so records sharing a sequence keep the order they
                // were added in, e.g. the current-task record before the extra record for that
                // sequence.
                return record1.getAuditPointSeq().compareTo(record2.getAuditPointSeq());
            }
        });
        return records;
    }

}
