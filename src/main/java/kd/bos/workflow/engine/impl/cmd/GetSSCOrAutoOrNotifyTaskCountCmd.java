/*
 * Counts executions of the given process instances whose activity id contains SSCApprove,
 * NotifyTask or AutoTask. execute builds a literal IN list from the ids, runs one COUNT query and
 * returns the first row's value. It returns 0 for null or empty input.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetSSCOrAutoOrNotifyTaskCountCmd implements Command<Integer> {
    private List<Long> executionIds;

    public GetSSCOrAutoOrNotifyTaskCountCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        if ((executionIds == null) || (executionIds.isEmpty())) {
            return 0;
        }

        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < this.executionIds.size(); i++) {
            sb.append(this.executionIds.get(i)).append(",");
        }
        if (sb.length() <= 1) {
            return Integer.valueOf(0);
        }
        String sql = "SELECT COUNT(0) count from t_wf_execution WHERE (FACTID like '%SSCApprove%' OR FACTID like '%NotifyTask%' OR FACTID like '%AutoTask%') AND FPROCINSTID in ";
        // Drops the trailing comma and closes the list, so ids 5 and 7 give "(5,7)".
        String inProInstIds = sb.substring(0, sb.length() - 1) + ")";

        int count = 0;
        try(DataSet ds = DB.queryDataSet("Wf.query", DBRoute.workflow, sql + inProInstIds)){
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row r = iter.next();
                // The count is read through its string form, so whatever numeric type the row
                // holds parses to an int.
                count = Integer.parseInt(String.valueOf(r.get("count")));
            }
        }

        return Integer.valueOf(count);
    }
}
