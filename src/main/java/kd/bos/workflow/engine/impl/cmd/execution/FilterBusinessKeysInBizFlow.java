/*
 * Groups the process instance ids of active BizFlow executions by business key. The same sublist
 * of keys is handed to createSQL and createParameter, so the number of " ?" placeholders always
 * equals the number of bound keys. handleResult then adds each row's fprocinstid to the set kept
 * for that row's business key in the map from createRet.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;

public class FilterBusinessKeysInBizFlow extends AbstractBatchQueryCmd<Map<String, Set<Long>>> {

    private List<String> bks;

    public FilterBusinessKeysInBizFlow(List<String> businessKeys) {
        this.bks = businessKeys;
    }

    @Override
    protected void handleResult(Map<String, Set<Long>> ret, Row row) {
        String bk = row.getString("fbusinesskey");
        // Rows with an empty business key are dropped and never appear in the result.
        if (!WfUtils.isEmpty(bk)) {
            Set<Long> set = ret.get(bk);
            if (set == null) {
                set = new HashSet<>(4);
            }
            // A key shared by several executions collects all of their instance ids; a HashSet
            // removes duplicate ids.
            set.add(row.getLong("fprocinstid"));
            ret.put(bk, set);
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = t;
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select fbusinesskey,fprocinstid,fentitynumber from t_wf_execution")
                .append(" where  FBUSINESSKEY in (");
        int length = subList.size();
        // For three keys the loop appends " ?, ?, ?", so the clause reads "in ( ?, ?, ?)".
        for (int i = 0; i < length; i++) {
            sb.append(" ?");
            if (i != length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        // Only executions flagged active and of process type BizFlow are matched.
        sb.append(" and FISACTIVE = '1' and FPROCESSTYPE='BizFlow' ");
        return sb.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        return this.bks;
    }

    @Override
    protected Map<String, Set<Long>> createRet() {
        return new HashMap<>();
    }
}
