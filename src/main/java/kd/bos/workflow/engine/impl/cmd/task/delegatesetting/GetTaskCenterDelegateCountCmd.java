/*
 * Counts a user's delegated tasks in the task center and picks the data source by type. Open tasks
 * are counted by the runtime task manager and handled ones by the historic task instance manager.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCenterDelegateCountCmd implements Command<Integer>, Serializable {

    private static final long serialVersionUID = 6347620264756089090L;

    private String userId;
    private String type;
    private String filterSql;

    /**
     * This field is transient, so a serialized and restored command carries null parameters.
     */
    private transient List<Object> params;

    public GetTaskCenterDelegateCountCmd(String userId, String type, String filterSql, List<Object> params) {
        this.userId = userId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        if ("toHandle".equals(type)) {
            return commandContext.getTaskEntityManager().getDelegateToHandleTaskCount(userId, filterSql, params);
        } else if ("handled".equals(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTaskCount(userId, filterSql, params);
        }
        // Any type other than toHandle or handled, null included, gives a null count.
        return null;
    }
}
