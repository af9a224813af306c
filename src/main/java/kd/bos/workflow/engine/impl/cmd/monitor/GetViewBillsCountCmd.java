/*
 * Counts the bills viewed for a process instance on the process console, with the same filter SQL
 * and parameters as GetViewBillsCmd, through the historic process instance manager.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取流程控制台-查看的监控单据详情总数
 */
public class GetViewBillsCountCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    private String processInstanceId;
    private String filterSql;
    /**
     * Transient like its counterpart in GetViewBillsCmd, so a deserialized command carries no
     * parameters.
     */
    private transient List<Object> params;

    public GetViewBillsCountCmd(String processInstanceId, String filterSql, List<Object> params) {
        this.processInstanceId = processInstanceId;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext
                .getHistoricProcessInstanceEntityManager()
                .getViewBillsCount(processInstanceId, filterSql, params);
    }
}
