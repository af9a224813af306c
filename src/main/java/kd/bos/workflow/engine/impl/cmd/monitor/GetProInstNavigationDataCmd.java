/*
 * Builds the navigation tree for the process monitor: three top-level entries for process
 * instances, exception monitoring and the flow log, each a map of localized name, type key and
 * children. Only the process-instance entry gets child items, produced by getNavigationItem from a
 * grouped count of scope executions per entity number. The other two entries carry an empty string
 * as children.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProInstNavigationDataCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 2734330571115288657L;

    private static final String WORKFLOW_DEAD_LETTER_JOB_ID = "wf_deadletterjob";

    private static final String WORKFLOW_PROCESS_INSTANCE = "wf_execution";

    private static final String CHILDREN = "children";

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {

        // 导航栏数据
        List<Map<String, Object>> navigationData = new ArrayList<>();

        Map<String, Object> item = new HashMap<>();
        item.put("name", ResManager.loadKDString("流程实例", "GetProInstNavigationDataCmd_1", "bos-wf-engine", new Object[0]));
        item.put("type", WORKFLOW_PROCESS_INSTANCE);
        // Only rows with FISSCOPE = '1' are counted, giving one row per entity number, e.g. an
        // entity with five such executions yields count 5.
        String sql = "SELECT COUNT(1) AS count, FENTITYNUMBER AS entitynumber FROM t_wf_execution WHERE FISSCOPE = '1' GROUP BY FENTITYNUMBER";
        item.put(CHILDREN, getNavigationItem(sql, null));
        navigationData.add(item);

        item = new HashMap<>();
        item.put("name", ResManager.loadKDString("异常监控", "GetProInstNavigationDataCmd_2", "bos-wf-engine", new Object[0]));
        item.put("type", WORKFLOW_DEAD_LETTER_JOB_ID);
        item.put(CHILDREN, "");
        navigationData.add(item);

        item = new HashMap<>();
        item.put("name", ResManager.loadKDString("流转日志", "GetProInstNavigationDataCmd_3", "bos-wf-engine", new Object[0]));
        item.put("type", "wf_eventlogentry");
        item.put(CHILDREN, "");
        navigationData.add(item);

        return navigationData;
    }

    public List<Map<String, Object>> getNavigationItem(String sql, Object[] params) {
        List<Map<String, Object>> navigationItem = new ArrayList<>();
        // Stack index 0 is getStackTrace and index 1 is this method, so index 2 is the caller,
        // here execute, making the key "bos.wf.<class name>.execute".
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        String algoKey = new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName).toString();

        // try-with-resources closes the DataSet even when building a row fails.
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {

            Iterator<Row> iter = ds.iterator();
            while(iter.hasNext()) {
                Map<String, Object> map = new HashMap<>();
                Row row = iter.next();
                map.put("count", row.get("count"));
                // The display name is looked up in the entity metadata cache for each grouped row.
                map.put("entityName", EntityMetadataCache.getDataEntityType((String)row.get("entitynumber")).getDisplayName().toString());
                map.put("entityNumber", row.get("entitynumber"));
                navigationItem.add(map);
            }
        }
        return navigationItem;
    }
}
