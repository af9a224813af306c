/*
 * Filters a map of business keys to entities down to the entities whose key has an execution row
 * in t_wf_execution that is scope-level, active and of process type AuditFlow. The map's key set
 * is the total key collection given to the base class. For each key sub-list, createSQL and
 * createParameter build a matching IN query and its parameter array. handleResult maps each
 * returned pk back to its entity and adds it to the ArrayList from createRet.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.ExtendedDataEntity;

public class GetInProcessPkCmd extends AbstractBatchQueryCmd<Collection<ExtendedDataEntity>> {

    /**
     * Only entries of this map can enter the result, so a returned pk that is not a key here is
     * skipped.
     */
    private Map<String, ExtendedDataEntity> notInCacheEntitys;

    public GetInProcessPkCmd(Map<String, ExtendedDataEntity> notInCacheEntitys) {
        this.notInCacheEntitys = notInCacheEntitys;
    }

    @Override
    protected void handleResult(Collection<ExtendedDataEntity> ret, Row r) {
        String pk = r.getString("pk");
        if (notInCacheEntitys.containsKey(pk)) {
            ret.add(notInCacheEntitys.get(pk));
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
        // Adds one ? placeholder per key, separated by commas. Three keys give "in ( ?, ?, ?)",
        // which lines up with the array createParameter builds in the same order.
        sb.append(" select FBUSINESSKEY pk from t_wf_execution").append(" where  FBUSINESSKEY in (");
        int length = subList.size();
        for (int i = 0; i < length; i++) {
            sb.append(" ?");
            if (i != length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        sb.append(" and FISSCOPE = '1' and FISACTIVE = '1' and FPROCESSTYPE='AuditFlow' ");
        return sb.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        return this.notInCacheEntitys.keySet();
    }

    @Override
    protected Collection<ExtendedDataEntity> createRet() {
        return new ArrayList<ExtendedDataEntity>();
    }
}
