/*
 * Returns one page of historic process instance ids that belong to a single process definition. An
 * empty procDefId, or a limit of 0 or less, returns an empty list without querying. Larger limits
 * are clamped to 10000 before an id-only query filtered on processDefinitionId runs.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class GetProcInstIdsByProcDefIdCmd implements Command<List>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long procDefId;
    private int start;
    private int limit;

    public GetProcInstIdsByProcDefIdCmd(int start, int limit, Long procDefId) {
        this.procDefId = procDefId;
        this.start = start;
        this.limit = limit;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        // Unlike the entity-number variant, the result is a mutable ArrayList on every path, the
        // empty ones included.
        List<Long> procInstIds = new ArrayList<Long>();
        if (WfUtils.isEmpty(procDefId)) {
            return procInstIds;
        }
        if (limit > 0) {
            // The clamp overwrites the field, so a limit of 25000 becomes 10000 and stays that way
            // for later executions of this instance.
            if (limit > 10000) {
                limit = 10000;
            }
            EntityQueryBuilder eb = commandContext.getHistoricProcessInstanceEntityManager().createQueryBuilder();
            QFilter[] filters = {new QFilter("processDefinitionId", "=", procDefId)};
            eb.setSelectFields("id");
            eb.addFilters(filters);
            eb.setStart(start).setLimit(limit);
            List<HistoricProcessInstanceEntity> list = commandContext.getHistoricProcessInstanceEntityManager().findByQueryBuilder(eb);
            for (HistoricProcessInstanceEntity entity : list) {
                procInstIds.add(entity.getId());
            }
        }
        return procInstIds;
    }
}
