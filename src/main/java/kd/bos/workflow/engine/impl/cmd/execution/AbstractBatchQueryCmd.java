/*
 * Runs a subclass-defined SQL query over a collection of ids in batches of count, merges the batch
 * results into one DataSet and feeds each row to the subclass. Subclasses supply the ids, the
 * per-batch SQL and parameters, the result holder and the row handler. afterHandlerRet is an
 * optional hook called once after all rows. Queries run on the workflow route unless routeKey
 * names another.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public abstract class AbstractBatchQueryCmd<T> implements Command<T> {

    protected Log logger = LogFactory.getLog(getClass());

    protected int count = 100;

    protected String routeKey;

    @Override
    public T execute(CommandContext commandContext) {
        T ret = createRet();
        List<String> billIds = new ArrayList<>(getTotal());
        int billCount = billIds.size();
        // Number of batches, rounded up. For example, 250 ids with count 100 give 2 full batches
        // plus one partial, so j is 3.
        int j = ((billCount % count != 0) ? ((billCount / count) + 1) : (billCount / count));
        DataSet unionDs = null;
        try {
            for (int x = 0; x < j; x++) {
                // The last batch is cut at billCount. For x = 2 the end is min(300, 250) = 250, so
                // the sublist covers 200 to 250.
                int end = (((x + 1) * count) > billCount ? billCount : ((x + 1) * count));
                List<String> subList = billIds.subList(x * count, end);
                if (subList != null && !subList.isEmpty()) {
                    String sql = createSQL(subList);
                    Object[] params = createParameter(subList);
                    DBRoute route = WfUtils.isEmpty(routeKey) ? DBRoute.workflow : DBRoute.of(routeKey);
                    DataSet ds = DB.queryDataSet("wf.engine." + getClass().getSimpleName(), route, sql, params);
                    if (unionDs == null) {
                        unionDs = ds;
                    } else {
                        // Each batch's DataSet is chained onto the previous ones by union, and
                        // rows are only read after the loop ends.
                        unionDs = unionDs.union(ds);
                    }
                }
            }
            // With no ids no DataSet exists, so neither handleResult nor afterHandlerRet runs and
            // the empty holder is returned.
            if (unionDs != null) {
                Iterator<Row> iter = unionDs.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    handleResult(ret, r);
                }
                afterHandlerRet(ret);
            }
        } catch (Exception e) {
            throw new KDBizException("tryTriggerProcess exception : " + e.getMessage());
        } finally {
            if (unionDs != null)
                unionDs.close();
        }
        return ret;
    }

    protected abstract void handleResult(T ret, Row r);

    protected abstract Object[] createParameter(List<String> billIds);

    protected abstract String createSQL(List<String> billIds);

    protected abstract Collection<String> getTotal();

    protected abstract T createRet();

    protected void afterHandlerRet(T ret) {
    }
}
