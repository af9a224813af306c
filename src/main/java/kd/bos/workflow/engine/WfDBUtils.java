package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Batch statements on the workflow database: updates in batches and deletes by long id lists.
 */
public class WfDBUtils {

    private static final int DEFAULTBATCHSIZE = 1000;

    private WfDBUtils() {
    }

    public static int executeBatch(String sql, List<Object[]> params, Integer batchSize) {
        // A null batchSize means 1,000 rows a batch.
        return executeBatch(DBRoute.workflow, sql, params, batchSize == null ? DEFAULTBATCHSIZE : batchSize);
    }

    /** Runs the statement once per parameter row, batchSize rows a batch; gives the rows changed. */
    public static int executeBatch(DBRoute route, String sql, List<Object[]> params, int batchSize) {
        int count = 0;
        if (params == null || params.isEmpty()) {
            return count;
        }
        // batchSize must be above zero, since the loop steps by it. Example: 2,500 rows at 1,000 a
        // batch run as batches of 1,000, 1,000 and 500.
        for (int i = 0; i < params.size(); i += batchSize) {
            int[] results = DB.executeBatch(route, sql, params.subList(i, Math.min(params.size(), i + batchSize)));
            if (results != null) {
                for (int result : results) {
                    // Negative entries are not added, so the total counts only the rows reported
                    // as changed.
                    count += Math.max(result, 0);
                }
            }
        }
        return count;
    }

    /**
     * Runs a statement whose "in (?)" stands for a list, once per group of batchSize ids (1000
     * when null). The ids go in as parameters, so text ids (stringIds) and number ids are handled
     * alike.
     */
    public static void executeBatchDeleteByIn(String sql, List<Object> ids, Integer batchSize, boolean stringIds) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        int size = batchSize == null ? DEFAULTBATCHSIZE : batchSize;
        for (int i = 0; i < ids.size(); i += size) {
            List<Object> group = ids.subList(i, Math.min(ids.size(), i + size));
            // Every "?" in sql is replaced, so the statement must hold exactly one, inside "in
            // (...)". That mark becomes as many marks as the group has ids. Example: 2,500 ids run
            // as groups of 1,000, 1,000 and 500.
            DB.execute(DBRoute.workflow, sql.replace("?", WfUtils.getQuestionMarkList(group.size())), group.toArray());
        }
    }

    /**
     * Runs the query (which ends with "in ") with the parameters once per "in" list, the list in
     * brackets after it, and gives all rows as one data set.
     */
    public static DataSet batchQueryByInWithParams(String sql, List<String> inParams, String algoKey, Object[] params,
            boolean distinct) {
        List<String> ins = inParams == null || inParams.isEmpty() ? new ArrayList<>() : inParams;
        if (ins.isEmpty()) {
            // With no lists the query still runs once as "in (null)", which matches no row. The
            // caller therefore gets an empty data set rather than null.
            ins.add("null");
        }
        DataSet ret = null;
        for (String in : ins) {
            DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + "(" + in + ")", params);
            // The rows of each list are joined by union. distinct is applied once, to the whole
            // result.
            ret = ret == null ? ds : ret.union(ds);
        }
        return distinct ? ret.distinct() : ret;
    }
}
