/*
 * Counts the history process instances of a no-code flow, identified by its process code. First,
 * NoCodeFlowUtil resolves the code to its process definition ids. The method then widens an IN
 * clause to one placeholder per id and runs a single COUNT query against the no-code history
 * instance table. That query leaves out one end type and keeps only rows whose process type is
 * NoCodeFlow.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class NoCodeFlowGetProcessInstanceCount implements Command<Long>  {

    private String processCode;

    public NoCodeFlowGetProcessInstanceCount(String processCode) {
        this.processCode = processCode;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        long count = 0;
        // 无代码流程定义的信息
        Map<Long, String> processDefinitionMap = NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode(processCode);
        // When no definitions match, the method returns 0 without touching the database, so the
        // query never gets an empty IN list.
        if (processDefinitionMap.isEmpty()) {
            return count;
        }
        String processDefinitionIdsSql = " c.fprocdefid in (?) ";
        List<Long> processDefinitionIds = processDefinitionMap.keySet().stream().collect(Collectors.toList());
        // The single "?" is swapped for a placeholder list sized to the ids, so three definition
        // ids give an IN clause with three placeholders.
        processDefinitionIdsSql = processDefinitionIdsSql.replaceAll("\\?", WfUtils.getQuestionMarkList(
                processDefinitionIds.size()));

        String sql = "select count(1) count from " + TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())
                + " c where " + processDefinitionIdsSql + " and c.fendtype <> ? and c.fprocesstype = ? ";
        // Parameters must follow placeholder order: every definition id first, then the excluded
        // end type, then the process type. The capacity of 3 is only a starting size, and the list
        // grows when there are more ids.
        List<Object> params = new ArrayList<>(3);
        // 无代码流程定义id
        params.addAll(processDefinitionIds);
        params.add("20");
        params.add(ModelType.NoCodeFlow.name());

        DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("NoCodeFlowGetProcessInstanceCount"), DBRoute.workflow, sql, params.toArray());
        try {
            Iterator<Row> iterator = ds.iterator();
            // A COUNT query yields one row; if no row comes back, count stays at 0.
            if (iterator.hasNext()) {
                Row row = iterator.next();
                count = row.getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }
}
