/*
 * Returns the count from the process definition entity manager's getDifficultFilterCount for a
 * caller-built filter array.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 查询高难度过滤条件下的数量
 *
 */
public class GetManangerCenterCountCmd implements Command<Long> {

    private QFilter[] filters;

    public GetManangerCenterCountCmd(QFilter[] filters) {
        // The array is cloned so caller changes to its slots don't reach the query; a null array
        // throws here.
        this.filters = filters.clone();
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionEntityManager().getDifficultFilterCount(filters);
    }

}
