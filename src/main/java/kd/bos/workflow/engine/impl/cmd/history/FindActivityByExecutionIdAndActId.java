/*
 * Fetches the historic activity instance recorded for one execution id and activity id through the
 * historic activity instance manager, taking the first match and falling back to a newly created
 * entity when the query finds nothing.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;

public class FindActivityByExecutionIdAndActId implements Command<HistoricActivityInstanceEntity> {

    private final Long executionId;
    private final String actId;

    public FindActivityByExecutionIdAndActId(Long executionId, String actId) {
        this.executionId = executionId;
        this.actId = actId;
    }

    @Override
    public HistoricActivityInstanceEntity execute(CommandContext commandContext) {
        HistoricActivityInstanceEntityManager manager = commandContext.getHistoricActivityInstanceEntityManager();
        QFilter[] qFilters = new QFilter[] {new QFilter("executionId", "=", executionId),
            new QFilter("activityId", "=", actId)};
        List<HistoricActivityInstanceEntity> list = manager.findByQueryFilters(qFilters);
        // A null or empty list leads to create() instead of a null return; when several rows
        // match, the first in the manager's returned order wins.
        if (null == list || list.isEmpty()) {
            return commandContext.getHistoricActivityInstanceEntityManager().create();
        }
        return list.get(0);
    }
}
