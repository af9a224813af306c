/*
 * Returns the ids of participant model rows of type 'person' that belong to any process definition
 * currently in process, where fvalue contains the given user id as text. getTotal runs
 * GetInProcessProcDefIdsCmd in the current command context to get the definition ids. Those ids
 * are bound as the IN list of the query. Matching ids are accumulated into one comma-separated
 * StringBuilder.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * <p>通过用户id，获取流程参与者模板id。</p>
 */
public class GetParticipantModelIdsByUserIdCmd extends AbstractBatchQueryCmd<StringBuilder> {

    private Long userId;

    public GetParticipantModelIdsByUserIdCmd(Long userId) {
        this.userId = userId;
    }

    @Override
    protected void handleResult(StringBuilder ret, Row row) {
        Long participantModelId = row.getLong("participantmodelid");
        if (!WfUtils.isEmpty(participantModelId)) {
            // Every id is followed by a comma, so ids 5 and 9 produce "5,9,". Callers must expect
            // the trailing comma, and an empty builder when nothing matches.
            ret.append(participantModelId).append(",");
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            // Long.parseLong fails with NumberFormatException on a non-numeric id. getTotal only
            // supplies ids produced by String.valueOf on Long values.
            params[i] = Long.parseLong(t);
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select b.fid participantmodelid from t_wf_procdef a ");
        sql.append("left join t_wf_participantmodel b on a.fid = b.fprocdefid ");
        // userId is written into the LIKE pattern as text, not bound as a parameter. The match is
        // a substring test, so for example user 12 also matches a value containing 123. A null
        // userId becomes the text "null".
        sql.append("where b.ftype='person' and b.fvalue like '%").append(userId).append("%'");
        sql.append("and a.fid in (");
        int length = subList.size();
        for (int i = 0; i < length; i++) {
            sql.append(" ?");
            if (i != length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        Set<String> procDefIds = new HashSet<>();
        // The nested command reuses the context obtained from Context.getCommandContext(), so this
        // must run inside an active command context.
        Set<Long> inProcessProcDefIds = new GetInProcessProcDefIdsCmd().execute(Context.getCommandContext());
        if (inProcessProcDefIds != null && !inProcessProcDefIds.isEmpty()) {
            for (Long inProcessProcDefId : inProcessProcDefIds) {
                procDefIds.add(String.valueOf(inProcessProcDefId));
            }
        }
        return procDefIds;
    }

    @Override
    protected StringBuilder createRet() {
        return new StringBuilder();
    }
}
