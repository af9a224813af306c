/*
 * Finds the t_wf_hiparticipant ids of the given process instances whose task id is 0, by supplying
 * the hooks of AbstractBatchQueryCmd: the process ids as strings, SQL and Long parameters for a
 * sublist, and a one-element array for each fid.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

public class QueryHiParticipantInfoCmd extends AbstractBatchQueryCmd<List<Object[]>> {

    private List<Object[]> delProInstanceId;

    public QueryHiParticipantInfoCmd(List<Object[]> delProInstanceId) {
        this.delProInstanceId = delProInstanceId;
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // A value that is not a whole number, such as "null" from a null id, makes parseLong throw
        // NumberFormatException.
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = Long.parseLong(t);
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        // For the sublist ["5", "7"] this builds "select fid from t_wf_hiparticipant where
        // fprocinstid in ( ?, ?) and ftaskid=0 ", one placeholder per parameter.
        String sql = "select fid from t_wf_hiparticipant where fprocinstid in (";
        int length = subList.size();
        StringBuilder queryBuilder = new StringBuilder(sql);
        for (int i = 0; i < length; i++) {
            queryBuilder.append(" ?");
            if (i != length - 1) {
                queryBuilder.append(',');
            }
        }
        queryBuilder.append(')').append(" and ftaskid=0 ");
        return  queryBuilder.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        List<String> t = new ArrayList<>(delProInstanceId.size());
        // Only the first element of each array is read as the process instance id.
        for (Object[] id : delProInstanceId) {
            t.add(String.valueOf(id[0]));
        }
        return t;
    }

    @Override
    protected void handleResult(List<Object[]> ret, Row r) {
        Long id = r.getLong("fid");
        ret.add(new Object[] {id});
    }

    @Override
    protected List<Object[]> createRet() {
        return new ArrayList<>();
    }
}
