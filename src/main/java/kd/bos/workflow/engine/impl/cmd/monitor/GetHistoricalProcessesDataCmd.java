/*
 * Returns one page of historic process instances for an entity number and hands filtering, paging
 * and ordering to the historic process instance manager. It takes the same entity, filter,
 * parameters and audit-flow flag as GetHistoricalProcessesDataCountCmd, so a page and its total
 * describe the same set.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取历史流程实例
 */
public class GetHistoricalProcessesDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -7430255279953561097L;

    private int start;
    private int limit;
    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private String orderBy;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCmd(int start, int limit, String entityNumber, String fiterSql, List<Object> params, String orderBy, boolean isAuditFlow) {
        this.start = start;
        this.limit = limit;
        this.entityNumber = entityNumber;
        this.filterSql = fiterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // start and limit are forwarded unchanged, so the page window is interpreted by the
        // manager's getHiProinstances.
        return commandContext
                .getHistoricProcessInstanceEntityManager()
                .getHiProinstances(null, entityNumber, start, limit, filterSql, params, orderBy, isAuditFlow);
    }
}
