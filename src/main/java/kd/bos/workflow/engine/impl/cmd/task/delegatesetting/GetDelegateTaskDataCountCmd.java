/*
 * Counts delegated-task rows that match a filter, taking the same filter, parameter and scope
 * arguments as the page query command. The stored values go to the historic task instance manager,
 * which does the counting.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @title: 查询代办列表总条数
 */
public class GetDelegateTaskDataCountCmd  implements Command<Long>, Serializable {

    private static final long serialVersionUID = 4824230738572502621L;

    private String filterSql;
    private List<Object> params;
    private boolean includeAllDelegateData;

    /**
     * This two-argument form keeps includeAllDelegateData false.
     */
    public GetDelegateTaskDataCountCmd(String filterSql, List<Object> params) {
        this.filterSql = filterSql;
        this.params = params;
    }

    public GetDelegateTaskDataCountCmd(String filterSql, List<Object> params, boolean includeAllDelegateData) {
        this.filterSql = filterSql;
        this.params = params;
        this.includeAllDelegateData = includeAllDelegateData;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // The Long count comes straight from the manager without change.
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasksDataCount(filterSql, params, includeAllDelegateData);
    }
}
