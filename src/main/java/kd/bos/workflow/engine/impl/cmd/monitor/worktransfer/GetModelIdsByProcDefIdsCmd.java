/*
 * Maps process definition ids to the distinct model ids stored in t_wf_procdef. The ids given to
 * the constructor become strings in getTotal. For each sublist the base query passes in, createSQL
 * builds an IN clause with one placeholder per id, and createParameter converts the same ids back
 * to Long in the same order. Each returned row adds its fmodelid to a HashSet.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * <p>通过流程定义Ids，获取流程模型Ids。</p>
 */
public class GetModelIdsByProcDefIdsCmd extends AbstractBatchQueryCmd<Set<Long>> {

    /**
     * The ids held here are read only by getTotal. A null or empty set yields no ids to query.
     */
    private Set<Long> procDefIds;

    public GetModelIdsByProcDefIdsCmd(Set<Long> procDefIds) {
        this.procDefIds = procDefIds;
    }

    @Override
    protected void handleResult(Set<Long> ret, Row row) {
        Long modelId = row.getLong("fmodelid");
        if (!WfUtils.isEmpty(modelId)) {
            ret.add(modelId);
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            // Position i must match the i-th placeholder written by createSQL. Both methods walk
            // the same subList in order, which keeps them aligned.
            params[i] = Long.valueOf(t);
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fmodelid from t_wf_procdef ");
        sql.append(" where fid in (");
        int length = subList.size();
        // Writes placeholders separated by commas with no trailing comma. For a subList of 3 ids
        // the clause becomes "fid in ( ?, ?, ?)".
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
        // The HashSet removes duplicates after the String conversion, and its order is
        // unspecified.
        Set<String> defIds = new HashSet<>();
        if (procDefIds != null && !procDefIds.isEmpty()) {
            for (Long procDefId : procDefIds) {
                defIds.add(String.valueOf(procDefId));
            }
        }
        return defIds;
    }

    @Override
    protected Set<Long> createRet() {
        return new HashSet<>();
    }
}
