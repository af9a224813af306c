/*
 * Returns one page of a user's delegated tasks for the task center, routing by type as the
 * matching count command does. toHandle reads the runtime task manager and handled reads the
 * historic task instance manager. Each gets the same user, paging, filter, parameters and
 * ordering.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDelegateDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -1310140362727003415L;

    private int start;
    private int limit;
    private String userId;
    private String type;
    private String filterSql;
    /**
     * This field is not serialized with the command, so a restored copy passes null parameters to
     * the manager.
     */
    private transient List<Object> params;
    private String orderBy;

    public GetTaskCenterDelegateDataCmd(int start, int limit, String userId, String type, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.userId = userId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        if ("toHandle".equals(type)) {
            return commandContext.getTaskEntityManager().getDelegateToHandleTask(userId, start, limit, filterSql, params, orderBy);
        } else if ("handled".equals(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTask(userId, start, limit, filterSql, params, orderBy);
        }
        // An unrecognised or null type returns null, not an empty collection.
        return null;
    }
}
