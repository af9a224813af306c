/*
 * Returns one page of tasks waiting to be handled by passing start, limit, filter SQL with
 * parameters, ordering and the audit-flow flag straight to the task manager. It pairs with
 * GetTaskMonitoringDataCountCmd, which takes the same filter, parameters and flag for the total.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取实例运行时任务
 */
public class GetTaskMonitoringDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -1780903286136329329L;

    private int start;
    private int limit;
    private String filterSql;
    private List<Object> params;
    private String orderBy;
    private boolean isAuditFlow;

    public GetTaskMonitoringDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy,
                                    boolean isAuditFlow) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTasks(start, limit, filterSql, params, orderBy, isAuditFlow);
    }
}
