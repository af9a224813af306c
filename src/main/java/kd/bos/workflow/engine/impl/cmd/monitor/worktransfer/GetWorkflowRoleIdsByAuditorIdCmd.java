/*
 * Collects the fid values of t_wf_roleentry rows whose fuser equals the given auditor id. They are
 * returned as a comma-terminated StringBuilder such as "7,8,". getTotal yields one entry when the
 * id is non-empty and none otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * <p>通过当前处理人，获取流程角色id。</p>
 */
public class GetWorkflowRoleIdsByAuditorIdCmd extends AbstractBatchQueryCmd<StringBuilder> {

    private Long auditorId;

    public GetWorkflowRoleIdsByAuditorIdCmd(Long auditorId) {
        this.auditorId = auditorId;
    }

    @Override
    protected void handleResult(StringBuilder roleIds, Row row) {
        // Empty ids are skipped. The remaining ids are appended in row order, each followed by a
        // comma.
        Long roleId = row.getLong("fid");
        if (!WfUtils.isEmpty(roleId)) {
            roleIds.append(roleId).append(",");
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // The auditor id is bound directly because the statement has exactly one placeholder, so
        // subList goes unused.
        return new Object[]{auditorId};
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fid from t_wf_roleentry where fuser = ? ");
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        List<String> auditorIds = new ArrayList<>(1);
        // An empty auditorId leaves the list empty, so no role ids are produced.
        if (!WfUtils.isEmpty(auditorId)) {
            auditorIds.add(String.valueOf(auditorId));
        }
        return auditorIds;
    }

    @Override
    protected StringBuilder createRet() {
        return new StringBuilder();
    }
}
