/*
 * Runs a task query built from caller-supplied QFilter conditions, with an optional sort clause
 * and row cap, and returns the matching task entities. The task manager creates the query builder
 * and then runs it once the filters, ordering and limit are set.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetTasksByFilterCmd implements Command<List<TaskEntity>> {

    private QFilter[] filters;
    private String orderBy;
    private int count;

    public GetTasksByFilterCmd(QFilter[] filters) {
        // Copies the array, so later changes to the caller's slots don't reach this command.
        // orderBy stays null and count stays 0, which means no sort and no limit.
        this.filters = filters.clone();
    }

    public GetTasksByFilterCmd(QFilter[] filters, String orderBy, int count) {
        // Keeps the caller's array without copying it.
        this.filters = filters;
        this.orderBy = orderBy;
        this.count = count;
    }

    @Override
    public List<TaskEntity> execute(CommandContext commandContext) {
        EntityQueryBuilder<TaskEntity> queryBuilder = commandContext.getTaskEntityManager().createQueryBuilder();
        queryBuilder.addFilters(filters);
        if (WfUtils.isNotEmpty(orderBy)) {
            queryBuilder.orderBy(orderBy);
        }
        // Only a positive count sets a limit; 0 or a negative value returns all matches.
        if (count > 0) {
            queryBuilder.setLimit(count);
        }
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryBuilder(queryBuilder);
        return  tasks;
    }
}
