/*
 * Loads the historic task entities whose ids appear in a given list, using a single "in" query
 * filter on the id field.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

public class GetHistoricTasksCmd implements Command<List<HistoricTaskInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    protected List<Long> taskIds;

    public GetHistoricTasksCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<HistoricTaskInstanceEntity> execute(CommandContext commandContext) {
        // A null list returns a new empty list without querying. An empty but non-null list is
        // still handed to the manager as an "in" filter.
        if (taskIds != null) {
            QFilter filter = new QFilter("id", "in", taskIds);
            return commandContext.getHistoricTaskInstanceEntityManager()
                .findByQueryFilters(new QFilter[] {filter});
        } else {
            return new ArrayList<HistoricTaskInstanceEntity>();
        }
    }

}
