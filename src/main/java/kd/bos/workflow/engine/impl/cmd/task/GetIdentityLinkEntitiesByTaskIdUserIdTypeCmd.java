/*
 * Queries runtime identity links for one task and one user, optionally narrowed to a link type and
 * to a chosen set of fields. The query is built with the identity link manager's query builder and
 * run by the same manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd implements Command<List<IdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long taskId;
    protected Long userId;
    protected String type;
    /**
     * Stays null when the three-argument constructor is used, and is still passed to
     * setSelectFields in that case.
     */
    protected String selectFields;

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type, String selectFields) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
        this.selectFields = selectFields;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        EntityQueryBuilder queryBuilder = commandContext.getIdentityLinkEntityManager().createQueryBuilder()
            .addFilter("taskid", taskId).addFilter("userid", userId);
        queryBuilder.setSelectFields(selectFields);
        // The type filter is added only for a non-empty type. A null or empty type therefore
        // returns links of every type for the given task and user.
        if (WfUtils.isNotEmpty(type)) {
            queryBuilder.addFilter("type", type);
        }
        return commandContext.getIdentityLinkEntityManager().findByQueryBuilder(queryBuilder);
    }
}
