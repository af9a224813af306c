/*
 * Collects the distinct process definition ids found in t_wf_execution rows whose fisscope column
 * equals '1', as a set of longs. getTotal supplies a one-element list only so the batch query has
 * something to iterate; the SQL takes no id list, and its one bound parameter is fixed.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * <p>获取正在流转的流程定义id。</p>
 */
public class GetInProcessProcDefIdsCmd extends AbstractBatchQueryCmd<Set<Long>> {

    @Override
    protected void handleResult(Set<Long> ret, Row row) {
        Long procDefId = row.getLong("fprocdefid");
        // Rows with an empty id are skipped. The SQL's group by already makes ids distinct, and
        // the HashSet would drop any repeat anyway.
        if (!WfUtils.isEmpty(procDefId)) {
            ret.add(procDefId);
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // The char '1' binds to the fisscope placeholder. subList is ignored because the statement
        // contains no IN list.
        return new Object[]{'1'};
    }

    @Override
    protected String createSQL(List<String> subList) {
        return "select fprocdefid from t_wf_execution where fisscope = ? "
                + " group by fprocdefid ";
    }

    @Override
    protected Collection<String> getTotal() {
        return Arrays.asList("1".split(","));
    }

    @Override
    protected Set<Long> createRet() {
        return new HashSet<>();
    }
}
