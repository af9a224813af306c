/*
 * Counts the historic process instances that match an entity number, a filter SQL with its
 * parameters and the audit-flow flag. It mirrors GetHistoricalProcessesDataCmd without start,
 * limit or ordering, so it can supply the total for that paged list.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取历史流程实例总数
 */
public class GetHistoricalProcessesDataCountCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCountCmd(String entityNumber, String filterSql, List<Object> params, boolean isAuditFlow) {
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext
                .getHistoricProcessInstanceEntityManager()
                .getHiProinstanceCount(null, entityNumber, filterSql, params, isAuditFlow);
    }
}
