/*
 * Applies a task-center folder's rule to the tasks a user already takes part in. In async mode the
 * work goes to an AddTaskToFoldThred on a thread pool together with the request context, and
 * execute returns at once. Otherwise the user's identity links that carry a task id are gathered
 * and those tasks loaded. Each task is then checked against the folder's rule and acted on by
 * VerifyConditionUtils. Both modes return null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.thread.AddTaskToFoldThred;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;

/**
 * 处理遗留的数据到环节
 */

public class ExecuteFolderCmd implements Command<Object> {

    private long userId;
    private long folderId;
    private boolean async;

    /**
     * The boxed ids are unboxed into primitive fields, so a null userId or folderId throws
     * NullPointerException here.
     */
    public ExecuteFolderCmd(Long userId, Long folderId, boolean async) {
        this.userId = userId;
        this.folderId = folderId;
        this.async = async;
    }


    @Override
    public Object execute(CommandContext commandContext) {
        if (async) {
            ThreadPools.executeOnceIncludeRequestContext("AddExistTaskToFolder", new AddTaskToFoldThred(folderId, userId, async));
        } else {
            QFilter filter = new QFilter("userid", "=", Long.valueOf(userId));
            // Keeps only links whose taskid is non-zero.
            QFilter notNullFilter = new QFilter("taskid", "!=", Integer.valueOf(0));
            QFilter[] filters = new QFilter[]{filter, notNullFilter};
            List<IdentityLinkEntity> identityLinkEntitys = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
            // The findById result is used without a null check, so the folder must exist. A folder
            // with no rule skips all further work.
            TaskCenterRuleEntity centerRule = commandContext.getTaskCenterNavigationEntityManager().findById(Long.valueOf(folderId)).getTaskCenterRuleEntity();
            if (centerRule != null) {
                Set<Long> taskIds = new HashSet<>();
                for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
                    Long taskid = identityLinkEntity.getTaskId();
                    // Tasks are checked once more before they are collected. The set drops
                    // duplicates when the user has several links to the same task.
                    if (WfUtils.isNotEmpty(taskid)) {
                        taskIds.add(taskid);
                    }
                }
                // If no ids were collected, the query still runs, with an empty in-set.
                QFilter taskIdFilter = new QFilter("id", "in", taskIds);
                List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[]{taskIdFilter});
                for (TaskEntity taskEntity : tasks) {
                    // Each task is verified and acted on in turn, inside the caller's command
                    // context.
                    VerifyConditionUtils.verifyOneRuleAndExecute(userId, taskEntity.getId(), commandContext, centerRule, taskEntity);
                }
            }
        }
        return null;
    }

}
