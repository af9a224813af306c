/*
 * Counts identity-link rows that match a task id and a user id, and also the link type when one is
 * given. The filters go as an array to the identity link manager's countByFilter, counting on the
 * id field.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskCountByTaskIdUserIdTypeCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long taskId;
    protected Long userId;
    protected String type;

    public GetTaskCountByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    @Override
    public Long execute(CommandContext commandContext) {
    	QFilter[] qFilters = null;
    	// A null or empty type drops the type filter, so type "" counts links of every type for
    	// that task and user.
    	if(WfUtils.isNotEmpty(type)) {
    		qFilters = new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId), new QFilter("type", "=", type) };
    	}else {
    		qFilters = new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) };
    	}
        
        return commandContext.getIdentityLinkEntityManager().countByFilter("id", qFilters, false);
    }
}
