/*
 * Fetches one page of delegated-task rows. When the command runs, it passes its stored paging,
 * filter, parameter, ordering and scope values unchanged to the historic task instance manager,
 * which builds the query.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @title: 查询代办列表数据
 */
public class GetDelegateTaskDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = 535008214951098788L;

    private int start;
    private int limit;
    private String filterSql;
    private List<Object> params;
    private String orderBy;
    private boolean includeAllDelegateData;

    /**
     * This form leaves includeAllDelegateData at its default of false.
     */
    public GetDelegateTaskDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    public GetDelegateTaskDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy, boolean includeAllDelegateData) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.includeAllDelegateData = includeAllDelegateData;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Returns whatever collection the manager builds. No check is made here on start, limit, a
        // null filter or null parameters.
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(start, limit, filterSql, params, orderBy, includeAllDelegateData);
    }
}
