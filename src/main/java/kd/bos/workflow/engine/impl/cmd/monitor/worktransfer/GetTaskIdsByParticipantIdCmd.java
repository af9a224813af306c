/*
 * Collects the ids of tasks joined to t_wf_participant rows whose fuserid equals the given
 * participant id. The ids are returned as one comma-terminated StringBuilder. getTotal yields a
 * one-element list when the id is non-empty and an empty list otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * <p>通过参与者Id，获取任务Ids。</p>
 */
public class GetTaskIdsByParticipantIdCmd extends AbstractBatchQueryCmd<StringBuilder> {

    private Long participantId;

    public GetTaskIdsByParticipantIdCmd(Long participantId) {
        this.participantId = participantId;
    }

    @Override
    protected void handleResult(StringBuilder ret, Row row) {
        // Tasks with several matching participant rows are appended once per row, since neither a
        // distinct nor a group by is applied.
        Long taskId = row.getLong("fid");
        if (!WfUtils.isEmpty(taskId)) {
            ret.append(taskId).append(',');
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // The participant id itself is bound, and subList is ignored, because the SQL has a single
        // placeholder.
        return new Object[]{participantId};
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid from t_wf_task a ");
        sql.append("left join t_wf_participant b on a.fid = b.ftaskid ");
        sql.append(" where b.fuserid = ? ");
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        List<String> participantIds = new ArrayList<>(1);
        // An empty participantId yields an empty list, which gives the base query no ids to work
        // on.
        if (!WfUtils.isEmpty(participantId)) {
            participantIds.add(String.valueOf(participantId));
        }
        return participantIds;
    }

    @Override
    protected StringBuilder createRet() {
        return new StringBuilder();
    }
}
