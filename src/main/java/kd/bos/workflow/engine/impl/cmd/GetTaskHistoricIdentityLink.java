/*
 * Looks up one historic identity link by task id, user id and link type, and returns the first
 * match or null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

public class GetTaskHistoricIdentityLink implements Command<HistoricIdentityLinkEntity> {

    private Long taskId;
    private Long userId;
    private String type;
    
    public GetTaskHistoricIdentityLink(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    @Override
    public HistoricIdentityLinkEntity execute(CommandContext commandContext) {
        EntityQueryBuilder<HistoricIdentityLinkEntity> queryBuilder = commandContext.getHistoricIdentityLinkEntityManager().createQueryBuilder();
        // No ordering is set, so if several links match, the one at index 0 depends on the order
        // the database returns.
        queryBuilder.addFilter("taskId", taskId).addFilter("userId", userId).addFilter("type", type);
        List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findByQueryBuilder(queryBuilder);
        // Null rather than an empty result means no link matched, so callers must check for null.
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

}
