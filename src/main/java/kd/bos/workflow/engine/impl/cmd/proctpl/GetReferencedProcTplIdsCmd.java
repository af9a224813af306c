/*
 * Finds which of the given process template IDs are still referenced. It runs two queries on the
 * workflow route and merges their results in a set.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Returns those of the given process template IDs that are referenced by other process templates or by process models.
 */
public class GetReferencedProcTplIdsCmd implements Command<List<Long>> {

    private List<Long> templateIds;

    public GetReferencedProcTplIdsCmd(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        // The set drops an ID that is both a parent template and used by a model, and the returned
        // list has no defined order.
        Set<Long> ids = new HashSet<>(templateIds.size());
        // The IDs are joined with commas and formatted directly into both IN clauses.
        String params = WfUtils.listToString(templateIds, ",");
        // A template counts as referenced when another template row names it in FPARENTID. Every
        // group holds at least one row, so the grouping returns each such ID once.
        String sql = "SELECT FPARENTID FROM T_WF_PROCTPL WHERE FPARENTID IN (%s) GROUP BY FPARENTID HAVING COUNT(FID) > 0;";
        try (DataSet ds = DB.queryDataSet("getBeProcTplReferencedIds", DBRoute.workflow, String.format(sql, params))) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong("FPARENTID"));
            }
        }
        // The second check covers process models whose FTEMPLATEID points at one of the IDs.
        sql = "SELECT FTEMPLATEID FROM T_WF_MODEL WHERE FTEMPLATEID IN (%s) GROUP BY FTEMPLATEID HAVING COUNT(FID) > 0;";
        try (DataSet ds = DB.queryDataSet("getBeProcDesignReferencedIds", DBRoute.workflow, String.format(sql, params))) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong("FTEMPLATEID"));
            }
        }
        return new ArrayList<>(ids);
    }
}
