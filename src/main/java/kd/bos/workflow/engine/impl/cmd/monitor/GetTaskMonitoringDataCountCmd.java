/*
 * Counts the tasks waiting to be handled through the task manager's getToHandleTasksCount, using
 * the same filter SQL, parameters and audit-flow flag as GetTaskMonitoringDataCmd but without
 * paging or ordering.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取实例运行时任务总数
 */
public class GetTaskMonitoringDataCountCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    private String filterSql;
    private List<Object> params;
    private boolean isAuditFlow;

    public GetTaskMonitoringDataCountCmd(String filterSql, List<Object> params, boolean isAuditFlow) {
        this.filterSql = filterSql;
        this.params = params;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTasksCount(filterSql, params, isAuditFlow);
    }
}
