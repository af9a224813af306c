/*
 * Finds the task id of the most recent "comment"-type entry a user left on a business document.
 * When no user id is given, it uses the current request user. The query runs through the comment
 * manager's query builder and reads the newest matching row only.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetLatestHiTaskIdByBusinessKeyAndUserIdCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    protected String businessKey;
    protected Long userId;

    public GetLatestHiTaskIdByBusinessKeyAndUserIdCmd(String businessKey, Long userId) {
        this.businessKey = businessKey;
        this.userId = userId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // 如果用户ID为空，则使用当前用户
        if (WfUtils.isEmpty(userId)) {
            // The resolved id is written back into the field, so a command object that is executed
            // again keeps this user.
            this.userId = RequestContext.get().getCurrUserId();
        }
        EntityQueryBuilder<CommentEntity> queryBuilder = commandContext.getCommentEntityManager().createQueryBuilder();
        QFilter[] qFilters = new QFilter[] {new QFilter("userId", "=", userId), new QFilter("type", "=", "comment"),
            new QFilter("businessKey", "=", businessKey)};
        // Only taskId and time are selected. Sorting by time descending with a limit of 1 keeps
        // just the newest comment.
        queryBuilder.setSelectFields("taskId,time").addFilters(qFilters).orderBy("time desc").setLimit(1);
        List<CommentEntity> comments =
            commandContext.getCommentEntityManager().findByQueryBuilder(queryBuilder);
        // No matching comment gives a null result rather than an exception.
        if (null != comments && !comments.isEmpty()) {
            return comments.get(0).getTaskId();
        } else {
            return null;
        }
    }

}
