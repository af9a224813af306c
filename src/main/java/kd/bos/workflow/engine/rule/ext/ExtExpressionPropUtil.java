/*
 * Finds the parse class configured for an extension expression number, reading the number-to-class
 * map from the workflow cache and reloading it from the database when the cache is empty or lacks
 * that number.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class ExtExpressionPropUtil {


    /**
     * 获取解析类路径
     * @param number
     * @return
     */
    public static String getPraseClassByNumber(String number) {

        Map<String, String> props = WfCacheHelper.getExtExpressionProps();
        // A miss for one number reloads every row, not just that one, and stores the full map back
        // in the cache; a number absent from the table still returns null after the reload.
        if (props == null || props.isEmpty() || WfUtils.isEmpty(props.get(number))) {
            props = new HashMap<String, String>();
            String sql = "select fnumber number, fparseclass parseclass from t_wf_expressionext where fentitynumber != 'process'";    //排除流程相关表达式
            Object[] params = new Object[]{};
            // The try-with-resources block closes the DataSet once all rows are read, before the
            // cache is written.
            try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql, params);) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    props.put(r.getString("number"), r.getString("parseclass"));
                }
            }
            WfCacheHelper.putAllExtExpressionProps(props);
        }
        return props.get(number);
    }
}
